/*
 * Drives a text-to-speech dubbing screen: the user enters text, picks a speaker, sets speed and
 * volume, synthesizes, previews the result and hands it to the project. Clicks arrive in
 * onCmdItemClicked, which opens an input dialog, the speaker list or a value selector, or calls
 * beginAiDubbing to configure the engine and start synthesis. The engine reports back through the
 * callback field: audio chunks are appended to a per-task PCM file, event 7 turns that file into
 * the WAV held in convertWaveFile, and playback events update playState. The change flag and
 * playState together decide whether starting again synthesizes, pauses, resumes or just replays
 * the last WAV.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.ai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.PCMToWav;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingAudioInfo;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingCallback;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingConfig;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingEngine;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingError;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingSpeaker;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingWarn;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.List;

public class ProjectAiFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell the speed
     * selector's result from the volume selector's.
     */
    private static final int AI_PITCH_REQUEST_CODE = 0x6f; // 语速
    private static final int AI_VOLUME_REQUEST_CODE = 0x70; // 音量

    private String input_text;
    private final HAEAiDubbingEngine engine;
    private HAEAiDubbingSpeaker haeAiDubbingSpeaker; // 配音人风格
    /**
     * Stored in hundredths: 100 shows as 1.00, and the selector limits it to 50 to 200, shown as
     * 0.50 to 2.00.
     */
    private int speaker_pitch = 100; // 语速
    /**
     * Also in hundredths: the default 200 shows as 2.00, and the selector allows 90 to 240.
     */
    private int speaker_volume = 200; // 音量
    /**
     * Path of the last synthesized WAV; null before the first synthesis, and from the start of
     * each new one until event 7 sets it.
     */
    private String convertWaveFile = null;
    private int playState = 0;// 0 为未合成，1 播放，2 暂停，3 合成中, 4 合成失败
    /**
     * Set once the text, speaker, speed or volume differs from what the last synthesis used;
     * beginAiDubbing clears it when it starts a new synthesis.
     */
    private boolean change = false;
    private HAEAudioLane lane;

    /**
     * Finds the smallest positive n for which no asset on the lane is named "AI配音n", used to name
     * a confirmed dubbing. With names AI配音1 and AI配音3 it returns 2; a null lane or an empty asset
     * list gives 1. Every asset on the lane is cast to HAEAudioAsset, so the lane must hold only
     * audio assets.
     */
    public int findLastIndexAudioAi() {
        if (lane == null) {
            return 1;
        }
        List<HAEAsset> assets = lane.getAssets();
        if (Fusion.isEmpty(assets)) {
            return 1;
        }
        int index = 1;
        while (true) {
            // Copied into an effectively final local because the lambda cannot capture the
            // changing index.
            int finalIndex = index;
            boolean any = assets.stream().anyMatch(haeAsset -> ((HAEAudioAsset) haeAsset).getAudioName().equals("AI配音" + finalIndex));
            if (any) {
                index++;
            } else {
                return index;
            }
        }
    }

    /**
     * Builds the engine with a default config and registers the callback; the callback field's
     * initializer runs before this constructor body, so it is already set here. The starting
     * speaker is the one ProjectAiStyleFragment treats as default, or null when the engine lists
     * none.
     */
    public ProjectAiFragment(CommonListActivity activity, HAEAudioLane lane) {
        super(activity);
        this.lane = lane;
        HAEAiDubbingConfig config = new HAEAiDubbingConfig();
        engine = new HAEAiDubbingEngine(config);
        engine.setAiDubbingCallback(callback);
        haeAiDubbingSpeaker = ProjectAiStyleFragment.getDefaultSpeaker(engine.getSpeakers());
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Each item's id is a string resource that onCmdItemClicked switches on; speed and volume
        // show their hundredths with two decimals, so 150 becomes 1.50.
        listItems.add(new com.elvator.common.CmdListItem(R.string.ai_dubbing_input_text, mActivity.getString(R.string.ai_dubbing_input_text), Fusion.isEmpty(input_text) ? "点击输入" : input_text));
        listItems.add(new com.elvator.common.CmdListItem(R.string.ai_dubbing_style, mActivity.getString(R.string.ai_dubbing_style), haeAiDubbingSpeaker == null ? "请选择配音人" : haeAiDubbingSpeaker.getSpeakerDesc()));
        listItems.add(new com.elvator.common.CmdListItem(R.string.ai_dubbing_volume, mActivity.getString(R.string.ai_dubbing_volume), String.format("%.2f", speaker_volume / 100d)));
        listItems.add(new com.elvator.common.CmdListItem(R.string.ai_dubbing_speed, mActivity.getString(R.string.ai_dubbing_speed), String.format("%.2f", speaker_pitch / 100d)));
        listItems.add(new com.elvator.common.CmdListItem(R.string.ai_dubbing_start, mActivity.getString(R.string.ai_dubbing_start), getDubbingState()));
        // 试听
        listItems.add(new com.elvator.common.CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        // 选用到工程
        listItems.add(new com.elvator.common.CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    /**
     * Status text for the start item; state 0 and any unknown value give null, leaving the item
     * without a description.
     */
    private String getDubbingState() {
        switch (playState) {
            case 0:
                return null;
            case 1:  // 1 播放
                return "播放中，点击暂停";
            case 2:  // 2 暂停
                return "已暂停，点击继续播放";
            case 3:  // 3 合成中
                return "合成中";
            case 4:  // 4 合成失败
                return "合成失败，点击重试";
            default:
                return null;
        }
    }

    @Override
    public void onCmdItemClicked(com.elvator.common.CmdListItem cmdItem) {
        // Any click first pauses running playback, so a dialog or another screen never opens over
        // audio that is still playing. The start item pauses it itself in beginAiDubbing.
        if (playState == 1 && cmdItem.cmdStrId != R.string.ai_dubbing_start) {
            engine.pause();
        }
        switch (cmdItem.cmdStrId) {
            case R.string.ai_dubbing_input_text: {
                // The validator rejects empty text and text longer than 500 characters, as counted
                // by String.length, before the result callback runs.
                InputDialog.openInput(mActivity, "请输入文本", null,
                        input_text, 1, new Validator() {
                            @Override
                            public String isValid(String s) {
                                if (Fusion.isEmpty(s)) {
                                    return "请输入文本，内容不可为空！";
                                }
                                if (s.length() > 500) {
                                    return "最多可输入500个字符！";
                                }
                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return "输入内容不可为空，最多可输入500个字符";
                            }

                            @Override
                            public int getMaxLength() {
                                return 500;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return true;
                            }
                        }, result -> {
                            // change means the current settings differ from the last synthesis.
                            // Only starting a synthesis clears it.
                            if (!change && !result.equals(input_text))
                                change = true;
                            // The item's description is set directly so that the list shows the
                            // new text after refreshModel.
                            this.input_text = result;
                            cmdItem.cmdDes = result;
                            refreshModel();
                        });
                break;
            }
            case R.string.ai_dubbing_style: {
                // The style list reports the picked speaker through this handler; two speakers
                // count as different when their descriptions differ, and back() returns to this
                // screen.
                mActivity.enter(new ProjectAiStyleFragment(mActivity, result -> {
                            if (!change) {
                                if (haeAiDubbingSpeaker == null || !haeAiDubbingSpeaker.getSpeakerDesc().equals(((HAEAiDubbingSpeaker) result).getSpeakerDesc())) {
                                    change = true;
                                }
                            }
                            haeAiDubbingSpeaker = ((HAEAiDubbingSpeaker) result);
                            mActivity.back();
                        },
                        haeAiDubbingSpeaker, engine));
                break;
            }
            case R.string.ai_dubbing_speed: { // 0.5-2.00 起始 50 - 200
                // The selector works in integers divided by the multiplier, so 50 to 200 means
                // 0.50 to 2.00; the result comes back in onActivityResult under
                // AI_PITCH_REQUEST_CODE.
                Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
                intent.putExtra("multiplier", 100);
                intent.putExtra("Selectors", 1);
                intent.putExtra("StartValue1", 50);
                intent.putExtra("EndValue1", 200);
                intent.putExtra("CurrentValue1", speaker_pitch);
                intent.putExtra("CounterPrompt1", ",请设置语速，当前语速为");
                intent.putExtra("PromptSuffix1", "倍");
                mActivity.startActivityForResult(intent, AI_PITCH_REQUEST_CODE);
                break;
            }
            case R.string.ai_dubbing_volume: {
                // The same selector for volume, with a range of 90 to 240, which is 0.90 to 2.40,
                // returned under AI_VOLUME_REQUEST_CODE.
                Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
                intent.putExtra("multiplier", 100);
                intent.putExtra("Selectors", 1);
                intent.putExtra("StartValue1", 90);
                intent.putExtra("EndValue1", 240);
                intent.putExtra("CurrentValue1", speaker_volume);
                intent.putExtra("CounterPrompt1", ",请设置音量，当前音量为");
                intent.putExtra("PromptSuffix1", "倍");
                mActivity.startActivityForResult(intent, AI_VOLUME_REQUEST_CODE);
                break;
            }
            case R.string.ai_dubbing_start: { // 开始合成
                // The checks run in order: text, then speaker, then a synthesis still running;
                // each speaks a prompt and ends the click.
                if (Fusion.isEmpty(input_text)) {
                    Fusion.syncForceTTS("配音文本不可为空！");
                    return;
                }
                if (haeAiDubbingSpeaker == null) {
                    Fusion.syncForceTTS("请先选择配音人");
                    return;
                }
                if (playState == 3) {
                    Fusion.syncForceTTS("正在合成，请稍后！");
                    return;
                }
                // If nothing changed, playback is neither running nor paused, and the last WAV
                // still exists, the click opens it in the player instead of synthesizing again.
                if (!change && playState != 1 && playState != 2) {
                    if (!Fusion.isEmpty(convertWaveFile)) {
                        File file = new File(convertWaveFile);
                        if (file.exists()) {
                            PlayUiActivity.intentActivity(mActivity, file.getName(), convertWaveFile, 0);
                            return;
                        }
                    }
                }
                // Reached when settings changed, when playback is running or paused, or when there
                // is no WAV to replay; for example, state 0 with change false but a deleted file
                // synthesizes again.
                beginAiDubbing();
                break;
            }
            case R.string.record_play: { // 试听
                // A preview needs an existing WAV; an unset path and a missing file both get the
                // prompt and leave the screen as it is.
                if (Fusion.isEmpty(convertWaveFile)) {
                    Fusion.syncForceTTS("请先合成！");
                    return;
                }
                File file = new File(convertWaveFile);
                if (!file.exists()) {
                    Fusion.syncForceTTS("请先合成");
                    return;
                }
                PlayUiActivity.intentActivity(mActivity, file.getName(), convertWaveFile, 0);
                break;
            }
            case R.string.confirm: { // 确认
                if (Fusion.isEmpty(convertWaveFile)) {
                    Fusion.syncForceTTS("请先合成！");
                    return;
                }
                File file = new File(convertWaveFile);
                if (!file.exists()) {
                    Fusion.syncForceTTS("请先合成");
                    return;
                }
                // The WAV is posted under a free name such as AI配音2 for whichever subscriber adds
                // it to the project, and then this screen closes.
                String audioName = "AI配音" + findLastIndexAudioAi();
                final FileSelectEvents events = new FileSelectEvents(file.getAbsolutePath(), audioName);
                RxBus.getInstance().post(FileSelectEvents.class, events);
                this.back();
                break;
            }
            default:
        }
    }

    private void beginAiDubbing() {
        // Synthesizes when settings changed, when nothing has been synthesized yet, or when the
        // last attempt failed; otherwise the click toggles playback. The caller has already
        // returned while the state is 3.
        if (change || playState == 0 || playState == 4) {
            HAEAiDubbingConfig config = new HAEAiDubbingConfig();
            config.setLanguage(haeAiDubbingSpeaker.getLanguage());
            config.setSpeed(speaker_pitch);
            config.setVolume(speaker_volume);
            // The engine type comes from the speaker's name, which must parse as a decimal int or
            // parseInt throws NumberFormatException.
            config.setType(Integer.parseInt(haeAiDubbingSpeaker.getName()));
            engine.updateConfig(config);
            // The previous WAV is deleted and the path cleared, so preview and confirm refuse
            // until event 7 supplies the new file.
            if (convertWaveFile != null) {
                FileUtils.deleteFile(convertWaveFile);
            }
            convertWaveFile = null;
            change = false;
            engine.speak(input_text, 5);
            // State 3 makes later start clicks be refused until an engine callback sets another
            // state.
            playState = 3;
        } else if (playState == 1) {
            engine.pause();
        } else if (playState == 2) {
            engine.resume();
        }
    }

    @Override
    public void unRegisterEvents() {
        super.unRegisterEvents();
    }

    @Override
    public boolean onBackPressed() {
        // Leaving the screen shuts the engine down and deletes the last WAV before the usual back
        // handling.
        if (engine != null) {
            engine.shutdown();
        }
        if (convertWaveFile != null) {
            FileUtils.deleteFile(convertWaveFile);
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted results count; a cancelled selector leaves both values as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AI_PITCH_REQUEST_CODE) { // 语速 0.5-2.00 起始 50 - 200
                // The current value is the default, so a result without the extra changes nothing.
                // For example, going from 100 to 150 sets change, shows 1.50 and speaks a
                // confirmation.
                int result = data.getIntExtra("SelectResult1", speaker_pitch);
                if (!this.change) {
                    if (result != speaker_pitch) {
                        this.change = true;
                    }
                }
                this.speaker_pitch = result;
                updateItem(R.string.ai_dubbing_speed, String.format("%.2f", result / 100d));
                Fusion.syncForceTTS("语速设置成功");
            } else if (requestCode == AI_VOLUME_REQUEST_CODE) { // 音量
                int result = data.getIntExtra("SelectResult1", speaker_volume);
                if (!this.change) {
                    if (result != speaker_volume) {
                        this.change = true;
                    }
                }
                this.speaker_volume = result;
                updateItem(R.string.ai_dubbing_volume, String.format("%.2f", result / 100d));
                Fusion.syncForceTTS("音量设置成功");
            }
        }
    }

    private void stopAiDubbing() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * Maps the engine's error id to a string resource and speaks it; the work is posted to the UI
     * thread because it is called from the engine callback. Any id not listed falls back to one
     * generic resource.
     */
    private void errToast(final HAEAiDubbingError aiError) {
        mActivity.runOnUiThread(() -> {
            String message;
            switch (aiError.getErrorId()) {
                case 1012:
                    message = mActivity.getString(com.huawei.hms.audioeditor.ui.R.string.error_2039);
                    break;
                case 2002:
                    message = mActivity.getString(R.string.error_2002);
                    break;
                case 80005:
                    message = mActivity.getString(R.string.error_80005);
                    break;
                case 11301:
                    message = mActivity.getString(R.string.error_11301);
                    break;
                case 11302:
                    message = mActivity.getString(R.string.error_11302);
                    break;
                case 11303:
                    message = mActivity.getString(R.string.error_11303);
                    break;
                case 11304:
                    message = mActivity.getString(R.string.error_11304);
                    break;
                case 11305:
                    message = mActivity.getString(R.string.error_11305);
                    break;
                case 11306:
                    message = mActivity.getString(R.string.error_11306);
                    break;
                case 11307:
                    message = mActivity.getString(R.string.error_11307);
                    break;
                case 11398:
                    message = mActivity.getString(R.string.error_11398);
                    break;
                case 11399:
                    message = mActivity.getString(R.string.error_11399);
                    break;
                default:
                    message = mActivity.getString(2131887412);
                    break;
            }
            Fusion.syncForceTTS(message);
        });
    }

    /**
     * Receives the engine's reports; the list updates it makes go through runOnUiThread.
     */
    final HAEAiDubbingCallback callback = new HAEAiDubbingCallback() {

        @Override
        public void onError(String taskId, HAEAiDubbingError err) {
            // An error resets the state to 0, stops the engine and reports the error, so the next
            // start synthesizes anew.
            playState = 0;
            stopAiDubbing();
            errToast(err);
            mActivity.runOnUiThread(() -> updateItem(R.string.ai_dubbing_start, getDubbingState()));

        }

        @Override
        public void onWarn(String taskId, HAEAiDubbingWarn warn) {
            // Warning 113001 is ignored; any other warning is spoken and marks the synthesis as
            // failed, which the start item shows as a retry and beginAiDubbing treats as needing a
            // new synthesis.
            if (warn.getWarnId() == 113001) {
                return;
            }
            Fusion.syncForceTTS("合成失败：" + warn.getWarnMsg());
            playState = 4;
            mActivity.runOnUiThread(() -> updateItem(R.string.ai_dubbing_start, getDubbingState()));
        }

        @Override
        public void onRangeStart(String taskId, int start, int end) {
        }

        @Override
        public void onEvent(String taskId, int eventId, Bundle bundle) {
            // Type of the playback event.
            if (eventId == 7) {
                // Both names are derived from the project name and the task id, matching the path
                // that onAudioAvailable appended to.
                String pcmFileName = FileUtils.getAudioFileNameByTask(HAEAudioManager.getInstance().model.projectName, taskId, ".pcm");
                String wavFileName = FileUtils.getAudioFileNameByTask(HAEAudioManager.getInstance().model.projectName, taskId, ".wav");
                // Convert PCM audio to Wav audio.
                convertWaveFile = PCMToWav.convertWaveFile(pcmFileName, wavFileName, 16000, 16, 2);
                // The PCM file is deleted once converted, so the WAV is what preview, confirm and
                // cleanup work with.
                FileUtils.deleteFile(pcmFileName);
                FileUtils.updateGallery(mActivity, convertWaveFile);
                // change was cleared when this synthesis started, so unless settings changed
                // since, a later start plays it instead of synthesizing again.
            } else if (eventId == 3) { // 暂停
                // Playback events leave change as it is. Pressing start again then toggles
                // playback unless settings changed since the synthesis began.
                playState = 2;
            } else if (eventId == 1 || eventId == 2) { // 播放中
                // Events 1 and 2 both mean playback is running; event 4 ends it and returns to
                // state 0.
                playState = 1;
            } else if (eventId == 4) { // 播放结束
                playState = 0;
            }
            // 除音频文件生成事件外都刷新状态
            if (eventId != 7) {
                mActivity.runOnUiThread(() -> updateItem(R.string.ai_dubbing_start, getDubbingState()));
            }
        }

        @Override
        public void onSpeakerUpdate(List<HAEAiDubbingSpeaker> speakerList, List<String> lanList, List<String> lanDescList) {
        }

        @Override
        public void onAudioAvailable(String taskId, HAEAiDubbingAudioInfo haeAiDubbingAudioInfo, int offSet, Pair<Integer, Integer> range, Bundle bundle) {
            // Each chunk is appended to the task's PCM file; event 7 later converts the whole
            // file, so the chunks must arrive before that event.
            String audioPath = FileUtils.getAudioFileNameByTask(HAEAudioManager.getInstance().model.projectName, taskId, ".pcm");
            FileUtils.writeBufferToFile(haeAiDubbingAudioInfo.getAudioData(), audioPath, true);
        }
    };

    @Override
    public String getPromptText() {
        // Returns this screen's prompt text to BaseFragment.
        return "AI配音界面";
    }
}

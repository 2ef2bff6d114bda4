/*
 * Builds a settings list for turning typed text into dubbed speech with a streaming TTS engine,
 * then lets the user play the result and either hand it to an editing lane or save it as a
 * standalone file. Settings are edited through sub-fragments, dialogs and a selector activity
 * whose results return in onActivityResult, and any edit that differs from the current value
 * raises the change flag. Starting synthesis checks the text and speaker, computes a coin cost
 * from a price fetched at construction, charges it over HTTP, and only on success runs
 * beginAiDubbing. PCM chunks from the engine callbacks are appended to a task file and converted
 * to WAV when the engine reports the end, moving playState from 1 to 3, or to 2 on failure. Back
 * navigation asks for confirmation while synthesizing or when a finished file exists, and cleans
 * up the engine and temporary files.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.XfAiPerson;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.PCMToWav;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;
import com.iflytek.sparkchain.core.tts.TTS;
import com.iflytek.sparkchain.core.tts.TTSCallbacks;

import java.io.File;
import java.util.List;

/**
 * 超拟人AI配音
 */
public class ProjectOnlineAiFragment extends AbsFileToolFragment {

    /**
     * Request codes that onActivityResult matches to tell which selector result came back.
     */
    private static final int AI_PITCH_REQUEST_CODE = 111;
    private static final int AI_VOLUME_REQUEST_CODE = 112;
    private static final int AI_SPEED_REQUEST_CODE = 113;
    private TTS tts;
    /**
     * Speed, volume and pitch are kept in tenths of a multiplier, because the selector works in
     * 5..20 with multiplier 10: 10 is shown as 1.0 and is converted to the engine scale by
     * getValue2Widget.
     */
    private int speaker_speed = 10; //语速
    private int speaker_volume = 10;  //音量
    private int speaker_pitch = 10;  //语调
    /**
     * Default speaker; its enum name is passed to the TTS constructor.
     */
    private XfAiPerson xfAiPerson = XfAiPerson.x5_lingxiaoxuan_flow;
    /**
     * One of 8000, 16000 or 24000; it is sent to the engine and also written into the WAV header,
     * so both must agree.
     */
    private int sampleRate = 16000;
    private int channels = 1;
    /**
     * 0 means no background sound, 1 and 2 select the built-in ones, as getBgsDescription shows.
     */
    private int bgs = 0;
    //场景: 0-无，1-散文阅读，2-小说阅读，3-新闻，4-广告，5-交互
    private int scn = 0;
    /**
     * Set to "tts_" plus the current millis at each run and used to name the PCM and WAV files; it
     * is set to null after a failed start or an exit during synthesis.
     */
    private String currentTaskId;
    /**
     * Path of the last converted WAV; it is null until a synthesis finishes and while a new one
     * runs.
     */
    private String convertWaveFile = null;
    /**
     * 0 idle, 1 synthesizing, 2 failed, 3 succeeded, matching the texts in getDubbingState.
     */
    private int playState = 0;
    /**
     * When non-null, the result goes to the lane through the confirm row and is kept on exit; when
     * null, the result is saved through CompleteTaskFragment and deleted on exit.
     */
    private final HAEAudioLane lane;
    private String input_text;
    /**
     * Raised when a setting or the text differs from the previous value, and cleared by
     * beginAiDubbing; while set, the next start builds a new engine without asking, and the start
     * row shows the price instead of the last result.
     */
    private boolean change = false;
    /**
     * Stays -1 until the price query succeeds; the start action refuses to charge while it is not
     * positive.
     */
    private int pricePerUnit = -1;

    public ProjectOnlineAiFragment(CommonListActivity activity, HAEAudioLane lane) {
        super(activity);
        this.lane = lane;
        // The price is queried at once so that the start row can show the cost; until the reply
        // arrives the row shows -1.
        queryPriceInfo();
    }

    /**
     * Returns the smallest n from 1 up for which no lane asset carries the dubbing prefix followed
     * by n. For example, assets ending in 1 and 3 give 2. It returns 1 when there is no lane or
     * the lane is empty, and the loop ends because the asset list is finite.
     */
    public int findLastIndexAudioAi() {
        if (lane == null)
            return 1;
        List<HAEAsset> assets = lane.getAssets();
        if (Fusion.isEmpty(assets)) {
            return 1;
        }
        int i = 1;
        do {
            // The counter is copied into a final local because the lambda can only capture
            // effectively final variables.
            final int index = i;
            if (!assets.stream().anyMatch((a) -> ((HAEAudioAsset) a).getAudioName().equals("超拟人AI配音" + index))) {
                return i;
            }
            ++i;
        } while (true);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.ai_dubbing_input_text, mActivity.getString(R.string.ai_dubbing_input_text), Fusion.isEmpty(input_text) ? "点击输入" : input_text));
        list.add(new CmdListItem(R.string.ai_dubbing_style, mActivity.getString(R.string.ai_dubbing_style), xfAiPerson == null ? "请选择配音人" : xfAiPerson.getDescription()));
        // Tenths are shown as a multiplier, so 15 becomes "1.5".
        list.add(new CmdListItem(R.string.ai_dubbing_volume, mActivity.getString(R.string.ai_dubbing_volume), String.format("%.1f", speaker_volume / 10.0)));
        list.add(new CmdListItem(R.string.ai_dubbing_speed, mActivity.getString(R.string.ai_dubbing_speed), String.format("%.1f", speaker_speed / 10.0)));
        list.add(new CmdListItem(R.string.ai_dubbing_pitch, mActivity.getString(R.string.ai_dubbing_pitch), String.format("%.1f", speaker_pitch / 10.0)));
        list.add(new CmdListItem(R.string.record_setting_rate, mActivity.getString(R.string.record_setting_rate), sampleRate + "Hz"));
        list.add(new CmdListItem(R.string.record_setting_channel, mActivity.getString(R.string.record_setting_channel), channels == 1 ? "单声道" : "双声道"));
        list.add(new CmdListItem(R.string.ai_dubbing_bgs, mActivity.getString(R.string.ai_dubbing_bgs), getBgsDescription()));
        list.add(new CmdListItem(R.string.ai_dubbing_scn, mActivity.getString(R.string.ai_dubbing_scn), getScnDescription()));
        list.add(new CmdListItem(R.string.ai_dubbing_start, mActivity.getString(R.string.ai_dubbing_start), getDubbingState()));
        File convert = Fusion.isEmpty(convertWaveFile) ? null : new File(convertWaveFile);
        boolean fileExist = (convert == null ? false : convert.exists());
        if (playState == 3 && lane != null && fileExist) {
            list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
            list.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
        } else if (playState == 3 && !Fusion.isEmpty(convertWaveFile) && fileExist) {
            list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
            list.add(new CmdListItem(R.string.save, mActivity.getString(R.string.save)));
        }
    }

    @Override
    protected ProjectExportType getExportType() {
        // Export type passed to CompleteTaskFragment when the result is saved.
        return ProjectExportType.AISPARKTTS;
    }

    private String getBgsDescription() {
        switch (bgs) {
            case 1:
                return "内置背景音1";
            case 2:
                return "内置背景音2";
            default:
                return "无背景音";
        }
    }

    private String getScnDescription() {
        switch (scn) {
            case 1:
                return "散文阅读";
            case 2:
                return "小说阅读";
            case 3:
                return "新闻";
            case 4:
                return "广告";
            case 5:
                return "交互";
            default:
                return "无";
        }
    }

    /**
     * The change flag is checked before the state, so after any edit the row shows the price again
     * even if the earlier run succeeded. With a price of 2 it reads as 2 coins per 50 characters.
     */
    private String getDubbingState() {
        if (change) {
            return "每50字消耗" + pricePerUnit + "点币，不足50字按50字计算";
        }
        switch (playState) {
            case 0:
                return "每50字消耗" + pricePerUnit + "点币，不足50字按50字计算";
            case 1:
                return "合成中";
            case 2:
                return "合成失败，点击重试";
            case 3:
                return "合成成功";
        }
        return "每50字消耗" + pricePerUnit + "点币，不足50字按50字计算";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // While synthesis is running, every click is refused with a spoken message; otherwise any
        // preview that is playing is stopped before the command is handled.
        if (playState == 1 && tts != null) {
            Fusion.syncForceTTS("正在合成，请稍后...");
            return;
        }
        SparkAudioPlayerManager.getInstance().stopAudio();
        int arg = 0;
        String[] arrayItem;
        switch (item.cmdStrId) {
            case R.string.ai_dubbing_style://配音人
                // The style fragment returns the chosen speaker, which is stored after the change
                // flag is raised if it differs, and then the screen goes back.
                mActivity.enter(new ProjectOnlineAiStyleFragment(mActivity, listItem -> {
                    if (!change && (xfAiPerson == null || xfAiPerson != (XfAiPerson) listItem)) {
                        change = true;
                    }
                    xfAiPerson = (XfAiPerson) listItem;
                    mActivity.back();
                }, xfAiPerson));
                break;
            case R.string.ai_dubbing_volume://音量，合理范围[0.5,2]
                // The selector offers 5..20 with multiplier 10, that is 0.5x to 2.0x, starting
                // from the current tenths; the result comes back under AI_VOLUME_REQUEST_CODE.
                Intent volumeIntent = new Intent(mActivity, SelectorWidgetActivity.class);
                volumeIntent.putExtra("multiplier", 10);
                volumeIntent.putExtra("Selectors", 1);
                volumeIntent.putExtra("StartValue1", 5);
                volumeIntent.putExtra("EndValue1", 20);
                volumeIntent.putExtra("CurrentValue1", speaker_volume);
                volumeIntent.putExtra("CounterPrompt1", ",请设置音量，当前音量为");
                volumeIntent.putExtra("PromptSuffix1", "倍");
                mActivity.startActivityForResult(volumeIntent, AI_VOLUME_REQUEST_CODE);
                break;
            case R.string.ai_dubbing_speed://语速，合理范围[0.5,2]
                // Same selector setup as volume, returning under AI_SPEED_REQUEST_CODE.
                Intent speedIntent = new Intent(mActivity, SelectorWidgetActivity.class);
                speedIntent.putExtra("multiplier", 10);
                speedIntent.putExtra("Selectors", 1);
                speedIntent.putExtra("StartValue1", 5);
                speedIntent.putExtra("EndValue1", 20);
                speedIntent.putExtra("CurrentValue1", speaker_speed);
                speedIntent.putExtra("CounterPrompt1", ",请设置语速，当前语速为");
                speedIntent.putExtra("PromptSuffix1", "倍");
                mActivity.startActivityForResult(speedIntent, AI_SPEED_REQUEST_CODE);
                break;
            case R.string.ai_dubbing_pitch://语调，合理范围[0.5,2]
                // Same selector setup as volume, returning under AI_PITCH_REQUEST_CODE.
                Intent pitchIntent = new Intent(mActivity, SelectorWidgetActivity.class);
                pitchIntent.putExtra("multiplier", 10);
                pitchIntent.putExtra("Selectors", 1);
                pitchIntent.putExtra("StartValue1", 5);
                pitchIntent.putExtra("EndValue1", 20);
                pitchIntent.putExtra("CurrentValue1", speaker_pitch);
                pitchIntent.putExtra("CounterPrompt1", ",请设置语调，当前语调为");
                pitchIntent.putExtra("PromptSuffix1", "倍");
                mActivity.startActivityForResult(pitchIntent, AI_PITCH_REQUEST_CODE);
                break;
            case R.string.ai_dubbing_input_text:
                // The validator rejects empty text and anything over 10000 characters. The accept
                // callback updates the row text directly and refreshes the model instead of
                // rebuilding the list.
                InputDialog.openInput(mActivity, "请输入文本", null, input_text, 1, new Validator() {
                            @Override
                            public String isValid(String s) {
                                if (Fusion.isEmpty(s))
                                    return "请输入文本，内容不可为空！";
                                if (s.length() > 10000)
                                    return "最多可输入10000个字符！";
                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return "输入内容不可为空，最多可输入10000个字符";
                            }

                            @Override
                            public int getMaxLength() {
                                return 10000;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return true;
                            }
                        }, s -> {
                            if (!change && !s.equals(input_text)) {
                                change = true;
                            }
                            input_text = s;
                            item.cmdDes = s;
                            refreshModel();
                        }
                );
                break;
            case R.string.record_setting_rate://采样率
                // The current rate is mapped to its list position to preselect it; a rate outside
                // the three values leaves position 0.
                arrayItem = new String[]{"8000Hz", "16000Hz", "24000Hz"};
                switch (sampleRate) {
                    case 8000:
                        arg = 0;
                        break;
                    case 16000:
                        arg = 1;
                        break;
                    case 24000:
                        arg = 2;
                        break;
                }
                mActivity.enter(new StringCommonFragment(mActivity, listItem -> {
                    // The picked position maps back to a rate, and 16000 is kept if the position
                    // is outside 0..2.
                    int rate = 16000;
                    switch ((Integer) ((BaseListItem) listItem).getEntity()) {
                        case 0:
                            rate = 8000;
                            break;
                        case 1:
                            rate = 16000;
                            break;
                        case 2:
                            rate = 24000;
                            break;
                    }
                    if (!change && rate != sampleRate) {
                        change = true;
                    }
                    sampleRate = rate;
                    updateItem(R.string.record_setting_rate, sampleRate + "Hz");
                    Fusion.syncForceTTS("采样率设置成功");
                    mActivity.back();
                }, arrayItem, "采样率设置", arg));
                break;
            case R.string.record_setting_channel:
                // 单声道与双声道之间切换
                arg = channels == 1 ? 2 : 1;
                if (!change && arg != channels) {
                    change = true;
                }
                channels = arg;
                updateItem(R.string.record_setting_channel, arg == 1 ? "单声道" : "双声道");
                Fusion.syncForceTTS("已切换为" + (channels == 1 ? "单声道" : "双声道"));
                break;
            case R.string.ai_dubbing_bgs:
                // List positions equal the bgs codes, so the picked entity is stored as is.
                arrayItem = new String[]{"无背景音", "内置背景音1", "内置背景音2"};
                arg = bgs;
                mActivity.enter(new StringCommonFragment(mActivity, listItem -> {
                    int executeResult = (Integer) ((BaseListItem) listItem).getEntity();
                    if (!change && executeResult != bgs) {
                        change = true;
                    }
                    bgs = executeResult;
                    updateItem(R.string.ai_dubbing_bgs, getBgsDescription());
                    Fusion.syncForceTTS("背景音设置成功");
                    mActivity.back();
                }, arrayItem, "背景音设置", arg));
                break;
            case R.string.ai_dubbing_scn:
                // List positions equal the scene codes 0..5, so the picked entity is stored as is.
                arrayItem = new String[]{
                        "无",
                        "散文阅读",
                        "小说阅读",
                        "新闻",
                        "广告",
                        "交互"
                };
                arg = scn;
                mActivity.enter(new StringCommonFragment(mActivity, listItem -> {
                    int executeResult = (Integer) ((BaseListItem) listItem).getEntity();
                    if (!change && executeResult != scn) {
                        change = true;
                    }
                    scn = executeResult;
                    updateItem(R.string.ai_dubbing_scn, getScnDescription());
                    Fusion.syncForceTTS("场景设置成功");
                    mActivity.back();
                }, arrayItem, "场景设置", arg));
                break;
            case R.string.ai_dubbing_start:
                if (Fusion.isEmpty(input_text)) {
                    Fusion.syncForceTTS("配音文本不可为空！");
                    return;
                }
                if (xfAiPerson == null) {
                    Fusion.syncForceTTS("请先选择配音人");
                    return;
                }
                if (playState == 1) {
                    Fusion.syncForceTTS("正在合成，请稍后！");
                    return;
                }
                // 每50字为一个计费单位，不足50字按50字计算
                int unitCount = (input_text.length() + 49) / 50;
                int consumeCoin = unitCount * pricePerUnit;
                // Covers a price that has not loaded yet (-1) and any non-positive total.
                if (pricePerUnit <= 0 || consumeCoin <= 0) {
                    Fusion.syncForceTTS("系统错误，合成失败！");
                    return;
                }
                // Coins are charged only after the user confirms the shown cost, and synthesis
                // starts only after the charge succeeds.
                ConfirmDialog.open(this, "本次消耗点币" + consumeCoin + "，是否继续合成？", confirm -> {
                    if (confirm) {
                        consumeCoinAndDubbing(consumeCoin, unitCount);
                    }
                });
                break;
            case R.string.record_play:
                if (Fusion.isEmpty(convertWaveFile)) {
                    Fusion.syncForceTTS("请先合成！");
                    return;
                }
                File file = new File(convertWaveFile);
                if (!file.exists()) {
                    Fusion.syncForceTTS("请先合成");
                    return;
                }
                // Opens the player on the WAV, using its file name as the title.
                PlayUiActivity.intentActivity(mActivity, file.getName(), convertWaveFile, 0);
                break;
            case R.string.confirm:
                if (Fusion.isEmpty(convertWaveFile)) {
                    Fusion.syncForceTTS("请先合成！");
                    return;
                }
                File file1 = new File(convertWaveFile);
                if (!file1.exists()) {
                    Fusion.syncForceTTS("请先合成");
                    return;
                }
                // The name is taken from the lane's current assets; the fragment then leaves, and
                // the WAV path and name are posted on the RxBus for a subscriber to pick up.
                String fileName = "超拟人AI配音" + findLastIndexAudioAi();
                back();
                RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(file1.getAbsolutePath(), fileName));
                break;
            case R.string.save:
                if (Fusion.isEmpty(convertWaveFile)) {
                    Fusion.syncForceTTS("请先合成！");
                    return;
                }
                File file2 = new File(convertWaveFile);
                if (!file2.exists()) {
                    Fusion.syncForceTTS("请先合成");
                    return;
                }
                // Entering the save screen is posted to the UI handler. Its refresh callback
                // resets the state to idle and forgets the WAV, so the play and save rows
                // disappear.
                uiHandler.post(() -> mActivity.enter(new CompleteTaskFragment(mActivity, originFilePath, new File(convertWaveFile), dstDirPath, currentTaskId, "超拟人AI配音", getExportType(), action, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object executeResult) {
                        playState = 0;
                        convertWaveFile = null;
                    }
                })));
                break;
        }
    }

    /**
     * 开始配音
     */
    private void beginAiDubbing() {
        // A fresh run happens when settings changed or the state is idle or failed. Otherwise,
        // after an unchanged success, the user is asked to re-synthesize, and a yes resets the
        // state to 0 and re-enters this method, which then takes the first branch.
        if (change || playState == 0 || playState == 2) {
            if (tts != null) {
                // The previous engine is stopped before it is replaced so the old run stops
                // producing audio.
                tts.stop();
            }
            tts = new TTS(xfAiPerson.name());
            tts.speed(getValue2Widget(false, speaker_speed));
            // Only volume passes true, so its lowest setting maps to 1 instead of 0.
            tts.volume(getValue2Widget(true, speaker_volume));
            tts.pitch(getValue2Widget(false, speaker_pitch));
            tts.sampleRate(sampleRate);
            tts.channels(channels);
            tts.bgs(bgs);
            tts.scn(scn);
            // The previous WAV is deleted because each run writes new files under a new task id.
            if (convertWaveFile != null) {
                FileUtils.deleteFile(convertWaveFile);
            }
            change = false;
            currentTaskId = "tts_" + System.currentTimeMillis();
            String pcmFile = FileUtils.getAudioFileNameByTask("ai_spark", currentTaskId, ".pcm");
            // Any leftover PCM is removed first because the callback appends chunks to this file.
            FileUtils.deleteFile(pcmFile);
            tts.registerCallbacks(new TTSCallbacks() {
                @Override
                public void onResult(TTS.TTSResult ttsResult, Object usrContext) {
                    // Runs on the engine's thread. Each non-empty chunk is appended to the PCM
                    // file, and status 2 marks the final result.
                    int status = ttsResult.getStatus();
                    byte[] data = ttsResult.getData();
                    if (data != null && data.length > 0) {
                        FileUtils.writeBufferToFile(data, pcmFile, true);
                    }
                    // 合成结束
                    if (status == 2) {
                        // Conversion and UI updates run on the UI thread. The WAV uses the same
                        // sample rate and channel layout that were requested from the engine, and
                        // the PCM is removed once converted.
                        mActivity.runOnUiThread(() -> {
                            try {
                                String wavFile = FileUtils.getAudioFileNameByTask("ai_spark", currentTaskId, ".wav");
                                int channel = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                                convertWaveFile = PCMToWav.convertWaveFile(pcmFile, wavFile, sampleRate, channel, 2);
                                FileUtils.deleteFile(pcmFile);
                                playState = 3;
                                updateItem(R.string.ai_dubbing_start, getDubbingState());
                                Fusion.syncForceTTS("合成完成");
                                FileUtils.updateGallery(mActivity, convertWaveFile);
                                // The finished audio plays at once, keyed by the task id.
                                SparkAudioPlayerManager.getInstance().playLocalAudioWithDebounce(convertWaveFile, currentTaskId);
                                refreshListView();
                            } catch (Exception e) {
                                // A conversion exception leaves the state at failed, so the start
                                // row offers a retry.
                                playState = 2;
                                updateItem(R.string.ai_dubbing_start, getDubbingState());
                                Fusion.syncForceTTS("转换音频文件失败");
                            }
                        });
                    }
                }

                @Override
                public void onError(TTS.TTSError ttsError, Object usrContext) {
                    // The spoken error prefers the engine message and falls back to the numeric
                    // code when the message is null or empty; the partial PCM for the task is
                    // deleted.
                    int errorCode = ttsError.getCode();
                    String errorCodeMsg = ttsError.getErrMsg();
                    mActivity.runOnUiThread(() -> {
                        playState = 2;
                        updateItem(R.string.ai_dubbing_start, getDubbingState());
                        Fusion.syncForceTTS("合成失败：" + ((errorCodeMsg == null || errorCodeMsg.isEmpty()) ? ("错误码：" + errorCode) : errorCodeMsg));
                        FileUtils.deleteFile(FileUtils.getAudioFileNameByTask("ai_spark", currentTaskId, ".pcm"));
                    });
                }
            });
            // Starts synthesis asynchronously; a non-zero return means it did not start, and no
            // callbacks are expected.
            int ret = tts.aRun(input_text);
            if (ret != 0) {
                playState = 2;
                updateItem(R.string.ai_dubbing_start, getDubbingState());
                Fusion.syncForceTTS("开始合成失败");
                currentTaskId = null;
            } else {
                // On a successful start the old WAV path is cleared and the state becomes 1 until
                // a callback sets 3 or 2.
                convertWaveFile = null;
                playState = 1;
                updateItem(R.string.ai_dubbing_start, getDubbingState());
            }
        } else {
            ConfirmDialog.open(this, "确定要重新合成吗？", confirm -> {
                if (confirm) {
                    playState = 0;
                    beginAiDubbing();
                }
            });
        }
    }

    @Override
    public void unRegisterEvents() {
        super.unRegisterEvents();
    }

    /**
     * True only in state 3 with a WAV path whose file still exists.
     */
    private boolean hasUnsavedSuccessfulOutput() {
        if (playState != 3) {
            return false;
        }
        if (Fusion.isEmpty(convertWaveFile)) {
            return false;
        }
        return new File(convertWaveFile).exists();
    }

    /**
     * Stops the engine and the preview. The WAV is deleted only when no lane is attached; with a
     * lane, the file is left in place.
     */
    private void stopPlaybackAndDeleteTempAudioIfStandalone() {
        if (tts != null) {
            tts.stop();
        }
        if (lane == null && convertWaveFile != null) {
            FileUtils.deleteFile(convertWaveFile);
        }
        SparkAudioPlayerManager.getInstance().stopAudio();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to consume the back press while the confirmation dialog is shown. On yes, a
        // running synthesis is cancelled through exitFromSynthesisInProgress; otherwise the files
        // are cleaned up and the fragment is released and left. With nothing pending, the same
        // cleanup runs before the default handling.
        if (playState == 1 || hasUnsavedSuccessfulOutput()) {
            String message = playState == 1
                    ? mActivity.getString(R.string.ai_dubbing_confirm_exit_synthesizing)
                    : mActivity.getString(R.string.ai_dubbing_confirm_exit_unsaved);
            ConfirmDialog.open(this, message, confirm -> {
                if (!confirm) {
                    return;
                }
                if (playState == 1) {
                    exitFromSynthesisInProgress();
                } else {
                    stopPlaybackAndDeleteTempAudioIfStandalone();
                    release();
                    back();
                }
            });
            return true;
        }
        stopPlaybackAndDeleteTempAudioIfStandalone();
        return super.onBackPressed();
    }

    /**
     * Stops the engine, deletes the partial PCM and, when no lane is attached, the WAV, then
     * resets the state to idle with no task or file before releasing and leaving.
     */
    private void exitFromSynthesisInProgress() {
        if (tts != null) {
            tts.stop();
        }
        if (currentTaskId != null) {
            String pcmFile = FileUtils.getAudioFileNameByTask("ai_spark", currentTaskId, ".pcm");
            FileUtils.deleteFile(pcmFile);
        }

        if (lane == null && convertWaveFile != null) {
            FileUtils.deleteFile(convertWaveFile);
        }

        playState = 0;
        currentTaskId = null;
        convertWaveFile = null;

        SparkAudioPlayerManager.getInstance().stopAudio();
        release();
        back();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AI_PITCH_REQUEST_CODE) {//pitch:　合成音调，取值范围[0,100]
                int result = data.getIntExtra("SelectResult1", speaker_pitch);
                if (!change && result != speaker_pitch) {
                    change = true;
                }
                speaker_pitch = result;
                updateItem(R.string.ai_dubbing_pitch, String.format("%.1f", speaker_pitch / 10.0));
                Fusion.syncForceTTS("语调设置成功");
            } else if (requestCode == AI_VOLUME_REQUEST_CODE) {//volume: 音量，取值范围[1,100]，默认50
                int result = data.getIntExtra("SelectResult1", speaker_volume);
                if (!change && result != speaker_volume) {
                    change = true;
                }
                speaker_volume = result;
                updateItem(R.string.ai_dubbing_volume, String.format("%.1f", speaker_volume / 10.0));
                Fusion.syncForceTTS("音量设置成功");
            } else if (requestCode == AI_SPEED_REQUEST_CODE) {//speed: 语速，取值范围[0,100]，默认50
                int result = data.getIntExtra("SelectResult1", speaker_speed);
                if (!change && result != speaker_speed) {
                    change = true;
                }
                speaker_speed = result;
                updateItem(R.string.ai_dubbing_speed, String.format("%.1f", speaker_speed / 10.0));
                Fusion.syncForceTTS("语速设置成功");
            }
        }
    }

    @Override
    public String getPromptText() {
        return "超拟人AI配音界面";
    }

    //查询每50字消耗的点币数量
    private void queryPriceInfo() {
        // The callback passed to the subscriber re-runs the query when it gets true. On success
        // the coin price is stored and the start row refreshed; an empty or failed reply leaves
        // the price at -1, so charging stays blocked.
        AIMusicHttpMethods.getInstance().queryBillingPriceByType(new BaseSubscriber<DataResponse<SonoAiPrice>>(mActivity, false, false, result -> {
            if (result) {
                queryPriceInfo();
            }
        }) {
            @Override
            protected void onSuccessful(DataResponse<SonoAiPrice> response) {
                SonoAiPrice sonoAiPrice = response.getObject();
                if (sonoAiPrice != null) {
                    pricePerUnit = sonoAiPrice.getCoin();
                    updateItem(R.string.ai_dubbing_start, getDubbingState());
                }
            }

            @Override
            protected void onContentNull() {

            }

            @Override
            protected void onFailure(DataResponse<SonoAiPrice> t) {

            }
        }, RecognizerType.SMART_TTS, 4);
    }

    //消耗点币并开始配音
    private void consumeCoinAndDubbing(int consumeCoin, int unitValue) {
        // Uses the same retry callback pattern as the price query, with a progress message.
        // Synthesis begins only in onSuccessful, so a failed charge never starts the engine; the
        // unit count is sent along with the charge.
        AIMusicHttpMethods.getInstance().consumeCoin(new BaseSubscriber<ApiResponse>(mActivity, "正在准备合成...", false, true, result -> {
            if (result) {
                consumeCoinAndDubbing(consumeCoin, unitValue);
            }
        }) {
            @Override
            protected void onSuccessful(ApiResponse response) {
                //点币请求成功后开始音频配音
                beginAiDubbing();
            }
        }, true, RecognizerType.SMART_TTS, 4, "超拟人AI配音合成", unitValue);
    }

    /**
     * Maps tenths from 5..20 to the engine scale 0..100 piecewise: 5 or below gives 0 (1 for
     * volume), 5..10 rises 10 per step (8 gives 30), 10..20 rises 5 per step (15 gives 75), and 20
     * or above gives 100, so the default of 10 maps to 50.
     */
    private int getValue2Widget(boolean isVolume, int value) {
        if (value <= 5) {
            return isVolume ? 1 : 0;
        }
        if (value >= 20) {
            return 100;
        }
        if (value <= 10) {
            return 10 * (value - 5);
        } else {
            return 50 + (value - 10) * 5;
        }
    }
}

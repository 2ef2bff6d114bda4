/*
 * Builds a request to regenerate a 6 to 60 second window of an already generated track and splice
 * it back in. The request combines the source track, prompt, styles, language and full lyrics. It
 * extends AIBaseMusicFragment and shares its songName, prompt, instrumental, selectedStyles and
 * selectedBigStyles state. A SelectEvent fills the source fields and lyrics. Start and end times
 * in milliseconds are set when a PosSelectEvent arrives, and they go to whichever of the two time
 * items was clicked last, as recorded in clickItemId. onCmdItemClicked validates everything before
 * a price confirmation, then startGenerate submits the request. restoreFromRequestBody reverses
 * that encoding, including seconds back to milliseconds.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.AIBaseMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 替换片段。
 * 输入原音乐 + 指定起止时间 + 提示词，AI 重新生成所选片段并无缝替换回原曲，可用于修复、改编。
 */
public class ReplaceSegmentFragment extends AIBaseMusicFragment implements AIMusicTaskEditable {
    /**
     * A non-empty audioId is the first condition checked before submission.
     */
    private String audioId;
    private String taskId;

    private String audioSourceName = "";// 音源选择
    /**
     * Both times are in milliseconds; an endTime of 0 counts as unset and blocks submission.
     */
    private long startTime = 0;// 开始时间
    private long endTime = 0;// 结束时间

    // 音频的地址，可以是本地的完整路径，也可能是网址
    private String audioFilePath = "";
    // 当前点击的项目
    private int clickItemId = 0;
    //歌词
    private String fullLyrics;
    //歌曲信息
    private SonoAiSongInfo songInfo;

    public ReplaceSegmentFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public RecognizerType findCurrentType() {
        return RecognizerType.SONO_AI_REPLACE_SECTION;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(SelectEvent.class);
        addObservable(PosSelectEvent.class);
    }

    /** 处理任务中心音乐选择与时间点回传，并按点击项写入对应字段。 */
    @Override
    public void rxBusEvent(Object data) {
        // Every event goes to the base class first, then the two subscribed types are handled
        // here.
        super.rxBusEvent(data);
        if (data instanceof SelectEvent) {
            SelectEvent event = (SelectEvent) data;
            audioId = event.getId();
            taskId = event.getTaskId();
            audioSourceName = event.getTitle();
            if (event.getInfo() != null) {
                // The path is replaced only when the event carries info, so otherwise the previous
                // path is kept.
                audioFilePath = event.getInfo().toString();
            }
            // The song name always follows the source title, because clicks on the song-name item
            // are ignored.
            songName = event.getTitle();
            songInfo = event.getSongInfo();
            if (songInfo != null) {
                fullLyrics = songInfo.getLyc();
                // Only an exact "[Instrumental]" lyric marks the track as instrumental, which
                // hides the lyrics item. When songInfo is null, lyrics and the instrumental flag
                // keep their previous values.
                instrumental = "[Instrumental]".equals(fullLyrics);// 如果是纯音乐
            }

            mActivity.back();
            mActivity.back();
            mActivity.back();
        } else if (data instanceof PosSelectEvent) {
            PosSelectEvent event = (PosSelectEvent) data;
            // For example, after the end-time item is clicked, clickItemId holds that id, so the
            // next position updates endTime. A position arriving after any other click is ignored.
            switch (clickItemId) {
                case R.string.ai_music_start_time:
                    startTime = event.getPosition();
                    updateItem(R.string.ai_music_start_time, TimeUtil.formatTimeTaskInMs(startTime), true);
                    break;
                case R.string.ai_music_end_time:
                    endTime = event.getPosition();
                    updateItem(R.string.ai_music_end_time, TimeUtil.formatTimeTaskInMs(endTime), true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, getPromptText() + "说明", "替换已生成音乐中的特定时间段，替换后的音频会与原音乐自然融合。适用于：修改歌曲中不满意的部分、替换特定段落、精细调整音乐内容。"));
        items.add(new CmdListItem(R.string.ai_music_audio_source, "从任务中心中选择音乐", Fusion.isEmpty(audioId) ? "未选择" : audioSourceName));
        items.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name), Fusion.isEmpty(songName) ? "未设置，必填" : songName));
        items.add(new CmdListItem(R.string.ai_music_prompt, "提示词",
                Fusion.isEmpty(prompt) ? "未填写，必填" : prompt, "描述替换片段的提示词"));

        addGenLanguageListItem(items); // 添加语言选择

        // Instrumental tracks skip the lyrics item, and the request then sends "-" for empty
        // lyrics.
        if (!instrumental) { // 非纯音乐展示完整歌词手动维护条目
            items.add(new CmdListItem(R.string.ai_music_lyrics_manual_input, "完整歌词", !Fusion.isEmpty(fullLyrics) ? fullLyrics : "未填写，必填", "修改后的完整歌词，包含修改和未修改歌词的合并。"));
        }

        items.add(new CmdListItem(R.string.ai_music_style, mActivity.getString(R.string.ai_music_style), selectedStyles.isEmpty() ? "未选择，必选" : String.join("，", selectedStyles)));
        items.add(new CmdListItem(R.string.ai_music_start_time, mActivity.getString(R.string.ai_music_start_time), TimeUtil.formatTimeTaskInMs(startTime)));
        items.add(new CmdListItem(R.string.ai_music_end_time, mActivity.getString(R.string.ai_music_end_time), TimeUtil.formatTimeTaskInMs(endTime)));
        items.add(new CmdListItem(R.string.ai_music_start_replace, mActivity.getString(R.string.ai_music_start_replace)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // Recorded before the switch so a later PosSelectEvent knows which time item to fill.
        clickItemId = cmdListItem.cmdStrId;
        switch (cmdListItem.cmdStrId) {
            case R.string.ai_music_audio_source:
                mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
                break;
            case R.string.ai_music_lyrics_manual_input:
                // Lyrics are capped at 2000 characters, and a null result is stored as an empty
                // string.
                InputDialog.openInput(this, "请输入歌词", fullLyrics, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new Validator() {
                    @Override
                    public String isValid(String text) {
                        if (text != null && text.length() > 2000) {
                            return "歌词不能超过2000个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "歌词最多可输入2000个字符，可为空";
                    }

                    @Override
                    public int getMaxLength() {
                        return 2000;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return true;
                    }
                }, inputText -> {
                    if (inputText == null) {
                        inputText = "";
                    }
                    fullLyrics = inputText;
                    updateItem(R.string.ai_music_lyrics_manual_input, Fusion.isEmpty(fullLyrics) ? "未填写" : fullLyrics);
                });
                break;
            case R.string.ai_music_song_name:
                // 歌名由音源自带，不允许手动修改
                break;
            case R.string.ai_music_end_time:
                // The end-time picker starts at endTime if one is set, otherwise at startTime, so
                // it opens near the segment start.
                selectTimePos(endTime > 0 ? endTime : startTime);
                break;
            case R.string.ai_music_start_time:
                selectTimePos(startTime);
                break;
            case R.string.ai_music_start_replace: {
                if (Fusion.isEmpty(audioId)) {
                    Fusion.syncTTS("请先选择音乐");
                    return;
                }
                // Checks run in order and the first failure is spoken. For example, start 10000
                // and end 25000 give 15000 ms, which passes, while end 14000 gives 4000 ms, which
                // is rejected as too short.
                if (endTime <= 0) {
                    Fusion.syncTTS("请先输入结束时间");
                    return;
                }
                if (startTime >= endTime) {
                    Fusion.syncTTS("起始时间不能大于结束时间");
                    return;
                }
                // 判断时间段是否在6s到60s之间
                double time = endTime - startTime;
                if (time < 6 * 1000 || time > 60 * 1000) {
                    Fusion.syncTTS("所选片段的长度只能在6到60秒");
                    return;
                }
                // Styles, prompt and song name are checked only after the time window is valid.
                if (Fusion.isEmpty(selectedStyles)) {
                    Fusion.syncTTS("风格不能为空！");
                    return;
                }
                if (Fusion.isEmpty(prompt)) {
                    Fusion.syncTTS("提示词不能为空！");
                    return;
                }
                if (Fusion.isEmpty(songName)) {
                    Fusion.syncTTS("歌名不能为空！");
                    return;
                }

                // The confirmation says two songs will be generated, and the price is read for the
                // replace-section type.
                ConfirmDialog.open(this, "即将为您按要求替换指定片段生成两首音乐，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_REPLACE_SECTION) + "个点币，是否确定生成？", ok -> {
                    if (ok) {
                        startGenerate();
                    }
                });
                break;
            }
            default:
                // 点击父类布局中的标签 & 语言选择
                super.onCmdItemClicked(cmdListItem);
                break;
        }
    }

    @Override
    public void startGenerate() {
        Map<String, Object> map = new HashMap<>();
        map.put("audioId", audioId);
        map.put("taskId", taskId);
        // The prompt goes through the base class's buildPromptForSubmit rather than being sent
        // raw.
        map.put("prompt", buildPromptForSubmit(prompt));
        map.put("tags", String.join(", ", selectedStyles));
        map.put("bigStyles", String.join(", ", selectedBigStyles));
        map.put("title", songName);
        // Empty lyrics are sent as "-", and restoreFromRequestBody maps "-" back to an empty
        // string.
        map.put("fullLyrics", Fusion.isEmpty(fullLyrics) ? "-" : fullLyrics);
        // Milliseconds become seconds rounded to two decimals, using Locale.US so the decimal
        // separator is always a dot. For example, 12340 ms gives "12.34", which becomes 12.34.
        map.put("infillStartS", Double.parseDouble(String.format(Locale.US, "%.2f", startTime / 1000.0)));
        map.put("infillEndS", Double.parseDouble(String.format(Locale.US, "%.2f", endTime / 1000.0)));

        map.put("callBackUrl", "");
        String json = JSON.toJSONString(map);

        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> dataResponse) {
                back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(mActivity, getPromptText() + "任务已提交，是否去任务中心中查看进度？", ok -> {
                    if (ok) {
                        mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SONO_AI_REPLACE_SECTION, false, true));
                    }
                });
            }
        };

        AIMusicHttpMethods.getInstance().replaceSection(subscriber, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_replace_segment);
    }

    /**
     * 选择时间点
     *
     * @param time 当前时间
     */
    private void selectTimePos(long time) {
        // The player is opened only when the path is an existing local file (type 0) or an
        // http/https URL (type 1). Any other path is reported as missing.
        if (!Fusion.isEmpty(audioFilePath)) {
            String fileName = audioSourceName;
            int type = 0; // 0：本地、1：网络
            File file = new File(audioFilePath);
            // The local-file check runs before the URL test, so an existing file always wins.
            if (file.exists()) {
                type = 0;
            } else if (audioFilePath.startsWith("http://") || audioFilePath.startsWith("https://")) {
                type = 1;
            } else {
                Fusion.syncForceTTS("所选音频文件不存在");
                return;
            }
            // The time passed in becomes the player's starting position.
            PlayUiActivity.intentActivity(getBaseActivity(), fileName, audioFilePath, type, time, true);
        } else {
            Fusion.syncForceTTS("请先选择音频文件");
        }
    }

    @Override
    public void restoreFromRequestBody(String jsonData) {
        JSONObject data = AIMusicTaskRequestParser.parse(jsonData);
        if (data == null) {
            return;
        }
        audioId = data.getString("audioId");
        taskId = data.getString("taskId");
        prompt = AIMusicTaskRequestParser.getString(data, "prompt", prompt);
        songName = AIMusicTaskRequestParser.getString(data, "title", songName);
        // Falls back to the just-restored songName rather than to the current audioSourceName.
        audioSourceName = AIMusicTaskRequestParser.getString(data, "service_song_name", songName);
        // Styles are replaced only when the stored comma-separated list is non-empty; otherwise
        // the current selection stays.
        String tags = data.getString("tags");
        if (!Fusion.isEmpty(tags)) {
            selectedStyles = AIMusicTaskRequestParser.splitCommaTags(tags);
        }
        String bigStyles = data.getString("bigStyles");
        if (!Fusion.isEmpty(bigStyles)) {
            selectedBigStyles = AIMusicTaskRequestParser.splitCommaTags(bigStyles);
        }
        fullLyrics = AIMusicTaskRequestParser.getString(data, "fullLyrics", fullLyrics);
        if ("-".equals(fullLyrics)) {
            fullLyrics = "";
        }
        // The instrumental flag is recomputed only for non-empty lyrics, so a restored "-" leaves
        // it unchanged.
        if (!Fusion.isEmpty(fullLyrics)) {
            instrumental = "[Instrumental]".equals(fullLyrics);
        }
        // Stored seconds are converted back to milliseconds, and absent keys keep the current
        // times.
        if (data.containsKey("infillStartS")) {
            startTime = AIMusicTaskRequestParser.secondsToMs(data.get("infillStartS"));
        }
        if (data.containsKey("infillEndS")) {
            endTime = AIMusicTaskRequestParser.secondsToMs(data.get("infillEndS"));
        }
    }
}

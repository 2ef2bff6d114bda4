/*
 * Collects a song chosen from the task center, plus an optional artist name and watermark text,
 * then submits a paid request to render the song as an MP4 video. Picking a song enters a task
 * list fragment, and the result comes back as a SelectEvent on the rx bus, which stores the ids
 * and calls back() three times. Text dialogs update the optional fields and refresh their rows in
 * place. startGenerate serialises the fields to JSON and posts them. restoreFromRequestBody
 * reverses that mapping, so the key names in both methods must stay in step.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenerateMp4Fragment extends BaseFragment implements AIMusicTaskEditable {
    /**
     * Negative ids cannot clash with Android resource ids such as R.string.ai_music_audio_source,
     * which are positive, so the custom rows share the cmdStrId dispatch with resource-keyed rows.
     */
    private static final int CMD_AUTHOR = -1;
    private static final int CMD_DOMAIN_NAME = -2;

    private String audioId;
    private String taskId;
    /**
     * These three start as empty strings rather than null, because the list subtitles and
     * startGenerate test them with Fusion.isEmpty and fall back to placeholder text or omit the
     * key.
     */
    private String audioSourceName = "";
    private String author = "";
    private String domainName = "";

    public GenerateMp4Fragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Without this subscription rxBusEvent never receives the song picked in the task list,
        // and audioId stays empty.
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof SelectEvent) {
            SelectEvent selectEvent = (SelectEvent) event;
            audioId = selectEvent.getId();
            taskId = selectEvent.getTaskId();
            audioSourceName = selectEvent.getTitle();
            mActivity.back();
            mActivity.back();
            mActivity.back();
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, getPromptText() + "说明", "为您的创作的音乐创建MP4格式的可视化视频，非常适合社交媒体分享、音乐推广或创建视觉内容。"));
        // The stored title is shown only when audioId is set, so a selection is judged by its id,
        // not by its name.
        listItems.add(new CmdListItem(R.string.ai_music_audio_source, "从任务中心中选择音乐", Fusion.isEmpty(audioId) ? "未选择" : audioSourceName));
        listItems.add(new CmdListItem(CMD_AUTHOR, "艺术家/创作者名称", Fusion.isEmpty(author) ? "点击填写（可选，最长50个字符）" : author));
        listItems.add(new CmdListItem(CMD_DOMAIN_NAME, "网站/品牌水印", Fusion.isEmpty(domainName) ? "点击填写（可选，最长50个字符）" : domainName));
        listItems.add(new CmdListItem(R.string.ai_music_start_generate, mActivity.getString(R.string.ai_music_start_generate)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        super.onCmdItemClicked(cmdListItem);
        int cmdStrId = cmdListItem.cmdStrId;
        if (cmdStrId == R.string.ai_music_audio_source) {
               mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
        } else if (cmdStrId == R.string.ai_music_start_generate) {
                // Only the song is required; author and watermark may be left empty.
                if (Fusion.isEmpty(audioId)) {
                    Fusion.syncTTS("请先选择音乐");
                    return;
                }
                // The price for SONO_AI_MP4 is read each time the dialog opens, and startGenerate
                // runs only when the user confirms.
                ConfirmDialog.open(GenerateMp4Fragment.this, "即将为您按要求生成音乐视频，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_MP4) + "个点币，是否确定生成？",
                        success -> {
                            if (success) {
                                startGenerate();
                            }
                        });
        } else if (cmdStrId == CMD_AUTHOR) {
                InputDialog.openInput(GenerateMp4Fragment.this, "请输入艺术家/创作者名称", author, 1, new Validator() {
                    @Override
                    public String isValid(String text) {
                        // Empty text passes and clears the field; for example, a 51-character
                        // entry returns the error message, while 50 characters return null and are
                        // accepted.
                        if (!Fusion.isEmpty(text) && text.length() > 50) {
                            return "最多可输入50个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "可选，最多可输入50个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 50;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, input -> {
                    // A null result is turned into an empty string so the field is never null and
                    // startGenerate leaves its key out.
                    if (input == null) {
                        input = "";
                    }
                    author = input;
                    // Only this row is refreshed, showing the placeholder again when the text was
                    // cleared.
                    updateItem(CMD_AUTHOR, Fusion.isEmpty(author) ? "点击填写（可选，最长50个字符）" : author);
                });
        } else if (cmdStrId == CMD_DOMAIN_NAME) {
                InputDialog.openInput(GenerateMp4Fragment.this, "请输入网站/品牌水印", domainName, 1, new Validator() {
                    @Override
                    public String isValid(String text) {
                        if (!Fusion.isEmpty(text) && text.length() > 50) {
                            return "最多可输入50个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "可选，最多可输入50个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 50;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, input -> {
                    if (input == null) {
                        input = "";
                    }
                    domainName = input;
                    updateItem(CMD_DOMAIN_NAME, Fusion.isEmpty(domainName) ? "点击填写（可选，最长50个字符）" : domainName);
                });
        }
    }

    private void startGenerate() {
        Map<String, String> body = new HashMap<>();
        body.put("audioId", audioId);
        body.put("taskId", taskId);
        // callBackUrl is always sent, and always as an empty string.
        body.put("callBackUrl", "");
        // Empty optional fields are left out of the body entirely. For example, with no author and
        // the watermark "abc", the body holds audioId, taskId, callBackUrl, domainName and
        // service_song_name.
        if (!Fusion.isEmpty(author)) {
            body.put("author", author);
        }
        if (!Fusion.isEmpty(domainName)) {
            body.put("domainName", domainName);
        }
        // The title travels under service_song_name, the same key restoreFromRequestBody reads
        // back into audioSourceName.
        body.put("service_song_name", audioSourceName);
        String bodyString = JSON.toJSONString(body);

        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> dataResponse) {
                // Only after the server accepts the request does the fragment leave the form,
                // start the completion heartbeat and offer the task list filtered to MP4 tasks.
                GenerateMp4Fragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(GenerateMp4Fragment.this.mActivity, GenerateMp4Fragment.this.getPromptText() + "任务已提交，是否去任务中心中查看进度？",
                        success -> {
                            if (success) {
                                GenerateMp4Fragment.this.mActivity.enter(new AIMusicTaskListFragment(GenerateMp4Fragment.this.mActivity, RecognizerType.SONO_AI_MP4, false, true));
                            }
                        });
            }
        };
        // The subscriber above handles the reply, so nothing after this call should depend on the
        // request having finished.
        AIMusicHttpMethods.getInstance().generalMp4(subscriber, bodyString, true);
    }


    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_generate_mp4);
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        JSONObject obj = AIMusicTaskRequestParser.parse(requestBody);
        // If the body cannot be parsed, all fields keep their current values.
        if (obj == null) return;
        
        // audioId and taskId are assigned directly, so a missing key leaves them null and
        // generation is then refused until a song is picked. The other three fields use the helper
        // with their current value as the fallback, so missing keys keep what the form already
        // holds.
        audioId = obj.getString("audioId");
        taskId = obj.getString("taskId");
        audioSourceName = AIMusicTaskRequestParser.getString(obj, "service_song_name", audioSourceName);
        author = AIMusicTaskRequestParser.getString(obj, "author", author);
        domainName = AIMusicTaskRequestParser.getString(obj, "domainName", domainName);
    }
}

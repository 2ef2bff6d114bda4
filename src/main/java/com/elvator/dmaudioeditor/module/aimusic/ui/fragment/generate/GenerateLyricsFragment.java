/*
 * Lets the user ask for generated lyrics. A prompt of 1 to 200 characters is entered, the point
 * cost is confirmed, and the prompt is posted as JSON to the lyrics endpoint. On success the
 * screen closes, the task heartbeat starts, and the user is offered the lyrics task list.
 * restoreFromRequestBody refills the prompt from a stored request body, and the select flag is
 * only passed on to that task list.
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

public class GenerateLyricsFragment extends BaseFragment implements AIMusicTaskEditable {

    private String prompt = "";
    /**
     * Passed unchanged to AIMusicTaskListFragment; nothing else here reads it.
     */
    private final boolean select;

    public GenerateLyricsFragment(CommonListActivity mActivity, boolean select) {
        super(mActivity);
        this.select = select;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // When no prompt is set, the row shows a hint about theme, mood, style and structure
        // instead.
        listModel.add(new CmdListItem(R.string.ai_music_prompt, mActivity.getString(R.string.ai_music_prompt), Fusion.isEmpty(prompt) ? "具体说明您想要的主题、情绪、风格和歌曲结构。" : prompt));
        listModel.add(new CmdListItem(R.string.ai_music_start_generate, mActivity.getString(R.string.ai_music_start_generate)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.ai_music_prompt:
                InputDialog.openInput(this, "请输入歌词生成提示词，例如：生成押韵的思乡歌词，情感真挚", prompt, 131073, new Validator() {
                    @Override
                    public String isValid(String s) {
                        // Rejects empty prompts and prompts over 200 characters, matching the
                        // length cap from getMaxLength.
                        if (Fusion.isEmpty(s)) {
                            return "提示词不能为空";
                        } else if (s.length() > 200) {
                            return "提示词不能超过200个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "提示词不能为空，最多可输入200个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 200;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return true;
                    }
                }, content -> {
                    // Stores the prompt and rewrites only the prompt row.
                    this.prompt = content;
                    updateItem(R.string.ai_music_prompt, content);
                });
                break;
            case R.string.ai_music_start_generate:
                // Generation needs a prompt; the empty case is spoken and the confirm dialog is
                // skipped.
                if (Fusion.isEmpty(prompt)) {
                    Fusion.syncForceTTS("请先输入提示词");
                    return;
                }
                // The cost shown is the application's price for RecognizerType.SONO_AI_LYRICS, and
                // generation starts only if the user confirms.
                ConfirmDialog.open(this, "即将为您按要求生成两首歌词，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_LYRICS) + "个点币，是否确定生成？", res -> {
                    if (res) {
                        startGenerate();
                    }
                });
                break;
        }
    }

    private void startGenerate() {
        Map<String, Object> param = new HashMap<>();
        param.put("prompt", prompt);
        // The request always carries an empty callBackUrl next to the prompt.
        param.put("callBackUrl", "");
        String json = JSON.toJSONString(param);

        AIMusicHttpMethods.getInstance().lyrics(new BaseSubscriber<DataResponse<String>>(mActivity, "正在生成歌词") {
            @Override
            protected void onSuccessful(DataResponse<String> data) {
                // The fragment leaves first, so the follow-up dialog and task list are opened on
                // the activity, not on this fragment.
                GenerateLyricsFragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(GenerateLyricsFragment.this.mActivity, "生成歌词任务已提交，是否去任务中心中查看进度？", res -> {
                    if (res) {
                        GenerateLyricsFragment.this.mActivity.enter(new AIMusicTaskListFragment(GenerateLyricsFragment.this.mActivity, RecognizerType.SONO_AI_LYRICS, GenerateLyricsFragment.this.select, true));
                    }
                });
            }
        }, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_generate_lyrics);
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        // An unparseable body leaves the prompt as it is.
        JSONObject json = AIMusicTaskRequestParser.parse(requestBody);
        if (json == null) {
            return;
        }

        // Keeps the current prompt when the body has no "prompt" value.
        prompt = AIMusicTaskRequestParser.getString(json, "prompt", prompt);
    }
}

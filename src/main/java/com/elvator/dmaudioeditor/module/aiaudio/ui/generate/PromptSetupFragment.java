/*
 * Collects the prompt for a SeedAudioDraft. The template picker and manual entry write the draft's
 * manual prompt, while the arrangement and chat screens receive the draft itself. Confirm checks
 * the manual prompt and copies it into the draft's prompt before going back, so leaving another
 * way leaves the prompt unchanged. Mode 2 hides the arrangement and chat entries, and the title
 * depends on whether the mode is 1.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaChatHistoryFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class PromptSetupFragment extends BaseFragment {
    private final SeedAudioDraft draft;

    public PromptSetupFragment(CommonListActivity activity, SeedAudioDraft draft) {
        super(activity);
        this.draft = draft;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.ai_audio_template, "参考模板", "可试听并选择后台配置模板"));
        // In mode 2 only template, manual input and confirm are listed.
        if (draft.getMode() != 2) {
            items.add(new CmdListItem(R.string.ai_audio_arrangement, "编排模式",
                    draft.getArrangements().isEmpty() ? "未编排" : "共" + draft.getArrangements().size() + "项"));
            items.add(new CmdListItem(R.string.ai_audio_chat_generate, "聊天生成", "使用AI大模型多轮对话生成场景提示词"));
        }
        items.add(new CmdListItem(R.string.ai_audio_manual_input, "手动填写",
                Fusion.isEmpty(draft.getManualPrompt()) ? "未填写" : draft.getManualPrompt()));
        items.add(new CmdListItem(R.string.confirm, "确定"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.ai_audio_template:
                mActivity.enter(new SeedAudioTemplateListFragment(mActivity, template -> {
                    // The template text replaces any manual prompt, and refreshListView rebuilds
                    // the rows so the manual entry shows it.
                    draft.setManualPrompt(template.getTextPrompt());
                    refreshListView();
                }));
                break;
            case R.string.ai_audio_arrangement:
                mActivity.enter(new ArrangementFragment(mActivity, draft));
                break;
            case R.string.ai_audio_chat_generate:
                mActivity.enter(new BroadcastDramaChatHistoryFragment(mActivity, draft, true));
                break;
            case R.string.ai_audio_manual_input:
                InputDialog.openInput(this, "请输入提示词", draft.getManualPrompt(),
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                        new PromptValidator(),
                        result -> {
                            // A null result is stored as an empty string, and the row shows the
                            // placeholder for an empty prompt.
                            draft.setManualPrompt(result == null ? "" : result);
                            cmdItem.cmdDes = Fusion.isEmpty(draft.getManualPrompt()) ? "未填写" : draft.getManualPrompt();
                            refreshModel();
                        });
                break;
            case R.string.confirm:
                confirm();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        String prompt = draft.getManualPrompt();
        // Checking isEmpty first keeps trim from running on a null prompt, and whitespace-only
        // prompts are rejected too.
        if (Fusion.isEmpty(prompt) || Fusion.isEmpty(prompt.trim())) {
            Fusion.syncForceTTS("请填写提示词或添加编排内容");
            return;
        }
        // Checked again here because a template can set the prompt without passing
        // PromptValidator; the length counts UTF-16 units.
        if (prompt.length() > 3000) {
            Fusion.syncForceTTS("提示词不能超过3000个字符");
            return;
        }
        // The prompt is stored untrimmed, exactly as typed or taken from the template.
        draft.setPrompt(prompt);
        back();
    }

    @Override
    public String getPromptText() {
        // Any mode other than 1, including 2, gets the plain-text title.
        return draft.getMode() == 1 ? "参考音频提示词" : "纯文本提示词";
    }

    private static class PromptValidator implements Validator {
        @Override
        public String isValid(String content) {
            // Null passes, and the confirm step rejects empty prompts later.
            return content != null && content.length() > 3000 ? "最多输入3000个字符" : null;
        }

        @Override
        public String getLimitString() {
            return "最多输入3000个字符";
        }

        @Override
        public boolean isMultiLine() {
            return true;
        }

        @Override
        public int getMaxLength() {
            return 3000;
        }
    }
}

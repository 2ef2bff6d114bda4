/*
 * Shows a simple prompt picker: an AI-generate command, a manual-input command showing the current
 * prompt, extend presets for SONO_AI_UPLOAD_EXTEND, and then all general presets. Each path hands
 * one string to PromptSelectCallback and leaves without further choice.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.AIMusicExtendPrompt;
import com.elvator.dmaudioeditor.enums.AIMusicPrompt;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class PromptSelectFragment extends BaseFragment {

    /**
     * PromptOptimizeSelectFragment uses this callback too.
     */
    public interface PromptSelectCallback {
        void onPromptSelected(String prompt);
    }

    private static final String EMPTY_CLICK_TIP = "点击填写";

    private final RecognizerType recognizerType;
    private final String currentPrompt;
    private final PromptSelectCallback callback;

    public PromptSelectFragment(CommonListActivity activity,
                                String currentPrompt,
                                RecognizerType recognizerType,
                                PromptSelectCallback callback) {
        super(activity);
        this.recognizerType = recognizerType;
        // The prompt is stored as given, possibly null. It is shown as EMPTY_CLICK_TIP when empty
        // and used as the dialog's starting text.
        this.currentPrompt = currentPrompt;
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.ai_music_ai_generate_prompt,
                mActivity.getString(R.string.ai_music_ai_generate_prompt)));
        items.add(new CmdListItem(R.string.ai_music_manual_input,
                mActivity.getString(R.string.ai_music_manual_input),
                Fusion.isEmpty(currentPrompt) ? EMPTY_CLICK_TIP : currentPrompt));

        if (recognizerType == RecognizerType.SONO_AI_UPLOAD_EXTEND) {
            for (AIMusicExtendPrompt item : AIMusicExtendPrompt.values()) {
                items.add(new BaseListItem(item.getTitle(), item.getDescription(), item));
            }
        }

        for (AIMusicPrompt item : AIMusicPrompt.values()) {
            items.add(new BaseListItem(item.getTitle(), item.getDescription(), item));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        if (item.cmdStrId == R.string.ai_music_ai_generate_prompt) {
            // The generated text is passed straight to the callback, and the activity then goes
            // back.
            mActivity.enter(new AIGenerateStylePromptFragment(mActivity,
                    false,
                    promptText -> {
                        if (callback != null) {
                            callback.onPromptSelected(promptText);
                        }
                        mActivity.back();
                    }));
        } else if (item.cmdStrId == R.string.ai_music_manual_input) {
            // The validator rejects null, whitespace-only and over-500-character input. The
            // accepted text is trimmed before it is delivered.
            InputDialog.openInput(this,
                    "请输入提示词",
                    currentPrompt,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                    new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (Fusion.isEmpty(input)) {
                                return "提示词不能为空";
                            } else if (Fusion.isEmpty(input.replaceAll("\\s+", ""))) {
                                return "提示词不能为空";
                            } else if (input.length() > 500) {
                                return "提示词不能超过500个字符";
                            }
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return "提示词不能为空，最多可输入500个字符";
                        }

                        @Override
                        public int getMaxLength() {
                            return 500;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return true;
                        }
                    },
                    result -> {
                        if (callback != null) {
                            callback.onPromptSelected(result.trim());
                        }
                        mActivity.back();
                    });
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Every data row here is a preset whose description is the prompt text, so the description
        // is used without reading the entity.
        String prompt = ((BaseListItem) item).getDescription();
        if (callback != null) {
            callback.onPromptSelected(prompt);
        }
        back();
    }

    @Override
    public String getPromptText() {
        return "提示词选择";
    }
}

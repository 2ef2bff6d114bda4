/*
 * Lets the user edit a draft prompt, ask the server to optimize it, and then leave with one chosen
 * text. The choice can be the draft as is, an optimized Chinese or English version, or, when
 * showLegacyOptions is set, an AI-generated or preset prompt. The draft and the two optimized
 * strings are the shared state; any change to the draft clears the optimized pair so stale results
 * cannot be picked. Every exit goes through finishWith, which passes the text to the
 * PromptSelectFragment callback and closes the page.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiOptimizedPrompt;
import com.elvator.dmaudioeditor.enums.AIMusicExtendPrompt;
import com.elvator.dmaudioeditor.enums.AIMusicPrompt;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * 提示词优化子流程。
 */
public class PromptOptimizeSelectFragment extends BaseFragment {

    /**
     * TAG_ZH and TAG_EN are stored as Integer entities on the optimized-result rows.
     * onDataItemClicked tells them apart from the enum entities of the preset rows.
     */
    private static final int TAG_ZH = 1;
    private static final int TAG_EN = 2;
    private static final String EMPTY_TIP = "点击编辑";

    /**
     * The constructor turns a null prompt into an empty string.
     */
    private String draftPrompt;
    private final RecognizerType recognizerType;
    private final boolean showLegacyOptions;
    private final PromptSelectFragment.PromptSelectCallback callback;

    /**
     * Both fields stay null until an optimization succeeds. They are set together and cleared
     * together.
     */
    private String optimizedZh;
    private String optimizedEn;

    public PromptOptimizeSelectFragment(CommonListActivity activity,
                                        String currentPrompt,
                                        RecognizerType recognizerType,
                                        boolean showLegacyOptions,
                                        PromptSelectFragment.PromptSelectCallback callback) {
        super(activity);
        this.draftPrompt = currentPrompt == null ? "" : currentPrompt;
        this.recognizerType = recognizerType;
        this.showLegacyOptions = showLegacyOptions;
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.ai_music_prompt_col_entered,
                mActivity.getString(R.string.ai_music_prompt_col_entered),
                Fusion.isEmpty(draftPrompt) ? EMPTY_TIP : draftPrompt));

        // The SONO_AI_GENERATE_SOUND mode uses its own hint texts and offers only the English
        // result.
        boolean isGenerate = recognizerType == RecognizerType.SONO_AI_GENERATE_SOUND;
        boolean hasOpt = !Fusion.isEmpty(optimizedZh) || !Fusion.isEmpty(optimizedEn);
        String optimizationHint;
        if (hasOpt) {
            optimizationHint = isGenerate ? "优化完成" : "优化完成，点击选用。";
        } else {
            if (isGenerate) {
                optimizationHint = "点击后根据已输入内容生成英文优化版";
            } else {
                optimizationHint = mActivity.getString(R.string.ai_music_prompt_optimize_hint);
            }
        }
        items.add(new CmdListItem(R.string.ai_music_prompt_col_optimize,
                mActivity.getString(R.string.ai_music_prompt_col_optimize),
                optimizationHint));
        // In generate mode a returned Chinese version is stored but never shown as a row.
        if (isGenerate) {
            if (!Fusion.isEmpty(optimizedEn)) {
                items.add(new BaseListItem("优化版提示词", optimizedEn, TAG_EN));
            }
        } else {
            if (!Fusion.isEmpty(optimizedZh)) {
                items.add(new BaseListItem(
                        mActivity.getString(R.string.ai_music_prompt_optimize_zh),
                        optimizedZh, TAG_ZH));
            }
            if (!Fusion.isEmpty(optimizedEn)) {
                items.add(new BaseListItem(
                        mActivity.getString(R.string.ai_music_prompt_optimize_en),
                        optimizedEn, TAG_EN));
            }
        }
        items.add(new CmdListItem(R.string.ai_music_prompt_col_direct,
                mActivity.getString(R.string.ai_music_prompt_col_direct),
                "将当前「自定义提示词」原样用于提交"));
        // Without legacy options the list ends at the direct-use command.
        if (!showLegacyOptions) {
            return;
        }

        items.add(new CmdListItem(R.string.ai_music_ai_generate_prompt,
                mActivity.getString(R.string.ai_music_ai_generate_prompt)));
        // Extend presets appear only for SONO_AI_UPLOAD_EXTEND and come before the general
        // presets.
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
        if (item.cmdStrId == R.string.ai_music_prompt_col_entered) {
            // Editing the draft uses the same blank and 500-character rules as
            // PromptSelectFragment. An accepted edit is trimmed and discards any optimized
            // results, since those described the old text.
            InputDialog.openInput(this,
                    "请输入或修改提示词",
                    draftPrompt,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                    new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (Fusion.isEmpty(input)) {
                                return "提示词不能为空";
                            }
                            if (Fusion.isEmpty(input.replaceAll("\\s+", ""))) {
                                return "提示词不能为空";
                            }
                            if (input.length() > 500) {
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
                        draftPrompt = result == null ? "" : result.trim();
                        optimizedZh = null;
                        optimizedEn = null;
                        refreshListView();
                    });
        } else if (item.cmdStrId == R.string.ai_music_prompt_col_optimize) {
            // A null recognizerType is refused here because its name() is sent with the request
            // below.
            if (recognizerType == null) {
                Fusion.syncForceTTS("当前功能不支持提示词优化");
                return;
            }
            if (Fusion.isEmpty(draftPrompt) || Fusion.isEmpty(draftPrompt.replaceAll("\\s+", ""))) {
                Fusion.syncTTS("请先填写自定义提示词");
                return;
            }
            // Sends the draft and the recognizer type's name to the server. The result counts only
            // when both the Chinese and English texts are non-empty; otherwise both are cleared,
            // even in generate mode where only the English one would be shown.
            AIMusicHttpMethods.getInstance().optimizePrompt(
                    new BaseSubscriber<DataResponse<SonoAiOptimizedPrompt>>(mActivity, "正在优化提示词") {
                        @Override
                        protected void onSuccessful(DataResponse<SonoAiOptimizedPrompt> data) {
                            SonoAiOptimizedPrompt result = data == null ? null : data.getObject();
                            if (result == null
                                    || Fusion.isEmpty(result.getPrompt_zh())
                                    || Fusion.isEmpty(result.getPrompt_en())) {
                                optimizedZh = null;
                                optimizedEn = null;
                                refreshListView();
                                Fusion.syncTTS("未获得有效的优化结果");
                                return;
                            }
                            optimizedZh = result.getPrompt_zh().trim();
                            optimizedEn = result.getPrompt_en().trim();
                            refreshListView();
                            Fusion.syncTTS("优化完成，请选择");
                        }
                    },
                    draftPrompt,
                    recognizerType.name());
        } else if (item.cmdStrId == R.string.ai_music_prompt_col_direct) {
            if (Fusion.isEmpty(draftPrompt) || Fusion.isEmpty(draftPrompt.replaceAll("\\s+", ""))) {
                Fusion.syncTTS("请先填写自定义提示词");
                return;
            }
            // Delivers the trimmed draft as is and skips optimization.
            finishWith(draftPrompt.trim());
        } else if (item.cmdStrId == R.string.ai_music_ai_generate_prompt) {
            // An AI-generated prompt replaces the draft and clears the optimized results, but this
            // page stays open. In PromptSelectFragment, by contrast, the generated text is
            // delivered at once.
            mActivity.enter(new AIGenerateStylePromptFragment(mActivity,
                    false,
                    promptText -> {
                        draftPrompt = promptText;
                        optimizedZh = null;
                        optimizedEn = null;
                        refreshListView();
                    }));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        Object entity = ((BaseListItem) item).getEntity();
        // Result rows finish only while their text is still non-empty. The return keeps an Integer
        // entity from reaching the preset checks.
        if (entity instanceof Integer) {
            int tag = (int) entity;
            if (tag == TAG_ZH) {
                if (!Fusion.isEmpty(optimizedZh)) {
                    finishWith(optimizedZh);
                }
                return;
            }
            if (tag == TAG_EN) {
                if (!Fusion.isEmpty(optimizedEn)) {
                    finishWith(optimizedEn);
                }
                return;
            }
        }
        // Preset rows deliver the preset's description, which is also the text shown on the row.
        if (entity instanceof AIMusicExtendPrompt) {
            finishWith(((AIMusicExtendPrompt) entity).getDescription());
            return;
        }
        if (entity instanceof AIMusicPrompt) {
            finishWith(((AIMusicPrompt) entity).getDescription());
        }
    }

    /**
     * The callback is optional, but the page always goes back.
     */
    private void finishWith(String promptText) {
        if (callback != null) {
            callback.onPromptSelected(promptText);
        }
        back();
    }

    @Override
    public String getPromptText() {
        return "提示词";
    }
}

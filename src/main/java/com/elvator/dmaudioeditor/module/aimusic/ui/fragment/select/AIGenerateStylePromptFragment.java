/*
 * Runs a list screen where the user enters a description, confirms a paid request, and the server
 * returns style or prompt suggestions to choose from. The `style` flag decides whether every
 * label, the confirm text and the request flag sent to `generateStylePrompts` refer to styles or
 * to prompts. The input dialog writes `description`, and the start command reads it. Each
 * successful response replaces `results`, which `fillListView` turns into data rows. Tapping one
 * of those rows passes its trimmed text to `callback` and leaves the screen.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiStylePrompt;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * AI 生成风格或提示词
 */
public class AIGenerateStylePromptFragment extends BaseFragment {
    /**
     * Text shown in the input row while `description` is null or empty.
     */
    private static final String EMPTY_CLICK_TIP = "点击填写";

    public interface OnSelectedCallback {
        void onSelected(String result);
    }

    private final boolean style;
    private final OnSelectedCallback callback;

    /**
     * Holds the trimmed text from the last accepted dialog and stays null until the dialog first
     * returns, so the start command must handle null.
     */
    private String description;
    /**
     * Replaced as a whole after each request and never appended to; because it starts empty, the
     * start row shows no count before the first run.
     */
    private List<SonoAiStylePrompt> results = new ArrayList<>();

    public AIGenerateStylePromptFragment(CommonListActivity activity, boolean style, OnSelectedCallback callback) {
        super(activity);
        this.style = style;
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new BaseListItem("帮助说明", style ? "输入你的描述（如歌曲氛围、场景、情绪、参考风格），点击开始生成后，会在下方生成可选风格。" : "输入你的描述（如主题、故事、画面、情绪、想表达的内容），点击开始生成后，会在下方生成可选提示词。", null, null));

        listItems.add(new CmdListItem(R.string.ai_music_ai_generate_input, mActivity.getString(R.string.ai_music_ai_generate_input), Fusion.isEmpty(description) ? EMPTY_CLICK_TIP : description));
        // For example, three results give the description "已生成3条"; an empty list gives an empty
        // description.
        String info = Fusion.isEmpty(results) ? "" : "已生成" + results.size() + "条";
        listItems.add(new CmdListItem(R.string.ai_music_ai_generate_start, mActivity.getString(R.string.ai_music_ai_generate_start), info));

        // Each suggestion row stores its entity, so `onDataItemClicked` can read the text back;
        // null entries produce no row.
        for (SonoAiStylePrompt entity : results) {
            if (entity == null) {
                continue;
            }
            listItems.add(new BaseListItem(entity.getTitle(), entity.getText(), entity));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        if (item.cmdStrId == R.string.ai_music_ai_generate_input) {
            String title = style ? "请输入内容（用于生成风格）" : "请输入内容（用于生成提示词）";
            InputDialog.openInput(this, title, description, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new Validator() {
                @Override
                public String isValid(String obj) {
                    if (Fusion.isEmpty(obj)) {
                        return "内容不能为空";
                    }
                    // Whitespace-only input such as "  \n " is empty once all whitespace is
                    // stripped, so it is rejected like empty input.
                    if (Fusion.isEmpty(obj.replaceAll("\\s+", ""))) {
                        return "内容不能为空";
                    }
                    // The limit is checked on the raw text, surrounding whitespace included,
                    // before the trim in the result handler.
                    if (obj.length() > 500) {
                        return "内容不能超过500个字符";
                    }
                    return null;
                }

                @Override
                public String getLimitString() {
                    return "内容不能为空，最多可输入500个字符";
                }

                @Override
                public int getMaxLength() {
                    return 500;
                }

                @Override
                public boolean isMultiLine() {
                    return true;
                }
            }, res -> {
                // Stores the trimmed text and also writes it into the clicked row's description,
                // so the field and the row agree.
                String normalized = res == null ? "" : res.trim();
                description = normalized;
                item.cmdDes = normalized;
                refreshModel();
            });
        } else if (item.cmdStrId == R.string.ai_music_ai_generate_start) {
            // Repeats the dialog checks because this command can be tapped before any input, while
            // `description` is still null.
            if (Fusion.isEmpty(description) || Fusion.isEmpty(description.replaceAll("\\s+", ""))) {
                Fusion.syncTTS("内容不能为空");
                return;
            }
            if (description.length() > 500) {
                Fusion.syncTTS("内容不能超过500个字符");
                return;
            }

            // Both modes look up the price under `SONO_AI_MAKE_PROMPT`, and that price is shown in
            // the confirmation text.
            int price = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_MAKE_PROMPT);
            ConfirmDialog.open(mActivity, "确定要花费" + price + "个点币生成" + (style ? "风格" : "提示词") + "吗？", result -> {
                if (result) {
                    // Sent only when the user confirms; it carries the current `description` and
                    // the `style` flag.
                    AIMusicHttpMethods.getInstance().generateStylePrompts(new BaseSubscriber<DataResponse<List<SonoAiStylePrompt>>>(mActivity, style ? "正在生成风格" : "正在生成提示词") {
                        @Override
                        protected void onSuccessful(DataResponse<List<SonoAiStylePrompt>> response) {
                            // A null response or an empty list clears `results`, so suggestions
                            // from an earlier run are no longer shown.
                            List<SonoAiStylePrompt> list = response == null ? null : response.getObject();
                            if (Fusion.isEmpty(list)) {
                                results = new ArrayList<>();
                                refreshListView();
                                Fusion.syncTTS(style ? "未生成到可用的风格" : "未生成到可用的提示词");
                                return;
                            }
                            results = new ArrayList<>(list);
                            refreshListView();
                            Fusion.syncTTS("生成成功");
                        }
                    }, description, style);
                }
            });
        }
    }

    @Override
    public void onDataItemClicked(ListItem info) {
        // The help row is also a `BaseListItem`, but its entity is null, so the `instanceof` check
        // below returns early for it.
        Object entity = ((BaseListItem) info).getEntity();
        if (!(entity instanceof SonoAiStylePrompt)) {
            return;
        }
        String text = ((SonoAiStylePrompt) entity).getText();
        if (Fusion.isEmpty(text)) {
            Fusion.syncTTS("内容为空");
            return;
        }
        // The callback is optional, and the screen closes whether or not it is set.
        if (callback != null) {
            callback.onSelected(text.trim());
        }
        back();
    }

    @Override
    public String getPromptText() {
        return style ? "AI生成风格" : "AI生成提示词";
    }
}

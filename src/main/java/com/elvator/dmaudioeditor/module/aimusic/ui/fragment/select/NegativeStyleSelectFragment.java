/*
 * Shows a list screen for choosing music styles to exclude: a help row, a custom-input command,
 * one row per StyleType, then Clear and Confirm commands. Every edit goes into the private working
 * list currentSelected. Tapping a type row opens StyleDetailSelectFragment, and its result
 * replaces that type's picks. The custom dialog parses comma-separated tags and appends the new
 * ones. Confirm or a right fling hands the list to the callback and goes back, but is refused
 * while the list holds more than 10 entries.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import android.text.InputType;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.Style;
import com.elvator.dmaudioeditor.enums.StyleType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 排除风格多选：按风格类型进入子页面多选，也可手动输入；最多 10 个，按名称去重合并。
 */
public class NegativeStyleSelectFragment extends BaseFragment {

    /**
     * The cap is checked in two places: by the custom-input validator before it adds anything, and
     * by onRightFling before leaving. The detail-page merge in onDataItemClicked has no cap check
     * of its own, so the list can exceed the cap until the user leaves.
     */
    private static final int MAX_NEGATIVE_STYLES = 10;

    /**
     * Receives the fragment's working list itself, not a copy, once the user confirms.
     */
    public interface NegativeStyleSelectCallback {
        void onNegativeStylesSelected(List<String> styles);
    }

    /**
     * Entries are style names or custom tags kept in insertion order. That order is the order
     * shown in the Confirm row's summary.
     */
    private final List<String> currentSelected;
    private final NegativeStyleSelectCallback callback;

    public NegativeStyleSelectFragment(CommonListActivity activity,
                                       List<String> currentSelected,
                                       NegativeStyleSelectCallback callback) {
        super(activity);
        // Copying the caller's list means nothing here changes it before confirmation. A null list
        // starts an empty selection.
        this.currentSelected = currentSelected == null
                ? new ArrayList<>()
                : new ArrayList<>(currentSelected);
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // The help row has a null entity, so onDataItemClicked ignores taps on it.
        items.add(new com.elvator.dmaudioeditor.bean.BaseListItem(
                "排除风格选择说明",
                "以下为风格类型选择。用于排除某些音乐风格或特征，避免特定不需要的音乐元素。最多可选择10个。选择完成后点击确定保存。",
                null,
                null));
        items.add(new com.elvator.common.CmdListItem(R.string.ai_music_custom_negative_style,
                mActivity.getString(R.string.ai_music_custom_negative_style),
                mActivity.getString(R.string.ai_music_custom_negative_input_hint)));

        // Each type row gets the type's total style count as its brief and that type's current
        // picks as its hint. Its entity is the StyleType, which onDataItemClicked relies on. For
        // example, a type with 12 styles and 2 of them picked shows "共12个" and "已选共2个：A、B".
        for (StyleType type : StyleType.values()) {
            List<Style> tmpStyles = Style.getStylesByType(type);
            List<String> tmpTags = findCategoryStyles(tmpStyles);
            // findCategoryStyles returns null when nothing is selected at all, so the count falls
            // back to 0 and the hint is empty.
            int tmpCount = tmpTags != null ? tmpTags.size() : 0;
            String tmpBrief = "共" + tmpStyles.size() + "个";
            String tmpHint = buildSelectedDescription(tmpTags, tmpCount);
            items.add(new com.elvator.dmaudioeditor.bean.BaseListItem(
                    type.getName(), tmpBrief, tmpHint, type));
        }

        items.add(new com.elvator.common.CmdListItem(R.string.clear,
                mActivity.getString(R.string.clear)));
        items.add(new com.elvator.common.CmdListItem(R.string.confirm,
                mActivity.getString(R.string.confirm), buildTotalSelectedText()));
    }

    /**
     * Returns the names of the given styles that appear in currentSelected, in the category's
     * order. Matching is by exact name, so a custom tag equal to a style name counts for that
     * type. Returns null, not an empty list, when the selection is empty, so callers must handle
     * null.
     */
    private List<String> findCategoryStyles(List<Style> categoryStyles) {
        if (Fusion.isEmpty(currentSelected)) {
            return null;
        }
        return categoryStyles.stream()
                .map(Style::getName)
                .filter(currentSelected::contains)
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * A count of 0 gives an empty hint. Otherwise the hint is "已选共N个：" followed by the names
     * joined with "、"; count always comes from the same list, so that list is non-null here.
     */
    private String buildSelectedDescription(List<String> selected, int count) {
        if (count == 0) {
            return "";
        }
        StringBuilder selectedSb = new StringBuilder();
        selectedSb.append("已选");
        selectedSb.append("共").append(count).append("个");
        selectedSb.append("：");
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0) {
                selectedSb.append("、");
            }
            selectedSb.append(selected.get(i));
        }
        return selectedSb.toString();
    }

    /**
     * Uses the same format over the whole selection, falling back to "未选择" when it is empty.
     */
    private String buildTotalSelectedText() {
        if (Fusion.isEmpty(currentSelected)) {
            return "未选择";
        }
        StringBuilder selectedSb = new StringBuilder();
        selectedSb.append("已选");
        selectedSb.append("共").append(currentSelected.size()).append("个");
        selectedSb.append("：");
        for (int i = 0; i < currentSelected.size(); i++) {
            if (i > 0) {
                selectedSb.append("、");
            }
            selectedSb.append(currentSelected.get(i));
        }
        return selectedSb.toString();
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Assumes every data row is a BaseListItem. Only rows whose entity is a StyleType do
        // anything.
        Object object = ((com.elvator.dmaudioeditor.bean.BaseListItem) item).getEntity();
        if (object == null) {
            return;
        }
        if (object instanceof StyleType) {
            final StyleType selectedStyleType = (StyleType) object;
            // The type's current picks serve two purposes: they preselect the detail page, and
            // they are remembered so the returned list replaces them instead of merging. For
            // example, with [Rock, Jazz, X] selected, Rock and Jazz belonging to this type, and
            // [Jazz, Blues] returned, the result is [X, Jazz, Blues].
            List<String> categorySelected = findCategoryStyles(Style.getStylesByType(selectedStyleType));
            if (categorySelected == null) {
                categorySelected = new ArrayList<>();
            }
            final List<String> finalCategorySelected = categorySelected;
            mActivity.enter(new StyleDetailSelectFragment(mActivity, o -> {
                // A result that is not a List is ignored and the detail page stays open.
                if (o instanceof List) {
                    // noinspection unchecked
                    List<String> detailSelected = (List<String>) o;
                    // Removal must come before addAll; otherwise names the user kept on the detail
                    // page would be deleted again.
                    currentSelected.removeIf(finalCategorySelected::contains);
                    if (!Fusion.isEmpty(detailSelected)) {
                        currentSelected.addAll(detailSelected);
                    }
                    mActivity.back();
                }
            }, selectedStyleType, finalCategorySelected));
        }
    }

    /** 按中英文逗号拆分，全角空格转为半角后去掉首尾空白；去重并保留顺序 */
    private static List<String> parseStyleTagsFromInput(String rawInput) {
        if (rawInput == null) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        // Splits on ASCII or full-width commas and keeps the first occurrence of each tag. For
        // example, "摇滚， 爵士,,摇滚" yields [摇滚, 爵士].
        for (String segment : rawInput.split("[,，]")) {
            if (segment == null) {
                continue;
            }
            String tag = segment.replace('　', ' ').trim();
            if (tag.isEmpty()) {
                continue;
            }
            if (!out.contains(tag)) {
                out.add(tag);
            }
        }
        return out;
    }

    /**
     * Opens a multi-line dialog of up to 500 characters. Valid tags are appended to the selection,
     * and the list is refreshed.
     */
    private void openCustomNegativeStyleInput() {
        InputDialog.openInput(this,
                mActivity.getString(R.string.ai_music_custom_negative_style),
                "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new Validator() {
                    @Override
                    public String isValid(String input) {
                        if (Fusion.isEmpty(input) || Fusion.isEmpty(input.replaceAll("\\s+", ""))) {
                            return "请输入至少一个要排除的风格";
                        } else if (input.length() > 500) {
                            return "内容不能超过500个字符";
                        }
                        List<String> incoming = parseStyleTagsFromInput(input);
                        if (incoming.isEmpty()) {
                            return "请输入至少一个有效内容";
                        }
                        // Only tags not already selected are counted, because the result handler
                        // skips those. For example, with 8 selected and input "a,b,c" where a is
                        // present, the total becomes 8+2=10, which is allowed; if none were
                        // present it would be 11, which is rejected.
                        int newly = 0;
                        for (String t : incoming) {
                            if (!currentSelected.contains(t)) {
                                newly++;
                            }
                        }
                        if (currentSelected.size() + newly > MAX_NEGATIVE_STYLES) {
                            return "排除风格最多只能选择" + MAX_NEGATIVE_STYLES + "个";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return mActivity.getString(R.string.ai_music_custom_negative_input_hint);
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
                    // Re-parses the accepted text and appends new tags in input order. The refresh
                    // then updates each type's hint and the total.
                    List<String> toAdd = parseStyleTagsFromInput(result);
                    for (String add : toAdd) {
                        if (!currentSelected.contains(add)) {
                            currentSelected.add(add);
                        }
                    }
                    refreshListView();
                    Fusion.syncTTS("已添加排除项");
                });
    }

    @Override
    public void onCmdItemClicked(com.elvator.common.CmdListItem item) {
        if (item.cmdStrId == R.string.ai_music_custom_negative_style) {
            openCustomNegativeStyleInput();
        } else if (item.cmdStrId == R.string.confirm) {
            // Confirm goes through onRightFling, so both ways out apply the same cap check.
            onRightFling();
            return;
        } else if (item.cmdStrId == R.string.clear) {
            // Clears every pick, custom tags included. The caller's list is untouched until
            // confirmation.
            currentSelected.clear();
            refreshListView();
            Fusion.syncForceTTS("已清空排除风格");
        }
    }

    @Override
    public void onRightFling() {
        // Leaving is refused while over the cap, and the selection is kept so the user can remove
        // entries.
        if (currentSelected.size() > MAX_NEGATIVE_STYLES) {
            Fusion.syncForceTTS("排除风格最多只能选择" + MAX_NEGATIVE_STYLES + "个");
            return;
        }
        if (callback != null) {
            callback.onNegativeStylesSelected(currentSelected);
        }
        back();
    }

    @Override
    public String getPromptText() {
        return "排除风格选择，最多可选择" + MAX_NEGATIVE_STYLES + "个风格";
    }
}

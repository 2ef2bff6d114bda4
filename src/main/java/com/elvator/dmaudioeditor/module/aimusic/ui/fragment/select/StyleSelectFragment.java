/*
 * Builds the top-level style picker: an explanation row, commands for AI-generated and custom
 * styles, one row per style type with its count and the names chosen in it, then clear and
 * confirm. All choices live in one mutable list of names. A type row opens
 * StyleDetailSelectFragment, whose returned list replaces that type's earlier names. Custom input
 * appends parsed tags, and AI generation replaces the whole list. Confirming, by command or right
 * fling, checks the ten-name limit, derives the distinct type names of known styles, reports both
 * lists through the callback and goes back.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.Style;
import com.elvator.dmaudioeditor.enums.StyleType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class StyleSelectFragment extends BaseFragment {
    /**
     * Selected style names in the order they were added; may hold custom tags that match no known
     * style.
     */
    private final List<String> currentSelected;
    private final StyleSelectCallback callback;
    
    public StyleSelectFragment(CommonListActivity parent, List<String> currentSelected, StyleSelectCallback callback) {
        super(parent);
        // 与 StyleDetailSelectFragment 一致：使用可变副本，避免不可变列表导致 UnsupportedOperationException（确定/清空/选项卡更新）
        this.currentSelected = currentSelected != null ? new ArrayList<>(currentSelected) : new ArrayList<>();
        this.callback = callback;
    }
    
    /**
     * bigStyles holds the distinct type names derived from the selected names; smallStyles is the
     * full name list, custom tags included.
     */
    public interface StyleSelectCallback {
        void onStylesSelected(List<String> bigStyles, List<String> smallStyles);
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // 1.说明
        items.add(new BaseListItem("风格选择说明", "以下为风格类型选择，最多可选择10个风格；可点击「自定义风格」自行输入，或用「AI生成风格」等。点击某个风格类型可进入多选列表，选好后点确定或右滑保存。", null, null));

        // 2.AI生成风格
        items.add(new CmdListItem(R.string.ai_music_ai_generate_style, mActivity.getString(R.string.ai_music_ai_generate_style)));

        // 自定义风格
        items.add(new CmdListItem(R.string.ai_music_custom_style, mActivity.getString(R.string.ai_music_custom_style), mActivity.getString(R.string.ai_music_custom_style_input_hint)));

        // 3.列出所有的风格类型
        for (StyleType type : StyleType.values()) {
            List<Style> typeStyleItems = Style.getStylesByType(type);
            List<String> selectedStyles = findCategoryStyles(typeStyleItems);
            // findCategoryStyles returns null when nothing is selected at all, so the count falls
            // back to zero here.
            int total = selectedStyles != null ? selectedStyles.size() : 0;
            String categoryDesc = "共" + typeStyleItems.size() + "个";
            // For example, with names A and B of this type selected the second line reads
            // 已选共2个：A、B, and with none it is empty.
            String typeDesc = buildSelectedDescription(selectedStyles, total);
            items.add(new BaseListItem(type.getName(), categoryDesc, typeDesc, type));
        }

        items.add(new CmdListItem(R.string.clear, mActivity.getString(R.string.clear)));
        
        // 4.显示已经选取的风格
        String desc = buildTotalSelectedText();
        items.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm), desc));
    }

    /**
     * Keeps the order of the type's style list, not the order of selection, and returns null
     * rather than an empty list when nothing is selected, so callers must check.
     */
    private List<String> findCategoryStyles(List<Style> items) {
        if(Fusion.isEmpty(currentSelected)) return null;
        return items.stream()
                .map(Style::getName)
                .filter(currentSelected::contains)
                .collect(Collectors.toList());
    }

    private String buildSelectedDescription(List<String> selected, int total) {
        if(total == 0) return "";

        StringBuilder desc = new StringBuilder("已选");
        desc.append("共").append(total).append("个：");
        for (int i = 0; i < selected.size(); i++) {
            if(i > 0) desc.append("、");
            desc.append(selected.get(i));
        }
        return desc.toString();
    }

    /**
     * Lists every selected name, custom tags included, in selection order for the confirm row.
     */
    private String buildTotalSelectedText() {
        if (Fusion.isEmpty(currentSelected)) {
            return "未选择";
        }
        StringBuilder desc = new StringBuilder("已选");
        desc.append("共").append(currentSelected.size()).append("个：");
        for (int i = 0; i < currentSelected.size(); i++) {
            if (i > 0) desc.append("、");
            desc.append(currentSelected.get(i));
        }
        return desc.toString();
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        BaseListItem baseListItem = (BaseListItem) item;
        Object entity = baseListItem.getEntity();
        // The explanation row was built with a null entity, so clicking it does nothing.
        if(entity == null) return;
        
        if (entity instanceof StyleType) {
            StyleType type = (StyleType) entity;
            List<String> categorySelectedStyles = findCategoryStyles(Style.getStylesByType(type));
            // The detail page gets an empty list rather than null for a type with nothing chosen.
            if (categorySelectedStyles == null) categorySelectedStyles = new ArrayList<>();
            
            // Previous selection of this category, replaced when the detail page returns
            final List<String> finalCategorySelectedStyles = categorySelectedStyles;
            
            mActivity.enter(new StyleDetailSelectFragment(mActivity, new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object object) {
                    if (object instanceof List) {
                        // Remove old category styles and add new selected ones
                        currentSelected.removeIf(finalCategorySelectedStyles::contains);
                        List<String> newSelected = (List<String>) object;
                        if (!Fusion.isEmpty(newSelected)) {
                            currentSelected.addAll(newSelected);
                        }
                        mActivity.back();
                    }
                }
            }, type, categorySelectedStyles));
        }
    }

    /**
     * 从用户输入解析风格标签：支持逗号分隔（英文逗号、中文逗号「，」），去首尾空格、去空项与重复项。
     */
    private static List<String> parseStyleTagsFromInput(String raw) {
        if (raw == null) return new ArrayList<>();
        List<String> result = new ArrayList<>();
        // Example: "rock， jazz,rock,," splits into rock, jazz and rock, since trailing empty parts
        // are not kept, and yields [rock, jazz].
        for (String part : raw.split("[,，]")) {
            if (part == null) continue;
            // The character with code 12288 is turned into a plain space first, because trim only
            // strips characters at or below the ASCII space.
            String trimmed = part.replace((char) 12288, ' ').trim();
            if (trimmed.isEmpty()) continue;
            if (!result.contains(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }

    // 打开自定义风格输入（可多行，多个风格用英文逗号或中文逗号分隔后加入已选）
    private void openCustomStyleInput() {
        InputDialog.openInput(this,
                mActivity.getString(R.string.ai_music_custom_style),
                "",
                // 1 = TYPE_CLASS_TEXT, 131072 = TYPE_TEXT_FLAG_MULTI_LINE, combined = 131073
                (0x00020000 | 0x00000001),
                new com.elvator.support.app.Validator() {
                    @Override
                    public String isValid(String str) {
                        if (Fusion.isEmpty(str)) {
                            return "请输入至少一个风格";
                        }

                        // Input made only of whitespace counts as empty.
                        String trimmed = str.replaceAll("\\s+", "");
                        if (trimmed.isEmpty()) {
                            return "请输入至少一个风格";
                        }
                        // The length limit applies to the raw text, spaces and separators
                        // included.
                        if (str.length() > 500) {
                            return "内容不能超过500个字符";
                        }
                        List<String> newOnes = parseStyleTagsFromInput(str);
                        if (newOnes.isEmpty()) {
                            return "请输入至少一个有效风格";
                        }
                        // Only tags not already chosen count toward the limit. Example: eight
                        // chosen and input "a, b, c" with a already chosen gives 8 + 2 = 10, which
                        // passes, while one more new tag would fail.
                        int unique = 0;
                        for (String s : newOnes) {
                            if (!currentSelected.contains(s)) unique++;
                        }
                        if (currentSelected.size() + unique > 10) {
                            return "风格最多只能选择10个";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return mActivity.getString(R.string.ai_music_custom_style_input_hint);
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
                    // The accepted text is parsed again, and tags already selected are skipped so
                    // each name appears once.
                    List<String> toAdd = parseStyleTagsFromInput(result);
                    for (String tag : toAdd) {
                        if (!currentSelected.contains(tag)) {
                            currentSelected.add(tag);
                        }
                    }
                    refreshListView();
                    Fusion.syncTTS("已添加自定义风格");
                });
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.ai_music_custom_style) {
            openCustomStyleInput();
        } else if (cmdItem.cmdStrId == R.string.ai_music_ai_generate_style) {
           // 打开AI生成风格提示词输入页
            mActivity.enter(new AIGenerateStylePromptFragment(mActivity, true, result -> {
                if (Fusion.isEmpty(result)) {
                    Fusion.syncTTS("风格内容为空");
                    return;
                }
                // The result is split only on a comma followed by one space, and the previous
                // selection is replaced, not merged.
                String newDescription = result.trim();
                currentSelected.clear();
                currentSelected.addAll(Arrays.asList(newDescription.split(", ")));

                Fusion.syncTTS("已选择风格");
                // This path reports straight to the callback and goes back, without passing
                // through onRightFling.
                if (callback != null) {
                    List<String> bigStyles = calculateBigStyles(currentSelected);
                    callback.onStylesSelected(bigStyles, currentSelected);
                }
                mActivity.back();
            }));
        } else if(cmdItem.cmdStrId == R.string.confirm) {
            // Confirm shares the right-fling path, so both apply the same limit and callback.
            onRightFling();
        } else if(cmdItem.cmdStrId == R.string.clear) {
            currentSelected.clear();
            refreshListView();
            Fusion.syncForceTTS("已清空选择的风格");
        }
    }

    @Override
    public void onRightFling() {
        // Ten names pass; eleven or more are refused with a spoken message, and the page stays
        // open because back is not called.
        if (currentSelected.size() > 10) {
            Fusion.syncForceTTS("风格最多只能选择10个");
            return;
        }

        if (callback != null) {
            List<String> bigStyles = calculateBigStyles(currentSelected);
            // The callback receives this fragment's list itself, not a copy.
            callback.onStylesSelected(bigStyles, currentSelected);
        }
        mActivity.back();
    }

    /**
     * Names for which Style.fromName gives null are dropped, and distinct keeps type names in
     * first-seen order. Example: [A1, B1, A2] with A1 and A2 of type A and B1 of type B gives [A,
     * B].
     */
    private List<String> calculateBigStyles(List<String> smallStyles) {
        if (Fusion.isEmpty(smallStyles)) {
            return new ArrayList<>();
        }

        return smallStyles.stream()
                .map(Style::fromName)
                .filter(Objects::nonNull)
                .map(style -> style.getStyleType().getName())
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public String getPromptText() {
        // The spoken page prompt also states the ten-style limit.
        return "风格类型选择，" + "最多可选择10个风格";
    }
}

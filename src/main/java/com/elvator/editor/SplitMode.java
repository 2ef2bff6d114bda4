/*
 * Describes one splitting scheme as a list item: a fixed name, plus a separator string and enabled
 * flag that settings can change. getReg turns the separator characters into a regex character
 * class that SplitManager uses to end segments. getItem, getDescription and getSpeakString give
 * the text shown and spoken for the scheme in lists.
 */
package com.elvator.editor;

import com.elvator.common.ListItem;

/**
 * 拆分方案：名称、拆分符号以及是否启用。
 */
public class SplitMode extends ListItem {
    private final String name;
    private String seperator;
    private boolean valid;

    public SplitMode(String name, String seperator, boolean valid) {
        this.name = name;
        this.seperator = seperator;
        this.valid = valid;
    }

    public String getName() {
        return name;
    }

    /**
     * 匹配任一拆分符号的正则；每个符号结束一段。非字母数字的符号一律转义。
     */
    public String getReg() {
        // Each character becomes one member of the class, so a separator can only be a single
        // character. For example, "，。\n" gives "[\，\。\" plus a newline and "]", while letters and
        // digits are added without escaping.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < seperator.length(); i++) {
            char c = seperator.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append(']').toString();
    }

    public String getSeperator() {
        return seperator;
    }

    public void setSeperator(String seperator) {
        this.seperator = seperator;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    protected String getItem() {
        return name + "拆分";
    }

    @Override
    protected String getDescription() {
        return valid ? "已启用" : "已停用";
    }

    /**
     * 朗读时以“航”代“行”，使多音字读作行列的行。
     */
    @Override
    protected String getSpeakString() {
        // For example, the line scheme is spoken as "按航拆分,已启用".
        return getItem().replace("行", "航") + "," + getDescription();
    }
}

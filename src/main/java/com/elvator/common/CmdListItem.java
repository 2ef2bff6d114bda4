/*
 * Holds one command entry for the shared list: an id, display text, up to two descriptions and a
 * detail intro. It feeds these to ListItem's title, description and speech hooks. The speech text
 * joins the non-empty parts with commas, and a non-null touch action replaces speaking when the
 * item is selected.
 */
package com.elvator.common;

import android.content.Context;

/**
 * 命令列表项：cmdStrId标识命令（多为字符串资源id），cmdStr为显示文字，cmdDes/cmdDes2为描述，
 * detailIntro为详细说明（操作提示级别为2时读出）。
 */
public class CmdListItem extends ListItem {
    /**
     * The callback receives the selected item itself, so one implementation can tell several items
     * apart by their cmdStrId.
     */
    public interface TouchActionInterface {
        void doSomething(CmdListItem item);
    }

    public int cmdStrId;
    public String cmdStr;
    public String cmdDes;
    public String cmdDes2;
    public String detailIntro;
    /**
     * 不为null时，选中此项不再朗读，而是执行该动作。
     */
    public TouchActionInterface iTouchAction;

    public CmdListItem() {
    }

    public CmdListItem(int cmdStrId, String cmdStr) {
        this.cmdStrId = cmdStrId;
        this.cmdStr = cmdStr;
    }

    public CmdListItem(int cmdStrId, String cmdStr, String cmdDes) {
        this(cmdStrId, cmdStr);
        this.cmdDes = cmdDes;
    }

    public CmdListItem(int cmdStrId, String cmdStr, String cmdDes, String detailIntro) {
        this(cmdStrId, cmdStr, cmdDes);
        this.detailIntro = detailIntro;
    }

    @Override
    protected String getItem() {
        return cmdStr;
    }

    @Override
    protected String getDescription() {
        return cmdDes;
    }

    @Override
    public Object getCommonDescription2() {
        return cmdDes2;
    }

    /**
     * 朗读项目文字，再依次加上非空的描述和描述2。
     */
    @Override
    protected String getSpeakString() {
        // Example: cmdStr "Open", cmdDes "" and cmdDes2 "now" give "Open,now", because the empty
        // description is skipped. A null cmdStr starts the text as empty rather than as "null".
        StringBuilder sb = new StringBuilder(cmdStr == null ? "" : cmdStr);
        if (cmdDes != null && cmdDes.length() > 0) {
            sb.append(",").append(cmdDes);
        }
        if (cmdDes2 != null && cmdDes2.length() > 0) {
            sb.append(",").append(cmdDes2);
        }
        return sb.toString();
    }

    @Override
    public String getDetailedIntro() {
        return detailIntro;
    }

    @Override
    public String getDfCommonSpeakString(Context context) {
        return super.getDfCommonSpeakString(context);
    }
}

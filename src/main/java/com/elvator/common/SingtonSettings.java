/*
 * Process-wide settings holder: a three-state normal-user flag kept only in memory, plus cursor
 * gesture choices read from SessionManager preferences and compared with TouchActionObserver
 * gesture constants.
 */
package com.elvator.common;

import android.content.Context;
import android.widget.Toast;

import com.elvator.common.gesture.TouchActionObserver;

/**
 * 进程内的全局设置：是否为普通用户模式（未安装读屏时），以及光标移动手势。
 */
public class SingtonSettings {
    private static final SingtonSettings sInstance = new SingtonSettings();

    /**
     * Null means not yet set; hasSetValue tells this apart from an explicit true.
     */
    private static Boolean sForNormalUser = null;

    public static SingtonSettings getInstance() {
        return sInstance;
    }

    /**
     * 尚未设置时按普通用户模式处理。
     */
    public static boolean isForNormalUser() {
        return sForNormalUser == null || sForNormalUser;
    }

    public static boolean hasSetValue() {
        return sForNormalUser != null;
    }

    public void setForNormalUser(boolean forNormalUser) {
        sForNormalUser = forNormalUser;
    }

    public static void toastShow(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 光标移动模式，0为关闭。
     */
    public int getCursorMovementMode() {
        return SessionManager.getInstance().GInt("CursorMovementMode", 0);
    }

    public boolean isBackGesture(int gesture) {
        // Each gesture check rereads its preference, so a changed setting takes effect on the next
        // gesture. The default here is a fling to the left.
        return gesture == SessionManager.getInstance().GInt("CursorBackGesture", TouchActionObserver.TA_GES_FLING_LEFT);
    }

    public boolean isCursorBackwardGesture(int gesture) {
        return gesture == SessionManager.getInstance().GInt("CursorBackwardGesture", TouchActionObserver.TA_GES_FLING_UP);
    }

    public boolean isCursorForwardGesture(int gesture) {
        return gesture == SessionManager.getInstance().GInt("CursorForwardGesture", TouchActionObserver.TA_GES_FLING_DOWN);
    }
}

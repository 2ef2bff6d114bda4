/*
 * Decides whether a feature app can be used. If the toolbox package is installed it is accepted
 * outright; otherwise the standalone package's version code from Util2 must be at least verCode.
 * On failure, and only when showtips is true, a prompt is spoken through SessionManager.
 * checkPackageVersion answers yes or no, while getPackageName returns which package to launch.
 */
package com.elvator.common;

import android.content.Context;

public class ToolBoxUtil {
    public static final String PKG_ACCOUNTINT = "com.elvator.accounting";
    public static final String PKG_CALCULATOR = "com.elvator.calculator";
    public static final String PKG_FILEMANAGER = "com.elvator.filemanager";
    public static final String PKG_NOTEPAD = "com.elvator.notepad";
    public static final String PKG_RECORDER = "com.elvator.recorder";
    public static final String PKG_REMOTECONTROLLER = "com.elvator.remotecontroller";
    public static final String PKG_TOOLBOX = "com.elvator.toolbox";

    public static boolean isToolBoxInstall(Context context) {
        return Util.isAppInstalled(context, PKG_TOOLBOX);
    }

    public static boolean isRemoteControllerInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_REMOTECONTROLLER, verCode, showtips);
    }

    public static boolean isFileManagerInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_FILEMANAGER, verCode, showtips);
    }

    public static boolean isCalculatorInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_CALCULATOR, verCode, showtips);
    }

    public static boolean isAccountingInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_ACCOUNTINT, verCode, showtips);
    }

    public static boolean isNotepadInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_NOTEPAD, verCode, showtips);
    }

    public static boolean isRecorderInstall(Context context, int verCode, boolean showtips) {
        return checkPackageVersion(context, PKG_RECORDER, verCode, showtips);
    }

    /**
     * Returns PKG_TOOLBOX whenever the toolbox is installed, even if pkgName would also qualify.
     * Otherwise it returns pkgName when its version is high enough, else null. For example, with
     * the toolbox absent, verCode 5 and a reported version of 3, the result is null and the prompt
     * is spoken if showtips is true.
     */
    public static String getPackageName(Context context, String pkgName, int verCode, boolean showtips) {
        String pname = null;
        boolean installed = isToolBoxInstall(context);
        if (installed) {
            pname = PKG_TOOLBOX;
        }
        else {
            if (Util2.getAppVersionCode(context, pkgName) >= verCode) {
                pname = pkgName;
            }
            else {
                if (showtips) {
                    SessionManager.getInstance().speakNowToEnd("请安装新版点明工具箱后再试");
                }
            }
        }
        return pname;
    }

    /**
     * The toolbox check comes first, so the standalone version is read only when the toolbox is
     * missing.
     */
    public static boolean checkPackageVersion(Context context, String pkgName, int verCode, boolean showtips) {
        boolean installed = isToolBoxInstall(context);
        if (!installed) {
            if (Util2.getAppVersionCode(context, pkgName) >= verCode) {
                installed = true;
            }
            else {
                if (showtips) {
                    SessionManager.getInstance().speakNowToEnd("请安装新版点明工具箱后再试");
                }
            }
        }
        return installed;
    }
}

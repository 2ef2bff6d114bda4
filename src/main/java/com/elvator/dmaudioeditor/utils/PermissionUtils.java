/*
 * Two entry points for storage and device permissions. One fires a fixed AndPermission request
 * with no result handling. The other opens the system all-files-access page on newer Android. A
 * success/failure listener interface taking a Context is also declared.
 */
package com.elvator.dmaudioeditor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.yanzhenjie.permission.AndPermission;

public class PermissionUtils {

    public static void getBuildVersion(Activity context) {
        // Only apps targeting API 23 or later use runtime permissions, so below that the request
        // is skipped.
        if (context.getApplicationInfo().targetSdkVersion >= 23) {
            AndPermission.with(context)
                    .runtime()
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.REQUEST_INSTALL_PACKAGES)
                    .start();
        }
    }

    /**
     * The settings page result comes back through the Activity's onActivityResult under the code
     * passed here. Nothing is launched below API 30 or when all-files access is already held.
     */
    public static void requestManagerPermission(Activity context, int REQUEST_MANAGER_PERMISSION) {
        // Android 11 及以上：未获得所有文件访问权限时，跳转到系统设置页申请
        if ((Build.VERSION.SDK_INT >= 30)) {
            //判断是否声明并授予了 android.Manifest.permission.MANAGE_EXTERNAL_STORAGE 权限
            if (!Environment.isExternalStorageManager()) {
                //未授予Manage Extern_Storage权限，申请该权限
                Intent mIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The package URI points the settings screen at this app's own entry.
                Uri mUri = Uri.parse("package:" + context.getPackageName());
                mIntent.setData(mUri);
                context.startActivityForResult(mIntent, REQUEST_MANAGER_PERMISSION);
            }

        }
    }

    /**
     * 权限检查结果回调
     */
    public interface PermissionListener {
        void onSuccess(Context context);

        void onFailed(Context context);
    }

}

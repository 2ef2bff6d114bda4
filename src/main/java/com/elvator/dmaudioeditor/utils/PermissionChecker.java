/*
 * Wraps Android runtime-permission queries and an AndPermission request flow for an Activity. The
 * static filters all build on authorized, and the two split filters also use
 * shouldShowRequestPermissionRationale; each returns a new array in input order. checkPermission
 * filters with unauthorized first. It then drives the request through a rationale dialog, a grant
 * callback and a denial path that can open the app's settings screen and start over on return. The
 * Boolean callback is the single result channel.
 */
package com.elvator.dmaudioeditor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * 权限检查类
 *
 */
public class PermissionChecker {

    /**
     * 判断是否授权
     *
     * @param activity   Activity
     * @param permission 权限
     * @return 是否授权
     */
    public static boolean authorized(@NonNull final Activity activity, @NonNull final String permission) {
        // Compares with PERMISSION_GRANTED rather than testing for DENIED, so any result other
        // than granted counts as not authorized.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * 是否需要显示权限申请说明
     *
     * @param activity   Activity
     * @param permission 权限
     * @return boolean
     */
    public static boolean needShowRequestRationale(@NonNull final Activity activity, @NonNull final String permission) {
        // On the platform this is true once the user has denied the permission without choosing
        // not to be asked again. It is false before the first request and after a permanent
        // denial.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * 获取未授权的权限
     *
     * @param activity    Activity
     * @param permissions 权限组
     * @return 未授权的权限组
     */
    public static String[] unauthorized(@NonNull final Activity activity, @NonNull final String... permissions) {
        // Keeps input order and duplicates; an empty input yields an empty array, never null.
        List<String> unAuthorizedList = new ArrayList<>();

        for (final String permission : permissions) {
            if (!authorized(activity, permission)) {
                unAuthorizedList.add(permission);
            }
        }

        return unAuthorizedList.toArray(new String[0]);
    }

    /**
     * 获取需要主动跳转去设置的权限
     *
     * @param activity    Activity
     * @param permissions 权限组
     * @return 需要主动跳转去设置的权限组
     */
    public static String[] needSettingPermission(@NonNull final Activity activity, @NonNull final String... permissions) {
        List<String> deniedList = new ArrayList<>();

        for (final String permission : permissions) {
            // Selects only permissions that are denied and for which the system would show a
            // rationale, meaning they were refused before but can still be requested.
            if (!authorized(activity, permission) && needShowRequestRationale(activity, permission)) {
                deniedList.add(permission);
            }
        }

        return deniedList.toArray(new String[0]);
    }

    /**
     * 需要重新请求授权的权限
     *
     * @param activity    Activity
     * @param permissions 权限组
     * @return 需要重新请求拒绝的权限
     */
    public static String[] needRequestPermission(@NonNull final Activity activity, @NonNull final String... permissions) {
        List<String> unKnowList = new ArrayList<>();

        for (final String permission : permissions) {
            // These are the denied permissions with no rationale, which covers both
            // never-requested and permanently denied ones, since the platform reports false for
            // both.
            if (!authorized(activity, permission) && !needShowRequestRationale(activity, permission)) {
                unKnowList.add(permission);
            }
        }

        return unKnowList.toArray(new String[0]);
    }

    /**
     * Joins Chinese labels for the five listed permissions with a full-width comma and skips
     * others. For {RECORD_AUDIO, CAMERA, VIBRATE}, the first adds 录音权限. CAMERA appends a comma,
     * then hits default, which cuts back to start. VIBRATE appends a comma and its label, giving
     * 录音权限，使用震动权限. Empty input gives an empty string, and so does input with only unlisted
     * permissions.
     */
    public static String permissionDisplay(@NonNull final String... permissions) {
        StringBuilder sb = new StringBuilder();

        for (final String permission : permissions) {
            // Remembered so the default branch can remove the separator it just added.
            int start = sb.length();
            if (start > 0) {
                sb.append("，");
            }
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO:
                    sb.append("录音权限");
                    break;
                case Manifest.permission.VIBRATE:
                    sb.append("使用震动权限");
                    break;
                case Manifest.permission.WAKE_LOCK:
                    sb.append("保持常量权限");
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    sb.append("写入存储权限");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    sb.append("读取存储权限");
                    break;
                default:
                    sb.setLength(start);
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * 检查权限
     *
     * @param mActivity      Activity
     * @param callback       回调
     * @param permissions    权限组
     * @param rationale      申请前的说明提示
     * @param neverAskAgain  被永久拒绝后跳转设置的提示
     */
    public static void checkPermission(Activity mActivity, Action1<Boolean> callback, String[] permissions, String rationale, String neverAskAgain) {
        // Only the emptiness of this result is used; the request below asks for the whole
        // permissions array, already-granted entries included.
        String[] needPermissions = PermissionChecker.unauthorized(mActivity, permissions);
        if (needPermissions.length > 0) {  //权限没通过，才申请
            AndPermission
                    .with(mActivity)
                    .runtime()
                    .permission(permissions)
                    .rationale((context, data, executor) -> {
                        // Shows the rationale text before the system prompt; confirming resumes
                        // the paused request via executor.execute.
                        ConfirmDialog.open(mActivity, rationale, s -> {
                            if (s) {
                                executor.execute();
                            } else {  //取消重试
                                // Declining cancels the request, speaks a notice and reports false
                                // through the callback.
                                executor.cancel();
                                Fusion.syncForceTTS("权限未开启！");
                                callback.call(false);
                            }
                        });
                    })
                    .onGranted(data -> {
                        callback.call(true);
                    })
                    .onDenied((List<String> data) -> {
                        // When some permission is permanently denied the user is offered the
                        // settings page. On any other denial the callback reports false.
                        if (AndPermission.hasAlwaysDeniedPermission(mActivity, permissions)) {
                            // The neverAskAgain text asks whether to open the settings screen;
                            // declining speaks a notice and reports false.
                            ConfirmDialog.open(mActivity, neverAskAgain, s -> {
                                if (s) {
                                    AndPermission.with(mActivity)
                                            .runtime()
                                            .setting()
                                            .onComeback(() -> {
                                                // On return from settings the whole check runs again
                                                // with the same arguments, so the result comes from
                                                // this fresh run, possibly after another round of
                                                // dialogs.
                                                checkPermission(mActivity, callback, permissions, rationale, neverAskAgain);
                                            })
                                            .start();
                                } else {
                                    Fusion.syncForceTTS("权限未开启！");
                                    callback.call(false);
                                }
                            });
                        } else {
                            callback.call(false);
                        }
                    })
                    .start();
        } else {
            // Reached whenever unauthorized returns an empty array.
            callback.call(true);
        }
    }
}

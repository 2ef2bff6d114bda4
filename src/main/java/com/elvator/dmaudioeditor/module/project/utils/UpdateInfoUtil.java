/*
 * Checks a server for a newer app version, asks the user whether to update, then downloads the APK
 * through DownloadManager and starts its install. updateVersion runs the request; on success
 * checkUpdate decides whether to prompt, and showUpdateVersionDialog either installs an APK
 * already in the app's external Downloads folder or starts showDownloadTask. The inner observer
 * reads progress into the shared loadingDialog and progressPercent fields and, once the download
 * succeeds, calls checkApkFileAndInstall. That call sets needUpdateApk, which checkForceUpdate
 * then needs. The instance keeps this state, so the same object must be used from the prompt
 * through to the install.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.SingtonSettings;
import com.elvator.common.Util;
import com.elvator.dmaudioeditor.bean.entity.DMAppUpdateInfo;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;

import rx.functions.Action1;

public class UpdateInfoUtil {
    /**
     * Preference key that holds the last version code the user chose to skip.
     */
    private static final String UPDATE_VERSION_KEY = "update_version_key";
    private LoadingDialog loadingDialog;
    /**
     * Root URI for this app's DownloadManager rows, watched for download progress.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Set by checkApkFileAndInstall once the APK is found; checkForceUpdate does nothing while it
     * is null.
     */
    private File needUpdateApk = null;
    /**
     * Last percentage spoken aloud; announcements only happen after progress moves more than 15
     * past it.
     */
    private int progressPercent = 0;
    /**
     * Id returned by enqueue; the observer filters its query by this id.
     */
    private long lastDownloadId = 0;

    /**
     * @param callback 收到true代表已进入更新流程
     */
    public void updateVersion(final CommonListActivity activity, Action1<Boolean> callback, final boolean needShow) {
        // The subscriber shows a "checking" progress text while the request runs, and each outcome
        // below reports through callback.
        HttpMethods.getInstance().checkupdate(new BaseSubscriber<DataResponse<DMAppUpdateInfo>>(activity, "正在检查更新...") {
            @Override
            protected void onContentNull() {
                // A response with no content means there is nothing to update; the spoken message
                // only plays on a user-requested check.
                callback.call(false);
                if (needShow) {
                    Fusion.syncForceTTS("当前已经是最新版本了");
                }
            }

            @Override
            protected void onFailure(DataResponse<DMAppUpdateInfo> updateInfoDataResponse) {
                callback.call(false);
            }

            @Override
            public void onError(Throwable e) {
                // Unlike the other outcomes, this path does not call callback; it dismisses the
                // progress and offers the settings screen, or finishes the activity if the user
                // declines.
                dismissDialog();
                // 网络异常
                ConfirmDialog.open(activity, "网络异常，是否检查网络配置？", (r) -> {
                    if (r) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 10085);
                    } else {
                        activity.finish();
                    }
                });
            }
            @Override
            protected void onSuccessful(DataResponse<DMAppUpdateInfo> updateInfoDataResponse) {
                int appVersion = ToolUtil.getVersionCode(activity);
                DMAppUpdateInfo updateInfo = updateInfoDataResponse.getObject();
                boolean update = true;
                // A null updateInfo falls through to checkUpdate, which returns false for null, so
                // callback still receives false.
                if (updateInfo != null && updateInfo.getVc() <= appVersion) {
                    //无需更新
                    update = false;
                    if (needShow) {
                        Fusion.syncForceTTS("当前已经是最新版本了");
                    }
                } else {
                    update = checkUpdate(updateInfo, activity, needShow);
                }
                callback.call(update);
            }
        });
    }

    /**
     * 检查是否需要更新
     * @param updateInfo 版本更新信息
     * @param baseActivity Activity
     * @param isShow 是否显示
     */
    private boolean checkUpdate(DMAppUpdateInfo updateInfo, Activity baseActivity, boolean isShow) {
        boolean result = false;
        int appVersion = ToolUtil.getVersionCode(baseActivity);
        if (updateInfo != null && appVersion < updateInfo.getVc()) {
            // 服务器端版本更新
            int version = (int) AppConfig.getInstance().getValue(PreferencesKeys.intKey(UPDATE_VERSION_KEY), 0);
            // A manual check (isShow) always prompts; an automatic check only prompts when the
            // server version is newer than the skipped one, e.g. skipped 12 and server 12 gives no
            // dialog, while server 13 does.
            if (isShow || version < updateInfo.getVc()) {
                showUpdateVersionDialog(updateInfo, baseActivity);
                result = true;
            }

        }
        return result;
    }

    /**
     * 界面UI逻辑
     *
     * @param baseActivity Activity
     * @param title        title
     * @param cancelstr    取消按钮文字
     * @param okstr        确认按钮文字
     */
    private void openConfirmDialog(final Activity baseActivity, final String title,
                                   final String cancelstr, final String okstr, FullScreenDialog.onResultListener listener) {
        // The overrides build the text spoken and shown for the dialog: the title followed by the
        // OK and cancel labels. For users who are not "normal" users, swipe-direction hints are
        // prefixed to the two labels.
        final ConfirmDialog confirmDialog = new ConfirmDialog(baseActivity, title) {
            @Override
            public String optPromptText() {
                if (SingtonSettings.isForNormalUser())
                    return title + optOkText() + "," + optCancelText();
                else
                    return title + optOkText() + "," + optCancelText();
            }

            @Override
            public String optEnteringText() {
                if (SingtonSettings.isForNormalUser())
                    return title + optOkText() + "," + optCancelText();
                else
                    return title + optOkText() + "," + optCancelText();
            }

            @Override
            public String optCancelText() {
                if (SingtonSettings.isForNormalUser())
                    return cancelstr;
                else
                    return "左滑" + cancelstr;
            }

            @Override
            public String optOkText() {
                if (SingtonSettings.isForNormalUser())
                    return okstr;
                else
                    return "右滑" + okstr;
            }

            // Only the plain OK label is used here, without the swipe prefix.
            @Override
            protected String onOkText() {
                return okstr;
            }

        };
        confirmDialog.setOnResultListener(listener);
        confirmDialog.show();
    }

    /**
     * 弹出新版本提示对话框
     *
     * @param baseActivity Activity
     */
    public void showUpdateVersionDialog(final DMAppUpdateInfo updateInfo, final Activity baseActivity) {
        // A forced update turns the cancel button into quitting the app instead of skipping the
        // version.
        boolean forceUpdate = updateInfo.isForced();

        //弹出确认对话框
        String title = "有新版本啦!\n" + updateInfo.getNote();
        openConfirmDialog(baseActivity, title, forceUpdate ? "退出应用" : "取消并忽略本次更新",
                "开始更新", result -> {
                    if (result) {
                        // The same name serves as the saved file name (plus ".apk") and the name
                        // looked up before installing; e.g. version code 25 gives "音频编辑器_V1.25".
                        String fileName = "音频编辑器_" + "V1." + updateInfo.getVc();
                        // An APK already downloaded for this version is installed directly, with
                        // no new download.
                        if (checkApkFileAndInstall(baseActivity, fileName)) {
                            return;
                        }
                        showDownloadProgressDialog(baseActivity,"正在下载安装包，请稍候");
                        Fusion.syncForceTTS("开始下载...");
                        showDownloadTask(updateInfo.getUrl(), fileName, updateInfo.getNote(), updateInfo.isForced(), baseActivity);
                    } else {
                        if (updateInfo.isForced()) {
                            baseActivity.finish();
                        } else {
                            // Records this version as skipped, so automatic checks stay silent
                            // until a higher version code appears.
                            AppConfig.getInstance().setValue(PreferencesKeys.intKey(UPDATE_VERSION_KEY), updateInfo.getVc());
                        }

                    }
                });
    }

    public void showDownloadProgressDialog(Activity activity, String message) {
        // Replaces any earlier dialog in the shared field; the download observer updates and
        // cancels whatever instance is stored here.
        loadingDialog = new LoadingDialog(activity, true);
        loadingDialog.setProgressDefaultText(message);
        loadingDialog.show();
    }

    /**
     * title is used both as the APK file name and as the notification title. It is also passed to
     * the observer so that the finished file can be found under the same name.
     */
    public void showDownloadTask(String url, String title, String description, boolean isForce, Activity activity) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 下载到应用外部存储的下载目录
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, title + ".apk");
        // 设置下载中通知栏提示的标题
        request.setTitle(title);
        request.setDescription(description);
        String type = "application/vnd.android.package-archive";
        request.setMimeType(type);
        // Both Wi-Fi and mobile data are allowed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE); //可指定移动网络下载

        // 表示允许MediaScanner扫描到这个文件，默认不允许
        request.allowScanningByMediaScanner();
        // 表示下载进行中和下载完成的通知栏是否显示。默认只显示下载中通知。
        request.setVisibleInDownloadsUi(true);
        //将下载请求放入队列, 返回下载编号
        this.lastDownloadId = downloadManager.enqueue(request);
        // 注册内容观察者，实时显示进度
        DownloadChangeObserver downloadChangeObserver = new DownloadChangeObserver(activity, title, null, isForce);
        // Watches every download of this app (descendants included) and filters by lastDownloadId.
        // A later download overwrites that id, so any observer still registered follows the newest
        // one. The observer unregisters itself once its download succeeds or fails.
        activity.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadChangeObserver);
    }

    /**
     * Needs needUpdateApk set first, which only checkApkFileAndInstall does.
     */
    public void checkForceUpdate(Activity activity) {
        if (this.needUpdateApk == null) {
            return;
        }

        // Installing requires the "install unknown apps" permission; without it the user is sent
        // to that settings page, and declining finishes the activity.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            openConfirmDialog(activity, "请允许安装未知来源应用。", "取消", "去设置", result -> {
                if (result) {
                    Uri selfPackageUri = Uri.parse("package:" + activity.getPackageName());
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri), 10086);
                } else {
                    activity.finish();
                }
            });
        } else {
            Util.startInstall(activity, this.needUpdateApk);
        }

    }


    /**
     * Looks for "<Downloads dir>/<fileName>.apk" under the app's external files folder. When
     * found, it records the file and starts the install flow, returning true. Otherwise it returns
     * false, including when external storage is unavailable.
     */
    public boolean checkApkFileAndInstall(Activity context, String fileName) {
        File targetFile;
        targetFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (targetFile != null && targetFile.exists()) {
            String path = targetFile.getAbsolutePath() + "/" + fileName + ".apk";
            File apkFile = new File(path);
            if (apkFile.exists()) {
                this.needUpdateApk = apkFile;
                checkForceUpdate(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to each change under CONTENT_URI by reading the current row of lastDownloadId,
     * updating progress, and handling the final status.
     */
    private class DownloadChangeObserver extends ContentObserver {
        private final boolean isForce;
        private final String title;
        private final Activity activity;

        public DownloadChangeObserver(Activity activity, String title, Handler handler, boolean isForce) {
            // With a null handler, onChange is delivered off the main thread, which is why UI work
            // below goes through runOnUiThread.
            super(handler);
            this.activity = activity;
            this.isForce = isForce;
            this.title = title;
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(lastDownloadId);
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = 0;
                if (columnIndex >= 0) {
                    status = cursor.getInt(columnIndex);
                }
                int totalSize = cursor.getInt(totalSizeIndex);
                int downloadedSize = cursor.getInt(downloadedSizeIndex);

                //打印下载百分比
                final int p = Math.round((float) downloadedSize / totalSize * 100);
                activity.runOnUiThread(() -> {

                    // Starting from 0, the first announcement comes at 16% or more, and the next
                    // one more than 15 points after that.
                    if(p - progressPercent > 15){
                        ToolUtil.syncForcePrompt("百分之" + p);
                        progressPercent = p;
                    }

                    loadingDialog.setProgress("正在下载安装包，" + p + "%");
                });

                // A non-forced update hides the progress dialog once the file is complete; a
                // forced one keeps it up, blocking the app until installation.
                if(!isForce && p == 100) {
                    loadingDialog.cancel();
                    progressPercent = 0;
                }


                // The observer unregisters on both terminal states; only success triggers the
                // install, looked up by the same title used as the file name.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    activity.getContentResolver().unregisterContentObserver(this);
                    //下载完成，安装apk
                    activity.runOnUiThread(() -> checkApkFileAndInstall(activity, title));
                } else if (status == DownloadManager.STATUS_FAILED) {
                    activity.getContentResolver().unregisterContentObserver(this);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

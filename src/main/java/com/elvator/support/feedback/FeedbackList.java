/*
 * Lets the user file feedback about a given app package. The list shows problem tags from that
 * package's manifest metadata plus a catch-all entry. A click opens a text input, and a confirmed
 * input is uploaded with device details in request headers, the tag becoming the category.
 * getProblemTag also stores the version code, so fillListView must run before a submit for a real
 * version to be sent; until then it is 0.
 */
package com.elvator.support.feedback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util2;
import com.elvator.common2.DeviceUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.net.NetworkRequestDefaultListener;
import com.elvator.support.net.NetworkRequestDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FeedbackList extends CommonListFragment {
    /**
     * Server path passed to Fusion.getServerURL for the feedback upload.
     */
    public static final String RequstSchoolMateUrl = "site/post/getSchoolmates";
    /**
     * Set as a side effect of getProblemTag; stays 0 if the package is not found.
     */
    private int versionCode = 0;
    private final String packageName;
    private final IFeedbackAction action;

    public FeedbackList(CommonListActivity activity, String packageName, IFeedbackAction action) {
        super(activity);
        this.packageName = packageName;
        this.action = action;
    }

    /**
     * Splits the comma-separated "problems" metadata string, so "A,B" gives two tags. Returns null
     * when the package is missing, has no metadata or lacks the key.
     */
    String[] getProblemTag() {
        ApplicationInfo appInfo;
        try {
            appInfo = mActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Read before the metadata check, so the version is kept even when the package
            // declares no tags.
            versionCode = Util2.getAppVersionCode(mActivity, packageName);
            // 未声明问题标签时没有可选问题
            if (appInfo.metaData == null) {
                return null;
            }
            String problems = appInfo.metaData.getString("problems");
            return problems == null ? null : problems.split(",");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // 特定软件常见问题
        String[] problems = getProblemTag();
        // Tags come first if there are any; the catch-all entry after them is added in every case,
        // so the list is never empty.
        if (problems != null && problems.length > 0) {
            for (String tag : problems) {
                list.add(new CmdListItem(0, tag));
            }
        }

        // 其他问题
        list.add(new CmdListItem(0, "其他问题"));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {

        try {
            // A new temp file on each click; appendFeedback fills it in prepare before it is sent
            // as the upload body.
            final File tmpFile = File.createTempFile("feed-", "txt");
            tmpFile.deleteOnExit();

            final InputDialog dialog = new InputDialog(mActivity, "输入反馈的详细信息");
            // The cancel button shows this screen's prompt text.
            dialog.setCancelText(this.getPromptText());
            dialog.setInput("");
            dialog.setValidator(new InputValidator(5, 5000, true));
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        String feedback = dialog.getInput();
                        // The clicked item's tag text is sent as the category.
                        submitFeedback(tmpFile, item.cmdDes, feedback);
                    }
                }
            });
            dialog.show();

        } catch (IOException e) {
            e.printStackTrace();
            // When the temp file cannot be created no dialog opens; the failure is only spoken.
            Fusion.syncTTS("无法创建反馈文件,反馈失败");
        }
    }

    private void submitFeedback(final File feedFile, String category, String feedback) {
        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        String imei = DeviceUtil.getDeviceId(mActivity);
        // Without connection info the wifi header is sent as an empty string.
        String wifiAddr = wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getMacAddress();
        NetworkRequestDialog dialog = new NetworkRequestDialog(mActivity, "提交用户反馈");

        dialog.setHeader("category", category);
        dialog.setHeader("feedback", feedback);
        dialog.setHeader("packageName", packageName);
        dialog.setHeader("versionCode", String.valueOf(versionCode));
        dialog.setHeader("firmware", android.os.Build.DISPLAY);
        dialog.setHeader("model", android.os.Build.MODEL);
        dialog.setHeader("manufacturer", android.os.Build.MANUFACTURER);
        dialog.setHeader("androidCode", String.valueOf(Build.VERSION.SDK_INT));
        dialog.setHeader("wifi", wifiAddr);
        dialog.setHeader("imei", imei);

        dialog.upload(Fusion.getServerURL(RequstSchoolMateUrl), feedFile, new NetworkRequestDefaultListener() {
            @Override
            public int prepare(NetworkRequestDialog dialog) {
                try {
                    // Falls back to DefaultFeedbackAction when no action was supplied; any
                    // exception from either is ignored and -200 is still returned.
                    if (action != null)
                        action.appendFeedback(feedFile);
                    else {
                        new DefaultFeedbackAction().appendFeedback(feedFile);
                    }
                } catch (Exception e) {
                }
                return -200;
            }

            // These overrides only delegate to the default listener.
            @Override
            public boolean handleResponse(String response) {
                return super.handleResponse(response);
            }

            @Override
            public boolean onSuccess() {
                return super.onSuccess();
            }

            @Override
            public boolean onFail() {
                return super.onFail();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "关于点名圈界面";
    }
}

/*
 * Opens a file picker whose behaviour depends on the int "type" extra. For type 2, the activity
 * asks for read-storage permission and then lists the external storage root, filtered by type, in
 * a FileDirsFragment. Every other type goes straight to a FileSelectorFragment. If the permission
 * is denied, the activity finishes.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.bean.FileCommonListItem;
import com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor.FileDirsFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor.FileSelectorFragment;
import com.elvator.dmaudioeditor.utils.PermissionChecker;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import rx.functions.Action0;

public class FileSelectorActivity extends BaseActivity {

	public static void intentActivity(Activity activity, int type) {
		Intent intent = new Intent(activity, FileSelectorActivity.class).putExtra("type", type);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, which takes the FileSelectorFragment path.
		int type = getIntent().getIntExtra("type", -1);
		if (type == 2) {
			checkPermission(() -> enterRootDir(type));
		} else {
			enter(new FileSelectorFragment(this, type));
		}
	}

	private void checkPermission(Action0 callback) {
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// The permission result is handled in one callback: granted runs the callback, denied
		// closes the activity.
		PermissionChecker.checkPermission(this, granted -> {
			if (granted) {
				callback.call();
			} else {
				finish();
			}
		}, permissions, "音频编辑器需要申请读取存储权限，来获取手机音频资源，是否开启？",
				"您已拒绝音频编辑器访问存储卡上的内容，这将无法寻找并添加其他音频文件，如需正常使用该功能，请在应用管理中授予音频编辑器访问存储卡内容的权限，是否立即设置？");
	}

	private void enterRootDir(int type) {
		// An empty type string gives the top-level external storage directory.
		String path = Environment.getExternalStoragePublicDirectory("").getAbsolutePath();
		File root = new File(path);
		if (!root.exists()) {
			// The activity stays open with no fragment entered.
			Fusion.syncForceTTS("目录不存在!");
			return;
		}
		File[] files = root.listFiles(FileCommonListItem.getNowFileFilter(type));
		// listFiles returns null when the directory cannot be read, so null and an empty listing
		// get the same message.
		if (files == null || files.length == 0) {
			Fusion.syncForceTTS("目录不存在!");
			return;
		}
		// The array is copied into a new ArrayList for the fragment.
		enter(new FileDirsFragment(this, root, new ArrayList<>(Arrays.asList(files)), type));
	}
}

/*
 * Lets the user pick a file under the directory given by the "dir" extra, using the external
 * storage root when that extra is empty. If a "suffix" extra is given, only files whose names end
 * with it are offered. onCreate builds the filter, lists the root and pushes a FileExploreLevel
 * holding that already filtered, sorted list. Tapping a directory lists it with the same filter
 * and pushes a new level. Tapping a file finishes with RESULT_OK and its path under "file".
 * Failures also finish with RESULT_OK, but put a message under "result", so callers must check
 * which extra is present.
 */
package com.elvator.support.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 在指定目录下选择文件
 * 关键字:dir:选择的目录
 * suffix:需要选择的文件后缀
 * 返回值:关键字:file：为选择的文件
 *
 */
public class FileSelector extends CommonListActivity {

	File root;

	public class FileExploreLevel extends CommonListFragment {

		/**
		 * Both places that create a level first test the list with Fusion.isEmpty, and
		 * getPromptText relies on that when it reads element 0.
		 */
		List<File> files;

		public FileExploreLevel(CommonListActivity activity, List<File> files) {
			super(activity);
			this.files = files;
		}

		@Override
		public void fillListView(List<ListItem> items) {
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// onCmdItemClicked looks files up by item.cmdStrId, so it relies on that being the
				// index i passed here.
				items.add(new CommandListItem(i, file.getName()));
			}
		}

		@Override
		public void onCmdItemClicked(CmdListItem item) {
			File sel = files.get(item.cmdStrId);
			if(sel.isFile()) { // 选择了文件
				Intent data = new Intent();
				data.putExtra("file", sel.getAbsolutePath());
				FileSelector.this.setResult(RESULT_OK, data);
				FileSelector.this.finish();
			} else {
				// A directory is relisted with the same filter, so files without the suffix stay
				// hidden inside it too.
				List<File> list = FileSelector.this.list(sel);
				if(!Fusion.isEmpty(list)) {
					FileSelector.this.enter(new FileExploreLevel(mActivity, list));
				} else {
					// When nothing matches, the spoken message is the only feedback and the
					// current level stays open.
					Fusion.syncForceTTS("目录中没有符合要求的文件");
				}
			}
		}


		@Override
		public String getPromptText() {
			// All entries come from one listFiles call, so the first entry's parent is the
			// directory being shown.
			return "当前目录:" + files.get(0).getParentFile().getName();
		}
	}

	/**
	 * Assigned in onCreate before the first list() call; list() must not run before then.
	 */
	private FilenameFilter filter;
	
	private List<File> list(File dir) {
		File[] found = dir.listFiles(filter);
		// A null from listFiles becomes an empty list, so callers never receive null.
		List<File> list = Arrays.asList(found != null ? found : new File[0]);

		Collections.sort(list, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {

				if (o1.isDirectory() && o2.isFile())
					return -1;
				if (o1.isFile() && o2.isDirectory())
					return 1;
				return o1.getName().compareTo(o2.getName());
			}

		});

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEnterString = "选择文件界面";

		Intent intent = getIntent();
		String dir = intent.getStringExtra("dir");
		final String ext = intent.getStringExtra("suffix");
		// 默认放在扩展存储卡
		if (Fusion.isEmpty(dir)) {
			dir = Environment.getExternalStorageDirectory().getPath();
		}

		Log.d(dir);

		root = new File(dir);
		// A missing, non-directory or unreadable start path ends the activity at once with a
		// "result" message.
		if (!root.exists() || !root.isDirectory() || !root.canRead()) {
			Log.d("无法访问");
			Intent data = new Intent();
			data.putExtra("result", "无法访问" + dir + "没有那个目录, 或者无法读取目录");
			setResult(RESULT_OK, data);
			finish();
			return;
		}

		filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sel = new File(dir.getAbsolutePath() + File.separator + filename);

				if (!sel.isHidden() && sel.canRead()) {
					if (Fusion.isEmpty(ext)) {
						return true;
					} else {
						// Directories are always admitted so the user can descend. The suffix test
						// is a plain case-sensitive endsWith: "txt" matches "a.txt" and "atxt" but
						// not "a.TXT".
						if (sel.isDirectory()) {
							return true;
						} else {
							return filename.endsWith(ext);
						}
					}
				} else {
					return false;
				}
			}
		};

		List<File> list = list(root);

		if (!Fusion.isEmpty(list)) {
			enter(new FileExploreLevel(this, list));
		} else {
			Intent data = new Intent();
			data.putExtra("result", "目录下没有符合要求的文件");
			setResult(RESULT_OK, data);
			finish();
		}
	}
}

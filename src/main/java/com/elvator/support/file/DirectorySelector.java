/*
 * Lets the user pick a writable directory and return its absolute path. It starts with a list of
 * external storage roots that exist and report a nonzero total space. Tapping a root or subfolder
 * opens a new FileExploreLevel through enter(). The first item of every folder level ends the
 * activity with RESULT_OK and the path under "FilePathName". Each level's entries come from list()
 * and the shared filter, which keep only visible, writable subdirectories.
 */
package com.elvator.support.file;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.ListItem;
import com.elvator.common2.DeviceUtil;
import com.elvator.support.Fusion;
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
 * 选择目录，右滑选择当前目录，最后返回一个路径名字 关键字：FilePathName
 */
public class DirectorySelector extends CommonListActivity {

	File root;

	public class SDCardLevel extends CommonListFragment {

		final String[] sdcards;

		public SDCardLevel(CommonListActivity activity, String[] sdcards) {
			super(activity);
			this.sdcards = sdcards;
		}

		@Override
		public void fillListView(List<ListItem> items) {
			// num counts only accepted roots, so the labels stay consecutive: if the second of
			// three paths is missing, the other two become 存储卡1 and 存储卡2.
			int num = 1;
			for (final String p : sdcards) {
				final File f = new File(p);
				// A path that does not exist, or whose total space is reported as 0, gets no
				// entry.
				if (f.exists() && f.getTotalSpace() > 0) {
					items.add(new CommandListItem("存储卡" + num, new CommandListItem.OnClickedEvent() {
						@Override
						public void onClicked(CommandListItem item) {
							DirectorySelector.this.enter(new FileExploreLevel(mActivity, f));
						}
					}));
					num++;
				}
			}
		}

		@Override
		public String getHelpText() {
			return super.getHelpText();
		}

		@Override
		public String getPromptText() {
			return "请选择扩展存储卡";
		}
	}

	public class FileExploreLevel extends CommonListFragment {

		final File dir;

		public FileExploreLevel(CommonListActivity activity, File dir) {
			super(activity);
			this.dir = dir;
		}

		@Override
		public void fillListView(List<ListItem> items) {
			// list() returns null when the directory cannot be listed; then only the "选择此目录" item
			// is shown.
			List<File> list = DirectorySelector.this.list(dir);

			// 第一个是特殊命令项: "选择此目录".
			items.add(new CommandListItem("选择此目录", new CommandListItem.OnClickedEvent() {

				@Override
				public void onClicked(CommandListItem item) {

					// Choosing here finishes the whole selector with this level's directory,
					// however deep the user has gone.
					Intent data = new Intent();
					data.putExtra("FilePathName", dir.getAbsolutePath());
					DirectorySelector.this.setResult(RESULT_OK, data);
					DirectorySelector.this.finish();
				}
			}));
			if (!Fusion.isEmpty(list)) {
				for (int i = 0; i < list.size(); i++) {
					final File file = list.get(i);
					items.add(new CommandListItem(file.getName(), new CommandListItem.OnClickedEvent() {

						@Override
						public void onClicked(CommandListItem item) {

							// Because the filter admits only directories, every entry after the
							// first can be entered as a new level.
							DirectorySelector.this.enter(new FileExploreLevel(mActivity, file));
						}
					}));
				}
			}
		}

		@Override
		public String getPromptText() {
			return "当前目录:" + dir.getName();
		}
	}

	private List<File> list(File dir) {
		// listFiles returns null when dir cannot be listed, and that null is passed on to
		// fillListView.
		if (dir.listFiles(filter) == null) {
			return null;
		}

		// Arrays.asList is fixed-size but writable in place, which is all Collections.sort needs.
		List<File> list = Arrays.asList(dir.listFiles(filter));

		Collections.sort(list, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {

				// Directories sort before files, then names sort by case-sensitive
				// String.compareTo, so "Zeta" precedes "alpha".
				if (o1.isDirectory() && o2.isFile())
					return -1;
				if (o1.isFile() && o2.isDirectory())
					return 1;
				return o1.getName().compareTo(o2.getName());
			}

		});

		return list;
	}

	private final FilenameFilter filter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			File sel = new File(dir.getAbsolutePath() + File.separator + filename);
			// A child is shown only if it is not hidden, is a directory and is writable.
			return !sel.isHidden() && sel.isDirectory() && sel.canWrite();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEnterString = "选择目录界面,右滑选择当前目录";

		String[] roots = DeviceUtil.getAllExternalStorageDirectories(this, false);

		enter(new SDCardLevel(this, roots));
	}
}

/*
 * Lets the user pick a document, either from a history list or by browsing storage volumes and
 * their folders, with each level pushed as a list fragment. onCreate goes straight to the volume
 * list when HistoryManager has no entries. Folders show only visible subfolders other than
 * LOST.DIR and .txt, .pdf, .doc or .docx files, with folders sorted first, then by Chinese
 * collation. Files open through historyManager.openFile; from history the activity then finishes,
 * from the browser only when openFile returns true.
 */
package com.elvator.editor;

import android.os.Bundle;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.common2.DeviceUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends CommonListActivity {
	private HistoryManager historyManager;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		historyManager = new HistoryManager();
		if (historyManager.isEmpty()) {
			openFileSelector();
		} else {
			enterMainFragment();
		}
	}
	
	private void enterMainFragment() {
		enter(new CommonListFragment(this) {
			// Snapshot taken when the fragment is built; row ids are indexes into it.
			private List<String> historys = historyManager.getHistorys();			
			@Override
			public String getPromptText() {
				return "文档选择界面";
			}
	
			@Override
			public void fillListView(List<ListItem> data) {
				// Id -1 marks the open row; history rows use their index, starting at 0.
				data.add(new CmdListItem(-1, "打开"));
				for (int i = 0; i < historys.size(); i++) {
					String path = historys.get(i);
					File file = new File(path);
					data.add(new CmdListItem(i, file.getName(), path));
				}
			}
	
			@Override
			public void onCmdItemClicked(CmdListItem cmdItem) {
				if (cmdItem.cmdStrId == -1) {
					openFileSelector();
				} else {
					String path = historys.get(cmdItem.cmdStrId); 
					File file = new File(path);
					// Deleted files stay listed; clicking one only speaks a notice.
					if (file.exists()) {
						historyManager.openFile(mActivity, path);
						finish();
					} else {
						Fusion.syncTTS("文件已被删除!");
					}
				}
			}
		});
	}

	private void openFileSelector() {
		enter(new CommonListFragment(this){
			@Override
			public String getPromptText() {
				return "储存卡界面";
			}
			
			@Override
			public void fillListView(List<ListItem> data) {
				// Volumes are labeled by a separate counter n, so a skipped missing or zero-size
				// path leaves no gap: if the second of three paths is skipped, the others become
				// 存储卡1 and 存储卡2.
				String[] paths = DeviceUtil.getAllExternalStorageDirectories(mActivity, false);
				for (int i = 1, n = 1; i <= paths.length; i++) {
					File file = new File(paths[i-1]);
					if (file.exists() && file.getTotalSpace() > 0)
						data.add(new FileItem(file, "存储卡" + (n++)));
				}
			}
			
			@Override
			public void onDataItemClicked(ListItem obj) {
				FileItem file = (FileItem)obj;
				enterFileSelector(file.file);
			}
			
		});
	}
	
	private void enterFileSelector(File file) {
		// A null result, as when the path cannot be listed, is handled like an empty folder and no
		// screen is pushed.
		final File[] curFileList = file.listFiles(fileFilter);
		if (null == curFileList || 0 == curFileList.length) {
			Fusion.syncForceTTS("此目录下没有文档");
		} else {
			final List<FileItem> dataList = new ArrayList<FileItem>();
			int realCount = 0;
			for (File theFile : curFileList) {
				// The prompt counts all entries and files separately; 3 folders and 2 documents
				// give 共5项,2个文档.
				if (theFile.isFile()) ++realCount;
				dataList.add(new FileItem(theFile));
			}
			Collections.sort(dataList);
			final String promptText = "目录文件列表界面,共" + curFileList.length + "项," + realCount + "个文档";
			enter(new CommonListFragment(this) {
				@Override
				public String getPromptText() {
					return promptText;
				}
				
				@Override
				public void fillListView(List<ListItem> data) {
					data.addAll(dataList);			
				}
				
				@Override
				public void onDataItemClicked(ListItem dataItem) {
					final FileItem fileItem = (FileItem) dataItem;
					File theFile = fileItem.file;
					if (fileItem.isDirectory()) {
						enterFileSelector(theFile);
					} else {
						if (historyManager.openFile(mActivity, theFile.getAbsolutePath())) {
							finish();
						}	
					}
				}
			});
		}
	}
	
	/**
	 * Chinese-locale collator that FileItem.compareTo uses for names.
	 */
	final Comparator<Object> comCn = Collator.getInstance(Locale.CHINA);
	
	/**
	 * List row for a storage volume or a folder entry; volume rows carry a custom label and no
	 * description.
	 */
	private class FileItem extends ListItem {
		final File file;
		final String name;
		final String desc;
		
		public FileItem(File file) {
			super();
			this.file = file;
			name = file.getName();
			desc = file.isDirectory() ? "目录" : "文档";
		}
		
		public FileItem(final File file, final String name) {
			this.file = file;
			this.name = name;
			desc = null;
		}
		
		@Override
		protected String getDescription() {
			return desc;
		}

		@Override
		protected int getIconResourceId() {
			return isDirectory() ? com.elvator.common.R.drawable.ic_launcher_folder
			        : com.elvator.common.R.drawable.icon_book;
		}

		@Override
		protected String getItem() {
			return name;
		}

		/**
		 * Folders speak their name and, if set, the description; files speak their name and size.
		 */
		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			if (isDirectory()) {
				sb.append(name);
				sb.append(",");
				if (null != desc) {
					sb.append(desc);
				}		
			} else {
				sb.append(name);
				sb.append(",");
				
				sb.append("大小");
				sb.append(Util.getFileSizeSpeakString(file.length()));
			}
			return sb.toString();
		}

		boolean isDirectory() {
			return file.isDirectory();
		}
		
		/**
		 * Folders rank 1 and files 2, so folders sort first; ties compare real file names, not the
		 * display name, with the collator.
		 */
		@Override
		public int compareTo(Object o) {
			FileItem i2 = (FileItem) o;
			
			int d1 = file.isDirectory() ? 1 : 2;
			int d2 = i2.file.isDirectory() ? 1 : 2;
			if (d1 != d2)
				return (d1 - d2);
		
			return comCn.compare(this.file.getName(), i2.file.getName());
		}
	}
	
	/**
	 * Drops hidden entries and LOST.DIR and keeps any other directory. A file is kept if its
	 * lowercased name has at least one character before one of the listed extensions.
	 */
	private final FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String fileName) {
			File file = new File(dir, fileName);
			if (file.isHidden()) {
				return false;
			} else if ("LOST.DIR".equals(fileName)) {
				return false;
			} else if (file.isDirectory()) {
				return true;
			}
			final String regEx = "^.+\\.(txt|pdf|doc|docx)$";
			// Lowercasing with a fixed locale lets a name such as REPORT.PDF match.
			return Pattern.matches(regEx, fileName.toLowerCase(Locale.ENGLISH));
		}
	};
}

/*
 * Queries the device's MediaStore for videos, filtered by a file-suffix choice and a minimum-size
 * choice stored in AppConfig, and returns them either as one list or grouped by folder. Both
 * queries share the selection built by getWhereStr and read the same five columns by position.
 * Both results are sorted by the pinyin form of each item's name.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import com.elvator.dmaudioeditor.utils.ToolUtil;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.bean.VideosDir;
import com.elvator.dmaudioeditor.utils.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 本地视频的信息获取和过滤。
 */
public class VideoUtil {
	/**
	 * Index 0 means no suffix filter; the stored ALL_VIDEO_FILTER value is an index into this
	 * array.
	 */
	public static final String [] suffixes = {"全部", ".mpeg", ".mp4", ".flv", "avi"};
	/**
	 * Labels for the stored ALL_VIDEO_FILTER_BY_SIZE value, in the same order as the
	 * SHOW_VIDEO_SIZE constants.
	 */
	public static final String [] sizes = {"显示所有视频", "只显示大于5兆视频", "只显示大于20兆视频", "只显示大于50兆视频"};

	public static final String ALL_VIDEO_FILTER = "allVideoFilter";
	public static final String ALL_VIDEO_FILTER_BY_SIZE = "allVideoFilterBySize";
	public static final int SHOW_ALL_VIDEO = 0;
	public static final int SHOW_VIDEO_SIZE_05 = 1;
	public static final int SHOW_VIDEO_SIZE_10 = 2;
	public static final int SHOW_VIDEO_SIZE_15 = 3;
	public static final int SHOW_ALL_VIDEO_SIZE = 0;

	public static List<LocalSongItem> getAllVideos(Context context) {
		List<LocalSongItem> result = new ArrayList<>();
		// Column positions used below: 0 path, 1 display name, 2 artist, 3 id, 4 duration.
		Cursor mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION}, getWhereStr(), null, MediaStore.Video.Media.DISPLAY_NAME);

		// Without a cursor, an empty list is returned.
		if (mCursor == null)
			return result;

		int count = mCursor.getCount();
		if (count > 0) {
			mCursor.moveToFirst();

			do {
				result.add(new LocalSongItem(mCursor.getLong(3), mCursor.getString(1), mCursor.getString(0), mCursor.getLong(4)));
			} while (mCursor.moveToNext());
		}
		mCursor.close();

		// The database order by display name is replaced here by a pinyin-based order.
		result.sort(Comparator.comparing(item -> ToolUtil.getPingYin(item.getItem())));

		return result;
	}
	public static List<VideosDir> getAllSongsDirs(Context context) {
		List<VideosDir> result = new ArrayList<>();
		// Ordering by full path keeps files from the same folder next to each other, so
		// getSongDirItem usually finds the folder at the end of the list.
		Cursor mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION}, getWhereStr(), null, MediaStore.Video.Media.DATA);

		if (mCursor == null)
			return result;

		int count = mCursor.getCount();
		if (count > 0) {
			mCursor.moveToFirst();

			do {
				VideosDir temp = getSongDirItem(result, mCursor.getString(0));
				temp.addSongItem(new LocalSongItem(mCursor.getLong(3), mCursor.getString(1), mCursor.getString(0), mCursor.getLong(4)));
			} while (mCursor.moveToNext());
		}
		mCursor.close();

		result.sort(Comparator.comparing(dir -> ToolUtil.getPingYin(dir.getItem())));
		return result;
	}
	/**
	 * Returns the group for the file's folder, adding a new one if none matches; folder names are
	 * compared ignoring case. A null path, or one with no separator, goes into a group named "".
	 */
	private static VideosDir getSongDirItem(List<VideosDir> result, String fullName) {
		String thisFolder = fullName == null || fullName.lastIndexOf(File.separator) < 0 ? "" : getPath(fullName);
		for (int i = result.size() - 1; i >= 0; i--) {
			if (thisFolder.equalsIgnoreCase(result.get(i).getDir())) {
				return result.get(i);
			}
		}
		VideosDir item = new VideosDir(thisFolder);
		result.add(item);
		return item;
	}
	/**
	 * The argument must contain File.separator; e.g. "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM".
	 */
	public static String getPath(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf(File.separator));
	}
	/**
	 * Builds the SQL selection from both stored choices; e.g. suffix index 2 with size option 1
	 * gives "(_display_name like '%.mp4' or _display_name like '%.MP4') and _size > 5242880".
	 */
	private static String getWhereStr() {
		StringBuilder whereStr = new StringBuilder();
		int suffixIndex = (int) AppConfig.getInstance().getValue(PreferencesKeys.intKey(ALL_VIDEO_FILTER), 0);
		int size = (int) AppConfig.getInstance().getValue(PreferencesKeys.intKey(ALL_VIDEO_FILTER_BY_SIZE), 0);
		if(suffixIndex != SHOW_ALL_VIDEO){
			// 括号保证后面追加的大小条件同时作用于两种后缀写法
			whereStr.append("(").append(MediaStore.Video.Media.DISPLAY_NAME).append(" like '%").append(suffixes[suffixIndex]).append("' or ").append(MediaStore.Video.Media.DISPLAY_NAME).append(" like '%").append(suffixes[suffixIndex].toUpperCase()).append("')");
		}

		switch (size) {
			case SHOW_VIDEO_SIZE_05:
				if (whereStr.length() > 0) {
					whereStr.append(" and ");
				}
				// 5242880 bytes is 5 × 1024 × 1024, the 5 MB option.
				whereStr.append("_size > 5242880");
				break;
			case SHOW_VIDEO_SIZE_10:
				if (whereStr.length() > 0) {
					whereStr.append(" and ");
				}
				// 20971520 bytes is 20 × 1024 × 1024, the 20 MB option.
				whereStr.append("_size > 20971520");
				break;
			case SHOW_VIDEO_SIZE_15:
				if (whereStr.length() > 0) {
					whereStr.append(" and ");
				}
				// 52428800 bytes is 50 × 1024 × 1024, the 50 MB option.
				whereStr.append("_size > 52428800");
				break;
			case SHOW_ALL_VIDEO_SIZE:
				break;
		}

		// Returning null instead of an empty string leaves the query with no selection, so every
		// video is returned.
		return whereStr.length() > 0 ? whereStr.toString() : null;
	}
}

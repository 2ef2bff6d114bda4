/*
 * Lists the device's audio files from MediaStore's external audio table, either as a flat list of
 * LocalSongItem or grouped into SongsDir entries by parent directory. Both queries take their
 * selection from getWhereStr, which reads two stored integer preferences (type filter and size
 * filter) through AppConfig. Both results are sorted by ToolUtil.getPingYin of each item. The
 * suffixes and sizes arrays are indexed by those same stored values, so their order must match the
 * SHOW_* constants.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import com.elvator.dmaudioeditor.utils.ToolUtil;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.bean.SongsDir;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MusicUtil {

    /**
     * Index 0 means no type filter, and every other entry is used as a LIKE suffix. A stored type
     * index beyond the last entry throws ArrayIndexOutOfBoundsException in getWhereStr.
     */
    public static final String[] suffixes = {"全部", ".pcm", ".mp3", ".aac", ".m4a", ".ogg", ".flac", ".wav", ".wma"};
    public static final String[] sizes = {"显示所有歌曲", "只显示大于0.5兆歌曲", "只显示大于1兆歌曲", "只显示大于1.5兆歌曲"};

    public static final int SHOW_ALL_SONGS = 0;
    public static final int SHOW_SIZE_05 = 1;
    public static final int SHOW_SIZE_10 = 2;
    public static final int SHOW_SIZE_15 = 3;
    /**
     * Shares the value 0 with SHOW_ALL_SONGS; this one is compared with the size preference, that
     * one with the type preference.
     */
    public static final int SHOW_ALL_SIZE = 0;

    public static final String ALL_SONG_FILTER = "allSongFilter";
    public static final String ALL_SONG_FILTER_BY_SIZE = "allSongFilterBySize";

    /**
     * @param context 用于查询本地存储的音乐文件
     */
    public static List<LocalSongItem> getAllSongs(Context context) {
        List<LocalSongItem> mAllMusic = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        final String orderBy = MediaStore.Audio.Media.DISPLAY_NAME;
        String where = getWhereStr();
        // The projection order fixes the column indexes read below: 0 path, 1 display name, 2
        // artist (not read), 3 id, 4 duration. A null selection from getWhereStr returns every
        // audio row.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DURATION
        }, where, null, orderBy);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                //查询本地音频文件的名字、路径、时长等
                do {
                    String uri = cursor.getString(0);
                    if (!Fusion.isEmpty(uri)) {
                        File file = new File(uri);
                        // Rows with a path are kept only when the file is present and larger than
                        // 10 bytes; rows with an empty path are kept with no file check.
                        if (file.exists() && file.length() > 10) {
                            mAllMusic.add(new LocalSongItem(cursor.getLong(3), cursor.getString(1), uri, cursor.getLong(4)));
                        }
                    } else {
                        mAllMusic.add(new LocalSongItem(cursor.getLong(3), cursor.getString(1), uri, cursor.getLong(4)));
                    }

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        // This sort replaces the display-name order requested from the query.
        mAllMusic.sort(Comparator.comparing(it -> ToolUtil.getPingYin(it.getItem())));
        return mAllMusic;
    }


    /**
     * @param context 用于查询本地存储的音乐文件
     */
    public static List<SongsDir> getAllSongsDirs(Context context) {
        List<SongsDir> mAllDirs = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Ordering by path keeps the files of one directory mostly together, so the backward
        // search in getSongDirItem usually matches the most recently added directory first.
        final String orderBy = MediaStore.Audio.Media.DATA;
        String where = getWhereStr();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DURATION
        }, where, null, orderBy);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                //查询本地音频文件的名字、路径、时长等
                do {
                    getSongDirItem(mAllDirs, cursor.getString(0))
                            .addSongItem(new LocalSongItem(cursor.getLong(3), cursor.getString(1), cursor.getString(0), cursor.getLong(4)));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        mAllDirs.sort(Comparator.comparing(it -> ToolUtil.getPingYin(it.getItem())));
        return mAllDirs;
    }

    private static SongsDir getSongDirItem(List<SongsDir> dirs, String path) {
        // A null path, or one without a separator, is grouped under the empty directory key;
        // otherwise the parent is used, so /sdcard/Music/a.mp3 goes under /sdcard/Music. Matching
        // is case-insensitive, and a new SongsDir is appended only when none matches.
        path = path == null || path.lastIndexOf(File.separator) < 0 ? "" : getPath(path);
        for(int i = dirs.size() - 1; i >= 0; i--) {
            if(path.equalsIgnoreCase(dirs.get(i).getDir())) {
                return dirs.get(i);
            }
        }
        SongsDir songsDir = new SongsDir(path);
        dirs.add(songsDir);
        return songsDir;
    }

    public static String getPath(String path) {
        // Precondition: path contains a separator. Otherwise lastIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf(File.separator));
    }

    private static String getWhereStr() {
        StringBuilder where = new StringBuilder();
        int filterByType = AppConfig.getInstance().getValue(PreferencesKeys.intKey(ALL_SONG_FILTER), 0);
        int filterBySize = AppConfig.getInstance().getValue(PreferencesKeys.intKey(ALL_SONG_FILTER_BY_SIZE), 0);

        if (filterByType != SHOW_ALL_SONGS) {

            where.append("(" + MediaStore.Audio.Media.DISPLAY_NAME + " like '%").append(suffixes[filterByType]).append("' or ")
                    .append(MediaStore.Audio.Media.DISPLAY_NAME).append(" like '%").append(suffixes[filterByType].toUpperCase()).append("')");
        }

        // Thresholds are in bytes: 524288, 1048576 and 1572864 are 0.5, 1 and 1.5 times 1048576,
        // matching the sizes labels. The size clause is joined with "and" when a type clause
        // exists, and an unknown size value adds nothing.
        switch (filterBySize) {
            case SHOW_ALL_SIZE:
                break;
            case SHOW_SIZE_05:
                if (where.length() > 0) {
                    where.append(" and ");
                }
                where.append(MediaStore.Audio.Media.SIZE + " > 524288");
                break;
            case SHOW_SIZE_10:
                if (where.length() > 0) {
                    where.append(" and ");
                }
                where.append(MediaStore.Audio.Media.SIZE + " > 1048576");
                break;
            case SHOW_SIZE_15:
                if (where.length() > 0) {
                    where.append(" and ");
                }
                where.append(MediaStore.Audio.Media.SIZE + " > 1572864");
                break;
        }
        // Returns null rather than an empty string when neither filter applies.
        return where.length() > 0 ? where.toString() : null;
    }

}

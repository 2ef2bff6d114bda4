/*
 * Builds rows for a file browser. Static filters accept either directories plus audio files,
 * directories plus video files, or directories only; they match files by suffix, and an int mode
 * picks the filter. The constructor uses the same mode to count a directory's matching children,
 * or it labels a plain file as audio, video or other. It also picks an icon through the Context.
 * The overridden getters return the file name, the stored description and the stored drawable.
 */
package com.elvator.dmaudioeditor.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.elvator.support.ui.CommandListItem;
import com.huawei.hms.audioeditor.ui.R;

import java.io.File;
import java.io.FileFilter;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 文件信息
 */
@Data
@NoArgsConstructor
public class FileCommonListItem extends CommandListItem {

    private File file;
    private Drawable drawable;

    /**
     * 文件夹始终通过，否则只接受对应媒体类型的文件。
     */
    public static final FileFilter FILTER_AUDIO = pathname -> pathname != null && pathname.exists() &&
            (pathname.isDirectory() || isAudioFile(getFileSuffix(pathname)));
    /**
     * A missing file fails each filter, and an existing directory passes both media filters.
     */
    public static final FileFilter FILTER_VIDEO = pathname -> pathname != null && pathname.exists() &&
            (pathname.isDirectory() || isVideoFile(getFileSuffix(pathname)));
    public static final FileFilter FILTER_DIRECTORY = pathname -> pathname != null && pathname.exists() && pathname.isDirectory();

    /**
     * Video suffixes include the leading dot and are matched exactly, with case.
     */
    private static final String[] SUFFIXES_VIDEO = {".mpeg", ".mp4", ".flv", ".avi"};

    /**
     * 1：视频，2：仅文件夹，其他：音频
     */
    public static FileFilter getNowFileFilter(int fileMode) {
        switch (fileMode) {
            case 1: {
                return FILTER_VIDEO;
            }
            case 2: {
                return FILTER_DIRECTORY;
            }
            default: {
                return FILTER_AUDIO;
            }
        }
    }

    public static boolean isAudioFile(final String suffix) {
        // The comparison is case-sensitive and includes the dot. For example, "song.MP3" yields
        // ".MP3", which is not accepted.
        String[] arr = new String[]{".pcm", ".mp3", ".aac", ".m4a", ".ogg", ".flac", ".wav", ".wma"};
        for (String str : arr) {
            if (str.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFile(final String suffix) {
        for (String str : SUFFIXES_VIDEO) {
            if (str.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static String getFileSuffix(File pathname) {
        // Null, missing files and directories give an empty suffix, which matches neither list.
        if (pathname == null || !pathname.exists() || pathname.isDirectory()) {
            return "";
        }
        String fileName = pathname.getName();
        int dotIndex = fileName.lastIndexOf('.');
        // The suffix starts at the last dot, so "a.b.mp3" gives ".mp3". A name without a dot, such
        // as "README", returns the whole name.
        return dotIndex != -1 ? fileName.substring(dotIndex) : fileName;
    }

    /**
     * 文件列表核心描述
     *
     * @param file    文件
     * @param pattern 模式
     */
    public FileCommonListItem(File file, int pattern, Context context) {
        this.file = file;
        // The file must be non-null because its name is read at once.
        this.cmdStr = file.getName();
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be listed, and that case is shown
            // as an empty folder. An empty array instead gives "0个文件或文件夹".
            File[] files = file.listFiles(getNowFileFilter(pattern));
            String folderOrFileCount = files == null ? "空的文件夹" : (files.length + "个文件或文件夹");
            String folderType = "文件夹";
            // In directory-only mode the text just says folder, although the children were still
            // listed.
            this.cmdDes = pattern == 2 ? folderType : folderOrFileCount;
        } else {
            // The audio check runs first. A file that passes neither filter is labelled as another
            // kind of file.
            this.cmdDes = FILTER_AUDIO.accept(file) ? "音频文件" : FILTER_VIDEO.accept(file) ? "视频文件" : "其他文件";
        }
        // Directories get a platform drawable and audio files get the music icon. Every other
        // file, video included, shares the remaining icon.
        this.drawable = ContextCompat.getDrawable(context, file.isDirectory() ? android.R.drawable.sym_contact_card :
                (FILTER_AUDIO.accept(file) ? R.drawable.icon_home_music : R.drawable.icon_mini_space_render));
    }

    @Override
    protected String getItem() {
        return this.file.getName();
    }

    @Override
    protected String getDescription() {
        return this.cmdDes;
    }

    @Override
    protected Drawable getIcon() {
        return drawable;
    }
}

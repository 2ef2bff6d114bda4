/*
 * Lets the user browse directories under a root path and pick one audio or video file, returning
 * its absolute path, or an error description, as the activity result. onCreate reads the root path
 * and the filter choice from the intent, then onStart checks storage read permission and, once it
 * is granted, lists the root through enterRootDir. Each directory level becomes a
 * FileSelectorFragment holding that level's filtered listing; a click pushes a new fragment for a
 * subdirectory or calls selectedFile for a file. selectedFile and onError both set the result and
 * finish.
 */
package com.elvator.dmaudioeditor.ui.widget.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.utils.PermissionChecker;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.ui.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 文件目录选择器
 */
public class FileSelectorActivity extends CommonListActivity {

    /**
     * Null or missing files are rejected, while existing directories pass whatever they contain so
     * they can be browsed.
     */
    public static final FileFilter FILTER_AUDIO = file -> {
        if(file == null || !file.exists()) {
            return false;
        }

        if(file.isDirectory()) {
            return true;
        }

        //仅支持音频文件后缀
        return isAudioFile(getFileSuffix(file));
    };
    /**
     * Same checks as FILTER_AUDIO, but file suffixes are matched against SUFFIXES_VIDEO.
     */
    public static final FileFilter FILTER_VIDEO = file -> {
        if(file == null || !file.exists()) {
            return false;
        }

        if(file.isDirectory()) {
            return true;
        }

        return isVideoFile(getFileSuffix(file));
    };
    public static final String PARAMS_KEY_ROOT_PATH = "rootDirPath";

    public static final String RESULT_KEY_SELECTED = "selected";
    public static final String RESULT_KEY_ERROR = "errorDescription";

    /**
     * Lowercase with a leading dot, compared exactly to getFileSuffix output; "Song.MP3" yields
     * ".MP3" and is not matched.
     */
    private static final String[] SUFFIXES_AUDIO = new String[]{".pcm", ".mp3", ".aac", ".m4a", ".ogg", ".flac", ".wav", ".wma"};
    public static final String SUFFIXES_AUDIO_UPPERCASE = "PCM、MP3、AAC、M4A、OGG、FLAC、WAV、WMA";
    private static final String[] SUFFIXES_VIDEO = new String[]{".mpeg", ".mp4", ".flv", ".avi"};

    private String rootDirPath;
    /**
     * onCreate replaces this with the filter chosen from the intent.
     */
    private FileFilter filter = FILTER_AUDIO;

    /**
     * 进入文件目录选择器
     *
     * @param from
     * @param requestCode
     * @param rootDirPath
     */
    public static void enter(Activity from, int requestCode, String rootDirPath) {
        // Uses the audio filter.
        enter(from, requestCode, rootDirPath, false);
    }
    /**
     * 进入文件目录选择器
     *
     * @param from
     * @param requestCode
     * @param rootDirPath
     */
    public static void enter(Activity from, int requestCode, String rootDirPath, boolean useVideFilter) {
        Intent intent = new Intent(from, FileSelectorActivity.class);
        intent.putExtra(PARAMS_KEY_ROOT_PATH, rootDirPath);
        intent.putExtra(PARAMS_KEY_USE_VIDEO, useVideFilter);
        // The result set by selectedFile or onError comes back to the caller under requestCode.
        from.startActivityForResult(intent, requestCode);
    }


    //目录不存在
    public static final int RESULT_CODE_ERROR_DIR_EXISTED = 1;
    public static final int RESULT_CODE_ERROR_NO_PERMISSION = 2;
    /**
     * 0 is also the value of Activity.RESULT_CANCELED, so a caller tells a selection apart by the
     * RESULT_KEY_SELECTED extra.
     */
    public static final int RESULT_CODE_NO_ERROR = 0;
    /** 是否使用视频文件过滤判断 */
    public static final String PARAMS_KEY_USE_VIDEO = "useVideFilter";
    /**
     * Only this code is handled in onRequestPermissionsResult; other codes go to super.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;

    private static class FileSelectorFragment extends CommonListFragment {

        private final FileFilter filter;
        /**
         * Listing for one directory level, already passed through filter.
         */
        private final List<File> files;

        public FileSelectorFragment(CommonListActivity parent, FileFilter filter, List<File> files) {
            super(parent);
            this.filter = filter;
            this.files = files;
        }

        @Override
        public void fillListView(List<ListItem> fileList) {
            // One list item per File, in the order listFiles returned them.
            fileList.addAll(files.stream()
                    .map(file -> new FileCommonListItem(file, filter, mActivity))
                    .collect(Collectors.toList()));
        }

        @Override
        public void onCmdItemClicked(CmdListItem item) {
            if(item instanceof FileCommonListItem) {
                File file = ((FileCommonListItem) item).file;
                if(file.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which is treated
                    // like an empty folder.
                    File[] files = file.listFiles(this.filter);
                    if (files == null || files.length == 0) {
                        Fusion.syncForceTTS("空的文件夹");
                    } else {
                        // The array is copied into a new list so the fragment owns its own
                        // listing.
                        mActivity.enter(new FileSelectorFragment(mActivity, filter, new ArrayList<>(Arrays.asList(files))));
                    }
                } else {
                    // selectedFile lives only on FileSelectorActivity, so other hosts ignore file
                    // clicks.
                    if (mActivity instanceof FileSelectorActivity) {
                        ((FileSelectorActivity) mActivity).selectedFile(file);
                    }
                }
            }
        }

        @Override
        public String getPromptText() {
            return "文件选择窗口";
        }
    }

    private static class FileCommonListItem extends CommandListItem {
        private final File file;
        private final Drawable drawable;
        private FileCommonListItem(File file, FileFilter filter, Context context) {
            this.file = file;
            cmdStr = file.getName();
            // accept is called per item and checks the file on disk again.
            cmdDes = file.isDirectory() ? "文件夹" : (filter.accept(file) ? "音频文件" : "其他文件");
            // Folders and files the filter rejects get the system contact-card icon; accepted
            // files get the music icon.
            drawable = ContextCompat.getDrawable(context, file.isDirectory() || !filter.accept(file) ? android.R.drawable.sym_contact_card : R.drawable.icon_home_music);
        }
        @Override
        protected String getItem() {
            return file.getName();
        }

        @Override
        protected String getDescription() {
            // Rechecks the disk at call time; files fall back to the label computed in the
            // constructor.
            if(file.isDirectory()) {
                return "文件夹";
            }
            return String.valueOf(cmdDes);
        }

        @Override
        protected Drawable getIcon() {
            return drawable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化参数
        Intent intent = getIntent();
        rootDirPath = intent.getStringExtra(PARAMS_KEY_ROOT_PATH);
        // The key must match the one written by enter, which uses the same constant.
        boolean useVideoFilter = intent.getBooleanExtra(PARAMS_KEY_USE_VIDEO, false);
        if(useVideoFilter) {
            filter = FILTER_VIDEO;
        } else {
            filter = FILTER_AUDIO;
        }
        if (TextUtils.isEmpty(rootDirPath)) {
            // An empty or missing path falls back to the top of public external storage.
            rootDirPath = Environment.getExternalStoragePublicDirectory("").getAbsolutePath();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //检查权限
        if(checkPermission(false)){
            enterRootDir();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // afterRequest true sends a still-denied result to the settings dialog instead of
            // requesting again, so the request does not repeat in a loop.
            if(checkPermission(true)) {
                enterRootDir();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 判断权限
     * @param afterRequest false 初次访问
     * @return 是否已授权
     */
    private boolean checkPermission(boolean afterRequest) {
        boolean hadAuthorized =  PermissionChecker.authorized(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hadAuthorized) {
            return true;
        }

        //对于还没授过权的确认是否需要显示
        boolean needRequest = afterRequest || PermissionChecker.needShowRequestRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        //需要重新申请权限
        if(!needRequest) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
            return false;
        }
        //需要跳转到系统页面
        ConfirmDialog.open(this, "您已拒绝音频编辑器访问存储卡上的内容，这将无法寻找并添加其他音频文件，如需正常使用该功能，请在应用管理中授予音频编辑器访问存储卡内容的权限，是否立即设置？", isOk -> {
           if(isOk){
               Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               Uri uri = Uri.parse("package:" + getPackageName());
               intent.setData(uri);
               startActivity(intent);
           }  else {
               onError(RESULT_CODE_ERROR_NO_PERMISSION, "没有权限！");
               finish();
           }
        });
        return false;
    }


    /**
     * 初始化根目录文件结构
     */
    private void enterRootDir() {
        // onStart can call this again, so the root list is only built while mCurrentLevel is not
        // above zero.
        if(mCurrentLevel > 0) {
            return;
        }
        //解析文件
        File file = new File(rootDirPath);
        if (!file.exists()) {
            onError(RESULT_CODE_ERROR_DIR_EXISTED, "目录不存在！");
            return;
        }
        // The filter drops non-matching files, so a root holding only other files reports an empty
        // directory.
        File[] files = file.listFiles(this.filter);
        if(files == null || files.length == 0) {
            onError(RESULT_CODE_ERROR_DIR_EXISTED, "目录为空！");
            return;
        }

        //更新列表
        enter(new FileSelectorFragment(this, this.filter, new ArrayList<>(Arrays.asList(files))));
    }

    /**
     * 选中文件
     * @param selected
     */
    protected void selectedFile(File selected) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY_SELECTED, selected.getAbsolutePath());
        // The selected path is the absolute path of the clicked file.
        setResult(RESULT_CODE_NO_ERROR, intent);
        finish();
    }

    protected void onError(int errorCode, String errorDescription) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY_ERROR, errorDescription);
        // The error code doubles as the activity result code, so the caller reads it as
        // resultCode.
        setResult(errorCode, intent);
        finish();
    }

    public static boolean isAudioFile(String suffixName) {
        for (String suffix : SUFFIXES_AUDIO) {
            if (suffix.equals(suffixName)) {
                return true;
            }
        }
        return false;
    }
    public static boolean isVideoFile(String suffixName) {
        for (String suffix : SUFFIXES_VIDEO) {
            if (suffix.equals(suffixName)) {
                return true;
            }
        }
        return false;
    }
    public static String getFileSuffix(File file) {
        // Null, missing files and directories give an empty string, which matches no suffix.
        if(file == null || !file.exists() || file.isDirectory()) {
            return "";
        }
        String fileName = file.getName();
        // The last dot wins: "a.b.mp3" yields ".mp3".
        int index = fileName.lastIndexOf('.');
        if(index != -1) {
            return fileName.substring(index);
        }
        //无后缀
        return fileName;
    }

}

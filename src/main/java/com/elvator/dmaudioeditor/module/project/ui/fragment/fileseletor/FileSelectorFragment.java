/*
 * Entry menu of the file picker: it builds a short menu from the type and from whether a clipboard
 * path is stored, then opens the matching screen when an item is tapped. The local video, local
 * music and folder-browse entries first ask for read-storage permission and close the activity if
 * it is refused. The clipboard entry skips browsing: it posts FileSelectEvents for the stored
 * path, clears that path and finishes. Folder browsing starts at the external storage root, which
 * is given to FileDirsFragment as a one-item list, so the user first sees the root itself and taps
 * it to go in.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import android.Manifest;
import android.os.Environment;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.FileCommonListItem;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.module.manager.fragment.ProjectManagerTypeFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.materials.MusicMaterialsManageFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.PermissionChecker;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;

import rx.functions.Action0;

/**
 * 文件选择界面
 */
public class FileSelectorFragment extends AEFragment {
    // 类型 1: 视频文件选择   其他: 音频文件选择
    private final int type;

    /**
     * Resolved once when the fragment is created and used by enterRootDir as the starting folder.
     */
    private final String rootDirPath = Environment.getExternalStoragePublicDirectory("").getAbsolutePath();

    public FileSelectorFragment(CommonListActivity parent, int type) {
        super(parent);
        this.type = type;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Type 1 shows only the video entry; any other type shows the music and all-projects
        // entries. The folder entry is always added, and the clipboard entry only while a
        // non-empty copy path is stored.
        if (type == 1) {
            list.add(new MenuItem(R.string.local_video, mActivity));
        } else {
            list.add(new MenuItem(R.string.local_music, mActivity));
            list.add(new MenuItem(R.string.home_project_all, mActivity));
        }
        list.add(new MenuItem(R.string.file_dirs, mActivity));
        if (!Fusion.isEmpty(AEApplication.getInstance().getCopyFilePath())) {
            list.add(new MenuItem(R.string.source_copyboard, mActivity));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof MenuItem) {
            switch (((MenuItem) item).menuId) {
                case R.string.local_video:
                    checkPermission(() -> mActivity.enter(new LocalVideoFragment(mActivity)));
                    break;
                case R.string.local_music:
                    checkPermission(() -> mActivity.enter(new LocalMusicFragment(mActivity)));
                    break;
                case R.string.home_project_all:
                    mActivity.enter(new ProjectManagerTypeFragment(mActivity, true));
                    break;
                case R.string.source_material:
                    mActivity.enter(new MusicMaterialsManageFragment(mActivity));
                    break;
                case R.string.source_copyboard:
                    // The path is checked again on tap instead of relying on the check done when
                    // the menu was built.
                    String copyFilePath = AEApplication.getInstance().getCopyFilePath();
                    if (Fusion.isEmpty(copyFilePath)) {
                        Fusion.syncForceTTS("剪切板为空!");
                        return;
                    }
                    File file = new File(copyFilePath);
                    if (!file.exists()) {
                        Fusion.syncForceTTS("剪切板文件不存在!");
                        return;
                    }
                    // Clearing the path before posting makes the clipboard file usable once; the
                    // clipboard entry will not be added the next time the menu is built.
                    AEApplication.getInstance().setCopyFilePath(null);
                    RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(file.getAbsolutePath(), file.getName(), type));
                    mActivity.finish();
                    break;
                case R.string.file_dirs:
                    checkPermission(this::enterRootDir);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return type == 1 ? "视频选择界面" : "音频选择界面";
    }

    /**
     * The callback runs only when the permission is granted; a refusal closes the whole picker
     * activity instead of returning to this menu.
     */
    private void checkPermission(Action0 callback) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionChecker.checkPermission(mActivity, b -> {
            if (b) {
                callback.call();
            } else {
                mActivity.finish();
            }
        }, perms, "音频编辑器需要申请读取存储权限，来获取手机音频资源，是否开启？", "您已拒绝音频编辑器访问存储卡上的内容，这将无法寻找并添加其他音频文件，如需正常使用该功能，请在应用管理中授予音频编辑器访问存储卡内容的权限，是否立即设置？");
    }

    private void enterRootDir() {
        File file = new File(rootDirPath);
        if (!file.exists()) {
            Fusion.syncForceTTS("目录不存在!");
            return;
        }
        // This listing only checks that the root has at least one entry that passes the filter.
        // The entries are not reused; FileDirsFragment lists the root again when the user taps it.
        // Null and empty results give the same spoken message as a missing root.
        File[] files = file.listFiles(FileCommonListItem.getNowFileFilter(type));
        if (files == null || files.length == 0) {
            Fusion.syncForceTTS("目录不存在!");
        } else {
            mActivity.enter(new FileDirsFragment(mActivity, file, Collections.singletonList(file), type));
        }
    }
}

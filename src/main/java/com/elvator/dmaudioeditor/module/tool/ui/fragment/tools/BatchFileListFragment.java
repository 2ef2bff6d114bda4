/*
 * Shows the caller's list of LocalSongItem files for batch editing. Tapping a file opens a
 * three-entry menu, and the chosen action code comes back to be run against that file. fileList is
 * the same list object the constructor received, so replacing and removing change the caller's
 * list in place before the view is redrawn. Replacement writes into the slot recorded in
 * currentSelectedIndex when the file was tapped. When a removal leaves the list empty, the screen
 * closes and the FileActionHandler is told ACTION_DELETE.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor.LocalMusicFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

/**
 * 文件列表界面
 * 用于批量编辑模式查看和管理文件列表
 */
public class BatchFileListFragment extends BaseFragment {

    /**
     * The menu returns these codes through RefreshRequestHandler, and onDataItemClicked casts them
     * back to int.
     */
    public static final int ACTION_PREVIEW = 1;
    public static final int ACTION_REPLACE = 2;
    public static final int ACTION_DELETE = 3;

    private final List<LocalSongItem> fileList;
    private final FileActionHandler callback;
    /**
     * Index of the tapped file in fileList, or -1 when none. The replace callback writes into this
     * slot and then resets it to -1.
     */
    private int currentSelectedIndex = -1;

    public BatchFileListFragment(CommonListActivity activity, List<LocalSongItem> fileList,
                               FileActionHandler callback) {
        super(activity);
        this.fileList = fileList;
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        if (!Fusion.isEmpty(fileList)) {
            // The LocalSongItem objects themselves become the rows, so onDataItemClicked receives
            // them back and can find them by indexOf.
            items.addAll(fileList);
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof LocalSongItem) {
            LocalSongItem fileItem = (LocalSongItem) listItem;
            // Recorded before the menu opens so that the later replace callback knows which slot
            // to overwrite.
            currentSelectedIndex = fileList.indexOf(fileItem);
            
            // 进入文件操作菜单
            mActivity.enter(new FileOperationMenuFragment(mActivity, result -> {
                // The menu is closed before the action runs, so preview, replace and the confirm
                // dialog all start from this list screen.
                mActivity.back();
                handleFileAction(fileItem, (int) result);
            }));
        }
    }

    /**
     * 处理文件操作
     */
    private void handleFileAction(LocalSongItem fileItem, int action) {
        switch (action) {
            case ACTION_PREVIEW:
                previewFile(fileItem.getData(), fileItem.getDisplayName());
                break;
            case ACTION_REPLACE:
                // 替换文件
                mActivity.enter(new LocalMusicFragment(mActivity, true, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object result) {
                        LocalSongItem newFile = (LocalSongItem) result;
                        fileList.set(currentSelectedIndex, newFile);
                        refreshListView();
                        Fusion.syncForceTTS("文件已替换");
                        currentSelectedIndex = -1;
                    }
                }));
                break;
            case ACTION_DELETE:
                // 确认删除
                ConfirmDialog.open(this, "确定要移除文件" + fileItem.getDisplayName() + "吗？", res -> {
                    if (res) {
                        fileList.remove(fileItem);
                        refreshListView();
                        // Only a removal that empties the list closes this screen and reaches the
                        // callback; other removals just redraw and announce.
                        if (fileList.isEmpty()) {
                            mActivity.back();
                            if (callback != null) {
                                callback.onAction(ACTION_DELETE);
                            }
                        }
                        Fusion.syncForceTTS("文件已移除");
                    }
                });
                break;
        }
    }

    /**
     * 预览文件
     */
    private void previewFile(String filePath, String displayName) {
        File file = new File(filePath);
        // A missing file is announced by speech and nothing is played.
        if (!file.exists()) {
            Fusion.syncForceTTS("文件不存在");
            return;
        }

        // 初始化播放器并播放
        HAELaneManager.getInstance().initialize(mActivity, filePath, displayName);
        HAESinglePlayUiActivity.intentActivity(mActivity, false, true);
    }

    @Override
    public String getPromptText() {
        return "文件列表界面，点击文件查看操作菜单";
    }

    /**
     * 文件操作菜单Fragment
     */
    private static class FileOperationMenuFragment extends BaseFragment {

        /**
         * Menu with three rows: preview, replace and delete. Each row hands its ACTION_ code to
         * the handler, which BatchFileListFragment supplies.
         */
        public FileOperationMenuFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
            super(activity, handler);
        }

        @Override
        public void fillListView(List<ListItem> items) {
            items.add(new CmdListItem(R.string.batch_edit_file_preview,
                    mActivity.getString(R.string.batch_edit_file_preview)));
            items.add(new CmdListItem(R.string.batch_edit_file_replace,
                    mActivity.getString(R.string.batch_edit_file_replace)));
            items.add(new CmdListItem(R.string.batch_edit_file_delete,
                    mActivity.getString(R.string.batch_edit_file_delete)));
        }

        @Override
        public void onCmdItemClicked(CmdListItem cmdItem) {
            switch (cmdItem.cmdStrId) {
                case R.string.batch_edit_file_preview:
                    handler.onRefreshRequest(ACTION_PREVIEW);
                    break;
                case R.string.batch_edit_file_replace:
                    handler.onRefreshRequest(ACTION_REPLACE);
                    break;
                case R.string.batch_edit_file_delete:
                    handler.onRefreshRequest(ACTION_DELETE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getPromptText() {
            return "文件操作菜单";
        }
    }

    /**
     * 文件操作处理接口
     */
    public interface FileActionHandler {
        /**
         * Within this file it is only called with ACTION_DELETE, after the last file has been
         * removed.
         */
        void onAction(int action);
    }
}

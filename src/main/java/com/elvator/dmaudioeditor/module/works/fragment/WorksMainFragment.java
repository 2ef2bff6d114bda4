/*
 * Lists saved editing projects, meaning directories under the project folder that contain a
 * project.json file, newest first. The constructor starts syncProjects, which scans on an IO
 * thread and fills projects on the main thread before refreshing the list. Clicking a project
 * opens an operation picker whose index selects an action: reopen it in the editor, delete it, or
 * clear every project. Delete and clear update the disk, the list model and projects together.
 */
package com.elvator.dmaudioeditor.module.works.fragment;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.AudioEditorActivity;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WorksMainFragment extends BaseFragment {
    /**
     * The order matters: picker indexes 0, 1 and 2 map to the continue, delete and clear cases.
     */
    private static final String[] operation_items = new String[]{"继续编辑", "删除", "清空"};
    /**
     * Filled only in onNext on the main thread, and read by fillListView and the delete and clear
     * handlers.
     */
    private final List<File> projects = new ArrayList<>();

    public WorksMainFragment(CommonListActivity activity) {
        super(activity);
        // Loading starts as soon as the fragment is built; the list stays empty until onNext
        // refreshes it.
        syncProjects();
    }

    @Override
    public void fillListView(List<ListItem> listData) {
        if (!Fusion.isEmpty(projects)) {
            for (File project : projects) {
                listData.add(new BaseListItem(project.getName(), project));
            }
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        File file = (File) ((BaseListItem) item).getEntity();
        // The directory may have been removed since it was listed, in which case the click does
        // nothing.
        if (file != null && file.exists()) {
            String projectName = file.getName();
            mActivity.enter(new StringCommonFragment(mActivity, data -> {
                switch ((Integer) ((BaseListItem) data).getEntity()) {
                    case 0:
                        // back() closes the operation picker before the editor is opened by
                        // project name.
                        back();
                        AudioEditorActivity.startActivity(mActivity, projectName);
                        break;
                    case 1:
                        ConfirmDialog.open(mActivity, "确定要删除" + projectName + "吗？", isConfirm -> {
                            if (isConfirm) {
                                FileManager.deleteDirWithFile(file);
                                // The item is removed from both the list model and projects, so a
                                // later refresh cannot bring it back.
                                getListModel().remove(item);
                                projects.remove(file);
                                Fusion.syncForceTTS("删除成功！");
                                back();
                            }
                        });
                        break;
                    case 2:
                        ConfirmDialog.open(mActivity, "确认要清空所有历史编辑吗？此操作将删除所有已经编辑过的作品，且不能恢复。", isConfirm -> {
                            if (isConfirm) {
                                FileManager.deleteDirWithFile(new File(FileManager.getCreateProjectDir()));
                                getListModel().clear();
                                projects.clear();
                                Fusion.syncForceTTS("清空成功！");
                                // Clearing calls back() twice, where a single delete calls it
                                // once.
                                back();
                                back();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }, operation_items, "作品操作界面"));
        }
    }

    private void syncProjects() {
        projects.clear();
        LoadingDialog loadingDialog = new LoadingDialog(mActivity);
        loadingDialog.show();
        Fusion.syncForceTTS("加载中...");
        // getItems runs on the IO scheduler, and its result is delivered on the Android main
        // thread.
        addSubscribe(Observable.<List<File>>create(subscriber -> {
                    subscriber.onNext(getItems());
                    subscriber.onCompleted();
                }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<File>>() {
                    @Override
                    public void onCompleted() {
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog is also cancelled on error, so a failed scan does not leave
                        // it showing.
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onNext(List<File> files) {
                        // getItems returns null when no project exists, so this branch leaves the
                        // screen instead of showing an empty list.
                        if (Fusion.isEmpty(files)) {
                            loadingDialog.cancel();
                            Fusion.syncForceTTS("您还没有创建任何作品！");
                            back();
                        } else {
                            projects.addAll(files);
                            refreshListView();
                            Fusion.syncForceTTS("历史编辑");
                        }
                    }
                }));
    }

    private List<File> getItems() {
        // listFiles returns null when the directory is missing or cannot be read. Directories
        // without a project.json file are skipped.
        File[] files = new File(FileManager.getCreateProjectDir()).listFiles(file ->
                file.isDirectory() && new File(file, "project.json").isFile());
        if (files == null || files.length == 0) return null;
        // Arrays.asList gives a fixed-size view, which can still be sorted; projects.addAll later
        // copies it, so removals act on projects, not on this view.
        List<File> listFiles = Arrays.asList(files);
        // Comparing file2 against file1 reverses the order, putting the most recently modified
        // project first.
        listFiles.sort((file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
        return listFiles;
    }

    @Override
    public String getPromptText() {
        return "作品管理界面";
    }
}

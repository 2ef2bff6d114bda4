/*
 * Shows one separation task's output files as a spoken list, with two modes that share one
 * fragment instance. In normal mode, each file row opens a play/download chooser. Command rows
 * offer batch download, resubmission of a failed task that has no files, and deletion. In batch
 * mode, rows toggle entries in selectedIndices, a select-all row flips them all, and a right fling
 * hands the chosen files to the batch download screen. Delete and resubmit confirm first, then
 * post a TaskDeleteEvent so the task list can update itself.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.tasks;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeparationTask;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.download.SourceSeparationBatchDownloadFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.download.SourceSeparationDownloadFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.TaskDeleteEvent;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 人声等分轨任务详情Fragment
 */
public class SourceSeparationTaskDetailFragment extends BaseFragment {

    private final SeparationTask task;
    private final List<SeparationTask.OutputFile> files;
    /**
     * Starts false. Only the batch-download command sets it true, and nothing in this class sets
     * it back, so the instance stays in batch mode once entered.
     */
    private boolean isBatchDownloadMode = false;
    /**
     * Holds positions in files, not positions in the list model. Only positions whose file has a
     * non-empty URL are ever added, so its size can be compared directly with
     * getSelectableItemCount.
     */
    private Set<Integer> selectedIndices = new HashSet<>();

    public SourceSeparationTaskDetailFragment(CommonListActivity activity, SeparationTask task) {
        super(activity);
        this.task = task;
        // Taken from the task once. A null list hides every file row and the batch row, and
        // together with a failed or not_found status it enables resubmission.
        this.files = task.getFiles();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (isBatchDownloadMode) {
            // 批量下载模式
            listModel.add(new CmdListItem(R.string.remark,
                    "批量下载说明",
                    "批量下载界面，可多选，右滑进入下载界面"));

            // 添加全选按钮
            int selectedCount = selectedIndices.size();
            // Example: three files, two with URLs, both selected gives 2 == 2, so the row reads
            // 取消全选. With no URL-bearing files both counts are 0, and it also reads 取消全选.
            int totalCount = getSelectableItemCount();
            String selectAllText = (selectedCount == totalCount) ? "取消全选" : "全选";
            // Id -1 marks this row for onCmdItemClicked and updateSelectAllButton.
            listModel.add(new CmdListItem(-1, selectAllText));

            if (files != null && !files.isEmpty()) {
                for (int i = 0; i < files.size(); i++) {
                    SeparationTask.OutputFile file = files.get(i);
                    // Files without a URL are left out here, yet i is still the file's position in
                    // files, so it lines up with selectedIndices.
                    if (!Fusion.isEmpty(file.getUrl())) {
                        String selectionStatus = selectedIndices.contains(i) ? "已选择" : "未选择";
                        // The file itself is the row entity, which onDataItemClicked maps back to
                        // its index.
                        listModel.add(new BaseListItem(file.getItem(), selectionStatus, file));
                    }
                }
            }
        } else {
            // 正常模式
            if (files != null && !files.isEmpty()) {
                for (SeparationTask.OutputFile file : files) {
                    // Size text becomes the description, with a play-or-download hint when it is
                    // null or empty. Files without URLs are still listed here and answer a click
                    // with an invalid-link prompt.
                    String description = file.getSize();
                    if (description == null || description.isEmpty()) {
                        description = "点击播放或下载";
                    }
                    listModel.add(new BaseListItem(file.getItem(), description, file));
                }
            }

            // 如果有可下载的文件，添加批量下载按钮
            if (files != null && !files.isEmpty() && hasValidFiles()) {
                // Id -2 switches this fragment into batch mode in onCmdItemClicked. The row is
                // shown only when at least one file has a URL.
                listModel.add(new CmdListItem(-2, "批量下载", "点击进入批量下载模式"));
            }

            // Resubmit appears only when files is null, not merely empty, and the task failed or
            // was not found.
            if (files == null && (task.getStatus() == SeparationTaskStatus.failed || task.getStatus() == SeparationTaskStatus.not_found)) {
                listModel.add(new CmdListItem(R.string.resubmit, "重新提交"));
            }

            // Delete is offered in normal mode whatever the task status.
            listModel.add(new CmdListItem(R.string.audio_delete, "删除任务"));
        }
    }

    /**
     * Returns true as soon as one file has a non-empty URL, and false for a null or empty list.
     */
    private boolean hasValidFiles() {
        if (files == null || files.isEmpty()) {
            return false;
        }
        for (SeparationTask.OutputFile file : files) {
            if (!Fusion.isEmpty(file.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts URL-bearing files using the same rule every selection path uses, so a full selection
     * equals this count.
     */
    private int getSelectableItemCount() {
        int count = 0;
        if (files != null) {
            for (SeparationTask.OutputFile file : files) {
                if (!Fusion.isEmpty(file.getUrl())) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (isBatchDownloadMode) {
            // 批量下载模式：切换选择状态
            BaseListItem baseItem = (BaseListItem) item;
            SeparationTask.OutputFile file = (SeparationTask.OutputFile) baseItem.getEntity();
            if (file == null || Fusion.isEmpty(file.getUrl())) {
                return;
            }

            // 找到该文件在原始列表中的索引
            int originalIndex = files.indexOf(file);
            if (originalIndex >= 0) {
                if (selectedIndices.contains(originalIndex)) {
                    selectedIndices.remove(originalIndex);
                    baseItem.setDescription("未选择");
                    // The new state is spoken as well as written to the row description.
                    Fusion.syncForceTTS("未选择");
                } else {
                    selectedIndices.add(originalIndex);
                    baseItem.setDescription("已选择");
                    Fusion.syncForceTTS("已选择");
                }
                // The select-all label is recomputed after every toggle so it tracks partial and
                // full selections.
                updateSelectAllButton();
                refreshModel();
            }
            return;
        }

        SeparationTask.OutputFile file = (SeparationTask.OutputFile) ((BaseListItem) item).getEntity();
        if (file != null && !Fusion.isEmpty(file.getUrl())) {
            // 显示播放/下载选择菜单
            String[] options = {"播放", "下载"};
            // Opens a two-option chooser. The chosen row's entity is read as the option's position
            // in options: 0 plays and 1 downloads.
            mActivity.enter(new StringCommonFragment(mActivity, action -> {
                int actionId = (int) ((BaseListItem) action).getEntity();
                switch (actionId) {
                    case 0: // 播放
                        playAudio(file);
                        break;
                    case 1: // 下载
                        downloadFile(file);
                        break;
                }
            }, options, "选择操作"));
        } else {
            // Spoken when the row has no entity or its file has no URL.
            Fusion.syncForceTTS("文件链接无效");
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // cmdStrId holds either a string resource id or one of the markers -1 and -2 set in
        // fillListView.
        int itemId = item.cmdStrId;

        if (itemId == -1) {
            // 全选/取消全选
            int totalCount = getSelectableItemCount();
            // If everything selectable is already selected, the selection is cleared. Otherwise,
            // including a partial selection, every URL-bearing file is reselected from scratch.
            if (selectedIndices.size() == totalCount) {
                // 取消全选
                selectedIndices.clear();
                refreshListView();
                Fusion.syncForceTTS("已取消全选");
            } else {
                // 全选所有有效项
                selectedIndices.clear();
                if (files != null) {
                    for (int i = 0; i < files.size(); i++) {
                        if (!Fusion.isEmpty(files.get(i).getUrl())) {
                            selectedIndices.add(i);
                        }
                    }
                }
                refreshListView();
                Fusion.syncForceTTS("已全选");
            }
        } else if (item.cmdStrId == -2) {
            // 批量下载
            isBatchDownloadMode = true;
            // Batch mode starts with every URL-bearing file selected, so an immediate right fling
            // downloads them all.
            selectedIndices.clear();
            // 默认全选
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (!Fusion.isEmpty(files.get(i).getUrl())) {
                        selectedIndices.add(i);
                    }
                }
            }
            Fusion.syncForceTTS("进入批量下载模式");
            refreshListView();
        } else if (itemId == R.string.audio_delete) {
            // The task is deleted only when the dialog reports confirm as true.
            ConfirmDialog.open(this, "确定要删除当前的任务吗？", (confirm) -> {
                if (confirm)
                    deleteTask();
            });
        } else if (itemId == R.string.resubmit) {
            ConfirmDialog.open(this, "确定要重新提交当前失败的任务吗？", (confirm) -> {
                if (confirm)
                    reSubmitTask();
            });
        }
    }

    private void deleteTask() {
        // Deletes with type 1. On success it leaves this screen and posts an event carrying the
        // task id, so the list removes that row instead of reloading.
        AIMusicHttpMethods.getInstance().deleteTask(new BaseSubscriber<ApiResponse>(mActivity, "正在删除任务...") {
            @Override
            public void onSuccessful(ApiResponse response) {
                Fusion.syncForceTTS("删除成功");
                back();
                RxBus.getInstance().post(new TaskDeleteEvent(Long.valueOf(task.getId()), 1));
            }
        }, task.getId(), 1);
    }

    private void reSubmitTask() {
        // On success it posts a refresh-style event of type 1, which makes the list fragment
        // reload its pages.
        AIMusicHttpMethods.getInstance().reSeparationSubmitTask(new BaseSubscriber<ApiResponse>(mActivity, "正在重新提交任务...") {
            @Override
            public void onSuccessful(ApiResponse response) {
                Fusion.syncForceTTS("提交成功");
                back();
                RxBus.getInstance().post(new TaskDeleteEvent(true, 1));
            }
        }, task.getId());
    }

    /**
     * 更新全选按钮的文本
     */
    private void updateSelectAllButton() {
        int selectedCount = selectedIndices.size();
        int totalCount = getSelectableItemCount();
        String selectAllText = (selectedCount == totalCount) ? "取消全选" : "全选";
        // Same label rule as fillListView, applied to the existing row with id -1 instead of
        // rebuilding the whole list.
        updateItem(-1, selectAllText, null, -1, false);
    }

    /**
     * 右滑进入下载界面
     */
    @Override
    public void onRightFling() {
        if (isBatchDownloadMode) {
            List<SeparationTask.OutputFile> selectedFiles = new ArrayList<>();
            if (files != null) {
                // Walks the set, so files arrive in the set's iteration order rather than list
                // order. Bounds and URL are rechecked before each file is added.
                for (Integer index : selectedIndices) {
                    if (index >= 0 && index < files.size()) {
                        SeparationTask.OutputFile file = files.get(index);
                        if (!Fusion.isEmpty(file.getUrl())) {
                            selectedFiles.add(file);
                        }
                    }
                }
            }

            // An empty selection speaks a prompt and stays on this screen.
            if (selectedFiles.isEmpty()) {
                Fusion.syncForceTTS("请至少选择一个音频");
                return;
            }

            mActivity.enter(new SourceSeparationBatchDownloadFragment(mActivity, selectedFiles, task));
        } else {
            // Outside batch mode the fling keeps the base behaviour.
            super.onRightFling();
        }
    }

    /**
     * 播放音频
     */
    private void playAudio(SeparationTask.OutputFile file) {
        String url = file.getUrl();
        if (Fusion.isEmpty(url)) {
            Fusion.syncForceTTS("音频链接为空");
            return;
        }

        // The file's type text is used as the playback title, falling back to 分离音频 when it is
        // empty.
        String name = file.getType();
        if (name == null || name.isEmpty()) {
            name = "分离音频";
        }

        // 使用播放Activity播放
        PlayUiActivity.intentActivity(mActivity, name, url, 1);
    }

    /**
     * 下载文件
     */
    private void downloadFile(SeparationTask.OutputFile file) {
        String fileUrl = file.getUrl();
        if (Fusion.isEmpty(fileUrl)) {
            Fusion.syncForceTTS("下载链接为空");
            return;
        }

        // 构建文件名
        String typeStr = file.getType();
        if (typeStr == null || typeStr.isEmpty()) {
            typeStr = "分离音频";
        }
        String fileName = typeStr;

        // 如果任务有文件名，添加到文件名前缀
        if (task.getFileName() != null && !task.getFileName().isEmpty()) {
            String baseName = task.getFileName();
            // 移除扩展名
            int lastDot = baseName.lastIndexOf('.');
            // Example: task name song.mp3 with type vocals gives song_vocals. A name like .mp3,
            // whose only dot is at position 0, keeps the whole name and gives .mp3_vocals.
            if (lastDot > 0) {
                baseName = baseName.substring(0, lastDot);
            }
            fileName = baseName + "_" + fileName;
        }

        // 跳转到下载Fragment
        mActivity.enter(new SourceSeparationDownloadFragment(mActivity, fileUrl, fileName, task.getId()));
    }

    @Override
    public String getPromptText() {
        return "任务详情";
    }
}

/*
 * Builds the result screen for one AI music task, plus a nested action screen for a single result
 * row. fillListView turns the task's TaskItem list, status, failure reason and request body into
 * rows. Row clicks are routed by the item's tag: 0 is audio, 2 is image and 3 is video. Command
 * rows drive batch selection, edit-again, resubmit and delete. Batch mode is shared state:
 * isBatchDownloadMode and selectedIndices are set by the -2 command, changed by row and select-all
 * clicks, read back by fillListView for labels, and consumed by a right fling. Resubmit and delete
 * call the HTTP layer, then leave this screen and notify the list through a callback or RxBus.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.TaskItem;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail.SonoAiSongInfoDetailFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicBatchDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicVideoDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.lyrics.LyricsStructureFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.GeneratePersonaFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditRouter;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.rx.events.TaskDeleteEvent;
import com.elvator.dmaudioeditor.ui.activity.ImageViewerActivity;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AI音乐任务项详情界面
 * 模块：AI音乐功能模块
 * 功能：显示AI音乐生成任务的详细信息和结果项列表，提供各种操作如选择、下载、编辑等
 * 特点：
 * 1. 支持多种任务类型的操作（音乐生成、歌词分析等）
 * 2. 提供批量下载功能
 * 3. 支持任务重新提交、删除等管理操作
 * 4. 内置结果预览和详情查看
 *
 */
public class AIMusicTaskItemFragment extends BaseFragment {
    /** 任务数据列表 */
    private final List<TaskItem> list;
    /** 任务名称 */
    private final String name;
    /** 任务ID */
    private final String taskId;
    /** 批量下载模式标志 */
    private boolean isBatchDownloadMode = false;

    /** 选中项索引集合 */
    private final Set<Integer> selectedIndices = new HashSet<>();
    /** 识别器类型 */
    private final RecognizerType type;
    /** 是否选择模式 */
    private final boolean select;
    /** 开始时间 */
    private final Date beginTime;
    /** 是否搜索模式 */
    private final boolean search;
    /** 任务状态 */
    private SeparationTaskStatus status;
    /** 识别器类型（用于业务逻辑） */
    private final RecognizerType recognizerType;
    /** 源ID */
    private final Long sourceId;
    /** 请求体JSON */
    private final String requestBody;
    /**
     * 列表刷新回调：任务重新提交成功后触发
     */
    private final Runnable listRefreshCallback;

    /**
     * 构造函数
     * @param activity 父Activity
     * @param type 识别器类型
     * @param name 任务名称
     * @param sourceId 源ID
     * @param audioItems 音频项列表
     * @param taskId 任务ID
     * @param select 是否选择模式
     * @param beginTime 开始时间
     * @param search 是否搜索模式
     * @param status 任务状态
     * @param recognizerType 识别器类型
     * @param requestBody 请求体
     */
    public AIMusicTaskItemFragment(CommonListActivity activity, RecognizerType type, String name, Long sourceId, List<TaskItem> audioItems, String taskId, boolean select, Date beginTime, boolean search, SeparationTaskStatus status, RecognizerType recognizerType, String requestBody) {
        // Delegates with a null refresh callback, so a successful resubmit falls back to posting a
        // TaskDeleteEvent on RxBus.
        this(activity, type, name, sourceId, audioItems, taskId, select, beginTime, search, status, recognizerType, requestBody, null);
    }

    /**
     * 完整构造函数（供需要列表级刷新的调用方使用）
     *
     * @param listRefreshCallback 任务重新提交成功后调用，传入后优先于 RxBus 通知
     */
    public AIMusicTaskItemFragment(CommonListActivity activity, RecognizerType type, String name, Long sourceId, List<TaskItem> audioItems, String taskId, boolean select, Date beginTime, boolean search, SeparationTaskStatus status, RecognizerType recognizerType, String requestBody, Runnable listRefreshCallback) {
        super(activity);
        this.name = name;
        // The caller's list reference is stored as is. selectedIndices holds positions into it, so
        // reordering it while batch mode is active would make stored selections point at other
        // items; onRightFling only drops indices that fall out of range.
        this.list = audioItems;
        this.type = type;
        this.taskId = taskId;
        this.select = select;
        this.beginTime = beginTime;
        this.sourceId = sourceId;
        this.search = search;
        this.status = status;
        // recognizerType falls back to type when null. Edit-again, the generate-audio label and
        // resubmit visibility read recognizerType, while batch-download visibility, the result
        // detail screen and the downloads use type.
        this.recognizerType = recognizerType != null ? recognizerType : type;
        this.requestBody = requestBody;
        // When non-null, this callback replaces the RxBus event after a successful resubmit and
        // runs before the screen goes back.
        this.listRefreshCallback = listRefreshCallback;
    }

    /**
     * 填充任务项详情界面列表
     * 根据是否批量下载模式显示不同的列表内容
     * 
     * @param listItems 列表项容器
     */
    @Override
    public void fillListView(List<ListItem> listItems) {
        // 显示失败原因（如果有）
        if (status == SeparationTaskStatus.failed && !Fusion.isEmpty(failureReason)) {
            // The failure row comes first in both modes and only appears for failed status with a
            // non-empty reason, which setFailureReason must supply before the list is filled.
            listItems.add(new CmdListItem(R.string.remark, "失败原因", failureReason));
        }
        
        if (isBatchDownloadMode) {
            // 批量下载模式：显示全选和多选选项
            boolean isAllSelected = selectedIndices.size() == getSelectableItemCount();
            // -1 is a command id local to this screen, shared with onCmdItemClicked and
            // updateSelectAllButton. The label compares counts: with 3 audio items and 2 selected
            // it reads 全选. With no audio items both counts are 0, so it reads 取消全选.
            listItems.add(new CmdListItem(-1, isAllSelected ? "取消全选" : "全选"));
            
            // 添加列表项（只添加音频类型的项）
            for (int i = 0; i < list.size(); i++) {
                TaskItem item = list.get(i);
                // Rows are filtered here, but selectedIndices holds positions in the full list.
                // With tags [0, 1, 0], the second audio row is index 2, not display row 1.
                if (item.getTag() == 0) { // 只支持音频类型
                    // The label is recomputed from selectedIndices on every fill, so select-all,
                    // which only edits the set, shows up once the list is refilled.
                    item.setDescription2(selectedIndices.contains(i) ? "已选择" : "未选择");
                    listItems.add(item);
                }
            }
            
            // The remark row points the user to the right fling that onRightFling turns into the
            // batch download screen.
            listItems.add(new CmdListItem(R.string.remark, "批量下载说明", "批量下载界面，可多选，右滑进入下载界面"));
        } else {
            // 普通模式：显示普通列表项
            if (!Fusion.isEmpty(list)) {
                // Normal mode lists every item whatever its tag; onDataItemClicked then routes
                // each by tag.
                listItems.addAll(list);
                
                // 添加批量下载功能（非选择模式且支持批量下载）
                if (!select && type != null && type != RecognizerType.SONO_AI_LYRICS && 
                    type != RecognizerType.SONO_AI_MP4 && type != RecognizerType.SEED_AUDIO_GENERATE) {
                    // -2 is the second local command id. This row only appears when results exist,
                    // outside select mode, and for types other than lyrics, MP4 and seed-audio
                    // generation.
                    listItems.add(new CmdListItem(-2, "批量下载", "点击进入批量下载模式"));
                }
            }

            // 可回溯的生成任务显示“再次编辑”，生成音频则显示“再次生成”。
            if (!select && canEditAgain()) {
                // Tested against recognizerType, which differs from type only when the caller
                // passed a separate non-null value.
                boolean isGenerateAudio = recognizerType == RecognizerType.SEED_AUDIO_GENERATE;
                listItems.add(new CmdListItem(R.string.ai_music_task_edit_again,
                        isGenerateAudio ? "再次生成" : "再次编辑",
                        isGenerateAudio ? "使用当前任务参数进入生成有声作品界面" : "根据原任务参数进入对应编辑界面，修改后重新提交"));
            }

            // 重新提交功能（有任务类型且不为空任务）
            if (!select && (type != null || recognizerType != null)) {
                // Resubmit is only offered for an empty result list in failed or not_found status.
                // Delete below appears for any non-select task with a known type.
                if (Fusion.isEmpty(list) && (status == SeparationTaskStatus.failed || status == SeparationTaskStatus.not_found)) {
                    listItems.add(new CmdListItem(R.string.resubmit, "重新提交"));
                }
                // 删除任务功能
                listItems.add(new CmdListItem(R.string.audio_delete, "删除任务"));
            }
        }
    }

    /**
     * 获取可选择的项目数量
     * 只统计可下载的音频项
     * 
     * @return 可选择项目数量
     */
    private int getSelectableItemCount() {
        // Counts tag-0 items, the same set that select-all and batch entry fill.
        // selectedIndices.size() therefore equals this count exactly when every audio item is
        // selected.
        int count = 0;
        for (TaskItem item : list) {
            if (item.getTag() == 0) { // 只统计音频类型
                count++;
            }
        }
        return count;
    }

    /** 失败原因 */
    private String failureReason;

    /**
     * 设置失败原因
     * @param reason 失败原因描述
     */
    public void setFailureReason(String reason) {
        // Must be called before the list is filled for the failure row to appear.
        this.failureReason = reason;
    }

    /**
     * 判断当前生成任务是否支持再次编辑/再次生成。
     *
     * @return true 表示可以回到原生成编辑流程。
     */
    private boolean canEditAgain() {
        // Repeats the select check so the method holds on its own. It also needs the router to
        // support recognizerType and a non-empty stored request body to prefill the editor.
        return !select && AIMusicTaskEditRouter.supportsEdit(recognizerType) && !Fusion.isEmpty(requestBody);
    }

    /**
     * 数据项点击事件处理
     * 根据项目类型执行相应操作，支持批量下载和结果查看
     * 
     * @param listItem 被点击的列表项
     */
    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (isBatchDownloadMode) {
            // 批量下载模式：切换选中状态
            TaskItem clickedItem = (TaskItem) listItem;
            // Batch mode lists only audio rows, so this check just ignores any other item that
            // arrives here.
            if (clickedItem.getTag() == 0) { // 只支持音频类型
                // 找到当前项在原列表中的位置
                int originalIndex = list.indexOf(clickedItem);
                // indexOf maps the clicked row back to its position in list by equals and returns
                // the first match. -1 means the item is no longer in list, and the click is then
                // ignored.
                if (originalIndex >= 0) {
                    // selectedIndices.remove(originalIndex) on a Set boxes the int to an Integer,
                    // so it removes that value rather than an element at a position.
                    if (selectedIndices.contains(originalIndex)) {
                        // 取消选中
                        selectedIndices.remove(originalIndex);
                        clickedItem.setDescription2("未选择");
                        Fusion.syncForceTTS("未选择");
                    } else {
                        // 选中
                        selectedIndices.add(originalIndex);
                        clickedItem.setDescription2("已选择");
                        Fusion.syncForceTTS("已选择");
                    }
                    // 更新全选按钮状态
                    updateSelectAllButton();
                    // 刷新列表显示
                    refreshModel();
                }
            }
        } else {
            // Outside batch mode rows are tried in this order: numbered result rows, then image,
            // then video. Anything else opens AIMusicTaskItemDetailFragment.
            TaskItem taskItem = (TaskItem) listItem;
            // 处理任务结果项（有索引ID的项）
            if (!Fusion.isEmpty(taskItem.getId())) {
                // Result rows carry a 1-based numeric id, and parseInt throws on non-numeric text.
                // For example, id "3" opens the detail screen at index 2.
                int index = Integer.parseInt(taskItem.getId());
                // 进入SONO AI歌曲详情页面
                mActivity.enter(new SonoAiSongInfoDetailFragment(mActivity, taskId, sourceId, index - 1, select, type));
                return;
            }
            // Image rows pass their info text to the viewer as the image source.
            if (taskItem.getTag() == 2) {
                // 处理图片类型：在应用内查看图片
                if (beginTime != null && System.currentTimeMillis() - beginTime.getTime() > 15 * 24 * 60 * 60 * 1000L) {
                    // Links older than 15 days from beginTime count as expired: 15*24*60*60*1000L
                    // is 1,296,000,000 ms, and the final long factor makes the product a long. A
                    // null beginTime skips the check.
                    Fusion.syncTTS("当前图片链接已失效，无法查看");
                    return;
                }
                // Image rows open the in-app viewer directly and never reach the nested action
                // screen.
                ImageViewerActivity.start(mActivity, taskItem.getInfo());
            } else if (taskItem.getTag() == 3) {
                // 处理视频类型：下载视频文件
                String videoFileName = Fusion.isEmpty(this.name) ? taskItem.getTitle() : this.name + "_" + taskItem.getTitle();
                // Video rows skip the action screen and go straight to download. With name "Song"
                // and title "v1" the file name is Song_v1; with an empty name it is just v1.
                mActivity.enter(new AIMusicVideoDownloadFragment(mActivity, taskItem.getInfo(), videoFileName, type, taskId));
            } else {
                // 处理其他类型：进入详情页面
                mActivity.enter(new AIMusicTaskItemDetailFragment(mActivity, taskItem, type, taskId));
            }
        }
    }

    /**
     * 命令项点击事件处理
     * 处理全选、批量下载、重新提交等操作
     * 
     * @param item 被点击的命令项
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Commands are matched by cmdStrId: the two negative ids are local to this screen, and the
        // rest are string resource ids.
        if (item.cmdStrId == -1) {
            // 全选/取消全选功能：切换当前选择状态
            int selectableCount = getSelectableItemCount();
            // The toggle uses the same count comparison as the label. With zero audio items, the
            // first press therefore clears an already empty set.
            if (selectedIndices.size() == selectableCount) {
                // 当前已全选，执行取消全选
                selectedIndices.clear();
                refreshListView();
                Fusion.syncForceTTS("已取消全选");
            } else {
                // 当前未全选，执行全选
                selectedIndices.clear();
                // Select-all clears first, so no stale index survives, then adds every audio
                // position.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getTag() == 0) { // 只选择音频类型
                        selectedIndices.add(i);
                    }
                }
                refreshListView();
                Fusion.syncForceTTS("已全选");
            }
        } else if (item.cmdStrId == -2) {
            // 进入批量下载模式
            isBatchDownloadMode = true;
            // Entering batch mode starts with every audio item selected. The flag is only ever set
            // to true, so it stays on for the life of this fragment instance.
            selectedIndices.clear();
            // 默认全选
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTag() == 0) { // 只选择音频类型
                    selectedIndices.add(i);
                }
            }
            Fusion.syncForceTTS("已进入批量下载模式");
            refreshListView();
        } else if (item.cmdStrId == R.string.ai_music_task_edit_again) {
            // 进入原生成编辑界面，预填历史参数并允许用户调整。
            AIMusicTaskEditRouter.enterEdit(mActivity, recognizerType, requestBody);
        } else if (item.cmdStrId == R.string.resubmit) {
            // 重新提交任务
            ConfirmDialog.open(this, "确定要重新提交当前失败的任务吗？", confirm -> {
                // The dialog holds the request until the user confirms; cancelling sends nothing.
                if (confirm) {
                    reSubmitTask();
                }
            });
        } else if (item.cmdStrId == R.string.audio_delete) {
            // 删除任务
            ConfirmDialog.open(this, "确定要删除当前的任务吗？", confirm -> {
                if (confirm) {
                    deleteTask();
                }
            });
        }
    }

    /**
     * 删除任务
     * 调用API删除当前任务，删除成功后返回上一页面并发送删除事件
     */
    private void deleteTask() {
        // Deletes by sourceId with 0 as the second argument. On success it speaks a confirmation,
        // leaves this screen and posts TaskDeleteEvent with the same pair so list screens can
        // react.
        AIMusicHttpMethods.getInstance().deleteTask(new BaseSubscriber<ApiResponse>(mActivity, "正在删除任务...") {
            @Override
            public void onSuccessful(ApiResponse value) {
                Fusion.syncForceTTS("删除成功");
                AIMusicTaskItemFragment.this.back();
                // 发送任务删除事件，通知列表界面更新
                RxBus.getInstance().post(new TaskDeleteEvent(sourceId, 0));
            }
        }, sourceId, 0);
    }

    /**
     * 重新提交任务
     * 调用API重新提交失败的任务，提交成功后启动心跳检查并刷新列表
     */
    private void reSubmitTask() {
        // Resubmits by sourceId. On success it starts TaskCompletionChecker's heartbeat and
        // refreshes the list through the callback, or else through an RxBus TaskDeleteEvent(true,
        // 0), before going back.
        AIMusicHttpMethods.getInstance().reSubmitTask(new BaseSubscriber<ApiResponse>(mActivity, "正在重新提交任务...") {
            @Override
            public void onSuccessful(ApiResponse value) {
                // 启动任务完成状态检查心跳
                TaskCompletionChecker.getInstance().startHeartbeat();
                Fusion.syncForceTTS("提交成功");
                if (listRefreshCallback != null) {
                    // 调用方传入的回调：直接刷新列表
                    listRefreshCallback.run();
                } else {
                    // 回退方案：通过事件总线通知
                    RxBus.getInstance().post(new TaskDeleteEvent(true, 0));
                }
                // Navigation back comes last, after the list has been told to refresh.
                AIMusicTaskItemFragment.this.back();
            }
        }, sourceId);
    }

    /**
     * 更新全选按钮显示状态
     * 根据当前选择状态更新按钮文本
     */
    private void updateSelectAllButton() {
        // Edits the label of the select-all row already in the activity's list instead of
        // refilling it. It stops at the first -1 command row, and nothing changes if none is
        // present.
        List<ListItem> items = mActivity.getListItems();
        if (!Fusion.isEmpty(items)) {
            for (ListItem item : items) {
                if (item instanceof CmdListItem) {
                    CmdListItem cmdItem = (CmdListItem) item;
                    if (cmdItem.cmdStrId == -1) {
                        // 更新全选按钮文本：根据当前选择状态显示相应文本
                        boolean isAllSelected = selectedIndices.size() == getSelectableItemCount();
                        // cmdStr is changed in place on the existing row object, using the same
                        // count comparison as fillListView.
                        cmdItem.cmdStr = isAllSelected ? "取消全选" : "全选";
                        refreshModel();
                        return;
                    }
                }
            }
        }
    }

    /**
     * 右滑事件处理
     * 在批量下载模式下，进入批量下载界面
     */
    @Override
    public void onRightFling() {
        if (isBatchDownloadMode) {
            // 验证选择列表
            List<TaskItem> selectedItems = new ArrayList<>();
            // Selections are rechecked here: indices outside list, non-audio items and items
            // without an info link are dropped silently. selectedItems follows HashSet iteration
            // order, which is not guaranteed to match list order.
            for (Integer index : selectedIndices) {
                if (index >= 0 && index < list.size()) {
                    TaskItem item = list.get(index);
                    if (item.getTag() == 0 && !Fusion.isEmpty(item.getInfo())) {
                        selectedItems.add(item);
                    }
                }
            }
            
            // If nothing survives the checks, the user is told and stays on this screen.
            if (selectedItems.isEmpty()) {
                Fusion.syncForceTTS("请至少选择一个音频");
                return;
            }
            
            // 进入批量下载界面
            mActivity.enter(new AIMusicBatchDownloadFragment(mActivity, selectedItems, type, taskId, name, sourceId));
        } else {
            // Outside batch mode the fling keeps the base fragment's behaviour.
            super.onRightFling();
        }
    }

    /**
     * 获取界面提示文本
     * @return 界面功能描述
     */
    @Override
    public String getPromptText() {
        return "任务结果详情界面";
    }

    /**
     * AI音乐任务项详情Fragment
     * 用于显示单个任务结果的详细信息和操作选项
     */
    public class AIMusicTaskItemDetailFragment extends BaseFragment {
        /** 任务项数据 */
        private final TaskItem item;
        /** 识别器类型 */
        private final RecognizerType recognizerType;
        /** 任务ID */
        private final String taskId;

        /**
         * Non-static inner class, so it reads the outer fragment's select, search, name and
         * beginTime directly. Its recognizerType field shadows the outer one and receives the
         * outer type, so the seed-audio check below tests type.
         */
        public AIMusicTaskItemDetailFragment(CommonListActivity activity, TaskItem item, RecognizerType recognizerType, String taskId) {
            super(activity);
            this.item = item;
            this.recognizerType = recognizerType;
            this.taskId = taskId;
        }

        /**
         * 填充详情界面列表
         * 根据不同的标签类型显示不同的操作选项，提供播放、下载、编辑等功能
         *
         * @param listItems 列表项容器
         */
        @Override
        public void fillListView(List<ListItem> listItems) {
            // Rows depend on the item's tag: 0 audio, 1 lyrics, 3 video. Any other tag gets an
            // empty screen, including 2, which the outer screen sends to the image viewer instead.
            int tag = item.getTag();
            switch (tag) {
                case 0:
                    // 处理SunoData数据类型
                    if (select) {
                        // The select row only appears when the outer screen was opened in select
                        // mode, and picking it hands the result back through a SelectEvent.
                        listItems.add(new CmdListItem(R.string.ai_music_select, mActivity.getString(R.string.ai_music_select)));
                    }
                    // 种子音频生成出来的音频不显示人物设定。
                    if (recognizerType != RecognizerType.SEED_AUDIO_GENERATE) {
                        listItems.add(new CmdListItem(R.string.ai_music_persona_generate, mActivity.getString(R.string.ai_music_persona_generate)));
                    }
                    listItems.add(new CmdListItem(R.string.record_play, "播放"));
                    listItems.add(new CmdListItem(R.string.ai_music_download_url, mActivity.getString(R.string.ai_music_download_url)));
                    break;
                case 1:
                    // 处理歌词生成数据类型
                    if (select) {
                        listItems.add(new CmdListItem(R.string.ai_music_select, mActivity.getString(R.string.ai_music_select)));
                    }
                    // Lyrics offer three views of the item's info text: the text without markers,
                    // a copy of the raw text, and its section structure.
                    listItems.add(new CmdListItem(R.string.ai_music_check_lyc, mActivity.getString(R.string.ai_music_check_lyc)));
                    listItems.add(new CmdListItem(R.string.ai_music_copy_lyc, mActivity.getString(R.string.ai_music_copy_lyc)));
                    listItems.add(new CmdListItem(R.string.ai_music_check_lyc_section, mActivity.getString(R.string.ai_music_check_lyc_section)));
                    break;
                // Video items only offer download, which the click handler routes to the video
                // downloader by tag 3.
                case 3:
                    // 处理视频类型
                    listItems.add(new CmdListItem(R.string.ai_music_download_url, mActivity.getString(R.string.ai_music_download_url)));
                    break;
            }
        }

        /**
         * 命令项点击事件处理
         * 处理各种操作：选择、播放、下载、编辑等
         *
         * @param item 被点击的命令项
         */
        @Override
        public void onCmdItemClicked(CmdListItem item) {
            switch (item.cmdStrId) {
                case R.string.ai_music_persona_generate:
                    // 生成人物设定
                    String personaAudioId = this.item.getId();
                    // The persona audio id prefers a non-empty id inside sunoData and otherwise
                    // keeps the item's own id.
                    if (this.item.getSunoData() != null && !Fusion.isEmpty(this.item.getSunoData().getString("id"))) {
                        personaAudioId = this.item.getSunoData().getString("id");
                    }
                    mActivity.enter(new GeneratePersonaFragment(mActivity, true, personaAudioId, taskId));
                    break;
                case R.string.ai_music_download_url:
                    // 下载链接
                    String generatedFileName = AIMusicTaskItemFragment.this.name;
                    // The file name is name_title when the outer task has a name, else the bare
                    // title.
                    if (Fusion.isEmpty(generatedFileName)) {
                        generatedFileName = this.item.getTitle();
                    } else {
                        generatedFileName = generatedFileName + "_" + this.item.getTitle();
                    }
                    // Tag 3 picks the video downloader; every other tag uses the audio downloader
                    // with the same file name and link.
                    if (this.item.getTag() == 3) {
                        // 视频文件下载
                        mActivity.enter(new AIMusicVideoDownloadFragment(mActivity, this.item.getInfo(), generatedFileName, recognizerType, taskId));
                    } else {
                        // 音频文件下载
                        mActivity.enter(new AIMusicDownloadFragment(mActivity, this.item.getInfo(), generatedFileName, recognizerType, taskId));
                    }
                    break;
                case R.string.ai_music_select:
                    // 选择
                    if (AIMusicTaskItemFragment.this.search) {
                        // In search mode this action screen is closed before the event is posted.
                        back();
                    }
                    // Audio selections carry the audio id, task id, title and link. The id uses
                    // the same sunoData preference as persona generation, and the title falls back
                    // to the item title when the task name is empty. Other tags post only the info
                    // text.
                    if (this.item.getTag() == 0) {
                        // 如果为SunoData类型
                        String sunoTitle = AIMusicTaskItemFragment.this.name;
                        if (Fusion.isEmpty(sunoTitle)) {
                            sunoTitle = this.item.getTitle();
                        }
                        String audioId = this.item.getId();
                        if (this.item.getSunoData() != null && !Fusion.isEmpty(this.item.getSunoData().getString("id"))) {
                            audioId = this.item.getSunoData().getString("id");
                        }
                        // 构建选择事件，包含音频ID、任务ID、标题、链接等信息
                        RxBus.getInstance().post(new SelectEvent(audioId, taskId, sunoTitle, this.item.getInfo(), null));
                    } else {
                        // 发送简化的选择事件
                        RxBus.getInstance().post(new SelectEvent(this.item.getInfo()));
                    }
                    break;
                case R.string.ai_music_copy_lyc:
                    // 复制歌词
                    AEApplication.getInstance().setTempCopyAIPrompt(this.item.getInfo());
                    // The info text goes both into the application's temporary AI prompt and to
                    // the clipboard under the label ai_music_lyc.
                    ToolUtil.copyText(mActivity, "ai_music_lyc", this.item.getInfo());
                    break;
                case R.string.ai_music_check_lyc:
                    // 查看歌词内容（移除歌词标记）
                    String lyricsText = ToolUtil.removeLyricsMarkers(this.item.getInfo());
                    // Markers are stripped only for this view; copying keeps the raw text.
                    ContentDetailEditor.start(mActivity, lyricsText, "");
                    break;
                case R.string.ai_music_check_lyc_section:
                    // 查看歌词结构
                    mActivity.enter(new LyricsStructureFragment(mActivity, this.item.getTitle(), this.item.getInfo()));
                    break;
                case R.string.record_play:
                    // 播放
                    if (beginTime != null && System.currentTimeMillis() - beginTime.getTime() > 15 * 24 * 60 * 60 * 1000L) {
                        // Playback uses the same 15-day window from the outer beginTime as image
                        // viewing. A null beginTime skips the check and plays.
                        Fusion.syncTTS("当前下载链接已失效，无法播放");
                        return;
                    }
                    // Plays the item's info link with the item's title shown in the player.
                    PlayUiActivity.intentActivity(mActivity, this.item.getTitle(), this.item.getInfo(), 1);
                    break;
            }
        }

        /**
         * 获取界面提示文本
         * @return 界面功能描述
         */
        @Override
        public String getPromptText() {
            return "操作界面";
        }
    }
}

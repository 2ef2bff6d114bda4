/*
 * Lists the user's separation tasks page by page from the server, optionally filtered by a
 * keyword, and opens a detail screen for finished tasks. A search row, shown only when there is no
 * keyword, opens a new instance of this list with the entered keyword, and a refresh row reloads.
 * syncItems fetches each page and hands it to setItems with its page number. The fragment
 * subscribes to TaskDeleteEvent, so actions on the detail screen either reload the list or drop
 * the deleted task's row.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.tasks;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeparationTask;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.TaskDeleteEvent;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;
import java.util.stream.Collectors;

public class SourceSeparationTaskListFragment extends CommonPageListFragment {

    /**
     * Null or empty means an unfiltered list. The keyword is also sent with every page request.
     */
    private final String keyword;

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Without this subscription, rxBusEvent would receive no TaskDeleteEvent.
        addObservable(TaskDeleteEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof TaskDeleteEvent) {
            TaskDeleteEvent event = (TaskDeleteEvent) object;
            // Refresh events reload the list only for type 1. Other events remove the row whose
            // task id matches.
            if (event.isRefresh()) {
                if (event.getType() == 1) {
                    refresh();
                }
            } else {
                if (event.getType() == 1 && !Fusion.isEmpty(items)) {
                    items.removeIf(item -> ((SeparationTask) item.getEntity()).getId() == event.getTaskId());
                    refreshListView();
                    // If the removed task was the last row, the screen is left and 暂无任务 is spoken.
                    if (Fusion.isEmpty(items)) {
                        back();
                        Fusion.syncForceTTS("暂无任务");
                    }
                }
            }
        }
    }

    public SourceSeparationTaskListFragment(CommonListActivity activity, String keyword) {
        super(activity);
        this.keyword = keyword;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The search row is hidden inside a result list, so searches never nest.
        if (Fusion.isEmpty(keyword)) {
            listModel.add(new CmdListItem(R.string.search, mActivity.getString(R.string.search)));
        }
        listModel.add(new CmdListItem(R.string.refresh, mActivity.getString(R.string.refresh)));
        super.fillListView(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.search) {
            // Accepts 1 to 50 characters. The validator returns an error message, or null for
            // valid input.
            InputDialog.openInput(this, "请输入任务名称关键字", "", 1, new Validator() {
                @Override
                public String isValid(String str) {
                    if (Fusion.isEmpty(str)) {
                        return "输入内容不可为空!";
                    }
                    if (str.length() > 50) {
                        return "最多可输入50个字符";
                    }
                    return null;
                }

                @Override
                public String getLimitString() {
                    return "输入内容不可为空，最多可输入50个字符";
                }

                @Override
                public int getMaxLength() {
                    return 50;
                }

                @Override
                public boolean isMultiLine() {
                    return false;
                }
            }, input -> {
                // Each search opens a fresh list fragment with the keyword rather than filtering
                // this one.
                mActivity.enter(new SourceSeparationTaskListFragment(mActivity, input));
            });
        } else if (item.cmdStrId == R.string.refresh) {
            refresh();
        } else {
            super.onCmdItemClicked(item);
        }
    }

    @Override
    protected void syncItems(int page) {
        AIMusicHttpMethods.getInstance().getMySeparationTasks(new BaseSubscriber<QueryResponse<SeparationTask>>(getBaseActivity(),
                "正在获取任务", (retry -> {
            if (retry) {
                syncItems(page);
            }
        })) {
            @Override
            protected void onSuccessful(QueryResponse<SeparationTask> response) {
                // Each task becomes a row using its own item and description text, with the task
                // as the entity that onItemClicked reads.
                List<BaseListItem> list = response.getItems().stream().map(item -> new BaseListItem(item.getItem(), item.getDescription(), item)).collect(Collectors.toList());
                setItems(list, response.getPage());

                // The refresh confirmation is spoken once and the flag is cleared, so later page
                // loads stay silent.
                if (needRefresh) {
                    needRefresh = false;
                    Fusion.syncTTS("刷新成功");
                }
            }

            @Override
            protected void onContentNull() {
                // An empty result leaves the screen. The spoken message depends on whether a
                // keyword was used.
                back();
                if (!Fusion.isEmpty(keyword)) {
                    Fusion.syncForceTTS("没有搜索到结果");
                } else {
                    Fusion.syncForceTTS("暂无任务");
                }
            }
        }, page, keyword);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        SeparationTask task = (SeparationTask) item.getEntity();

        SeparationTaskStatus status = task.getStatus();

        if (status == null) {
            Fusion.syncForceTTS("任务状态未知");
            return;
        }

        // Waiting, processing, distributing and both backup statuses count as not ready: the
        // status description is spoken and the detail screen is not opened.
        if (status == SeparationTaskStatus.waiting
                || status == SeparationTaskStatus.processing
                || status == SeparationTaskStatus.distributing
                || status == SeparationTaskStatus.databackupfail
                || status == SeparationTaskStatus.databackup) {
            Fusion.syncForceTTS("任务" + status.getDescription() + "，请稍后查看");
            return;
        }

        // Every other status, including failed and not_found, opens the detail screen, where
        // resubmission may be offered.
        mActivity.enter(new SourceSeparationTaskDetailFragment(mActivity, task));
    }

    @Override
    public String getPromptText() {
        return "任务中心列表";
    }
}

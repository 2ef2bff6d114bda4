/*
 * Lists the user's broadcast-drama projects page by page from the server, with commands above the
 * list to create a project or reload it. Creating asks for a title, checks it with TitleValidator
 * and saves a new project remotely. Opening a list entry first fetches that project by id. Both
 * creating and opening then enter the workspace page with the project the server returned. Loading
 * fills the paged list through setItems with the page the server reports.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class BroadcastDramaProjectListFragment extends CommonPageListFragment {
    public BroadcastDramaProjectListFragment(CommonListActivity activity) { super(activity); }

    /**
     * The two command rows go first; the base class then appends the loaded project rows.
     */
    @Override public void fillListView(List<ListItem> listModel) {
        listModel.add(new CmdListItem(R.string.ai_audio_project_create, "新建有声项目", "建立作品设定、角色库与声音分镜"));
        listModel.add(new CmdListItem(R.string.refresh, "刷新项目"));
        super.fillListView(listModel);
    }

    @Override public void onCmdItemClicked(CmdListItem item) {
        // The base class handles its own commands first; only the two ids below are handled here.
        super.onCmdItemClicked(item);
        if (item.cmdStrId == R.string.ai_audio_project_create) InputDialog.openInput(this, "请输入作品名称", "", 1, new TitleValidator(), this::createProject);
        else if (item.cmdStrId == R.string.refresh) syncItems(1);
    }

    private void createProject(String title) {
        // The title is trimmed before saving, matching how TitleValidator measures it.
        BroadcastDramaProject project = new BroadcastDramaProject(); project.setTitle(title.trim());
        AIMusicHttpMethods.getInstance().saveDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject>>(mActivity, "正在创建项目") {
            @Override protected void onSuccessful(DataResponse<BroadcastDramaProject> data) {
                // Enters the workspace with the server's returned project rather than the local
                // one, then reloads this list so the new project appears when the user comes back.
                BroadcastDramaProjectListFragment.this.mActivity.enter(new BroadcastDramaWorkspaceFragment(BroadcastDramaProjectListFragment.this.mActivity, data.getObject())); BroadcastDramaProjectListFragment.this.refresh();
            }
        }, project);
    }

    @Override protected void syncItems(int page) {
        AIMusicHttpMethods.getInstance().listDramaProjects(new BaseSubscriber<QueryResponse<BroadcastDramaProject>>(mActivity, "正在加载项目") {
            @Override protected void onSuccessful(QueryResponse<BroadcastDramaProject> data) {
                List items = new ArrayList<>();
                // Each row shows the title, with status, character count and revision as the
                // subtitle; the project itself is kept as the row's entity for the click handler.
                for (BroadcastDramaProject project : data.getItems()) items.add(new BaseListItem(project.getTitle(), project.getStatusName() + "，角色 " + project.getCharacters().size() + " 个，版本 " + project.getRevision(), project));
                BroadcastDramaProjectListFragment.this.setItems(items, data.getPage());
            }
            // An empty response clears the list and passes no page.
            @Override protected void onContentNull() { BroadcastDramaProjectListFragment.this.setItems(new ArrayList<>(), null); }
        }, page);
    }

    @Override protected void onItemClicked(BaseListItem item) {
        BroadcastDramaProject project = (BroadcastDramaProject) item.getEntity();
        // The list entry is used only for its id; the workspace gets the freshly fetched project.
        AIMusicHttpMethods.getInstance().getDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject>>(mActivity, "正在打开项目") {
            @Override protected void onSuccessful(DataResponse<BroadcastDramaProject> data) { BroadcastDramaProjectListFragment.this.mActivity.enter(new BroadcastDramaWorkspaceFragment(BroadcastDramaProjectListFragment.this.mActivity, data.getObject())); }
        }, project.getId());
    }

    @Override public String getPromptText() { return "有声智能分镜项目"; }

    private static class TitleValidator implements Validator {
        /**
         * Returns an error message when invalid and null when valid. A null, empty or
         * whitespace-only title is rejected, and so is one longer than 100 characters after
         * trimming.
         */
        @Override public String isValid(String value) {
            if (Fusion.isEmpty(value) || Fusion.isEmpty(value.trim())) return "作品名称不能为空";
            if (value.trim().length() > 100) return "作品名称最多100个字符";
            return null;
        }
        @Override public String getLimitString() { return "作品名称不能为空，最多100个字符"; }
        /**
         * Caps input at 100 characters, the same limit isValid checks.
         */
        @Override public int getMaxLength() { return 100; }
        @Override public boolean isMultiLine() { return false; }
    }
}

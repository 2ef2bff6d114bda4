/*
 * Lists five categories of the user's works and opens ProjectManagerListFragment for the one
 * tapped, passing a numeric category code and the select flag given to the constructor.
 */
package com.elvator.dmaudioeditor.module.manager.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class ProjectManagerTypeFragment extends BaseFragment {
    /**
     * Passed unchanged to every list this screen opens; the one-argument constructor leaves it
     * false.
     */
    private boolean select = false;
    public ProjectManagerTypeFragment(CommonListActivity activity) {
        super(activity);
    }

    public  ProjectManagerTypeFragment(CommonListActivity activity, boolean select) {
        super(activity);
        this.select = select;
    }

    @Override
    public void fillListView(List<ListItem>itemList) {
        itemList.add(new CmdListItem(R.string.project_manager_my_create, mActivity.getString(R.string.project_manager_my_create)));
        itemList.add(new CmdListItem(R.string.project_manager_my_record, mActivity.getString(R.string.project_manager_my_record)));
        itemList.add(new CmdListItem(R.string.project_manager_my_modify, mActivity.getString(R.string.project_manager_my_modify)));
        itemList.add(new CmdListItem(R.string.ai_music_my_creations, mActivity.getString(R.string.ai_music_my_creations)));
        itemList.add(new CmdListItem(R.string.ai_source_separation_my_creations, mActivity.getString(R.string.ai_source_separation_my_creations)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // The category codes do not follow menu order: create is 1, modify 0, record 2, AI music 3
        // and source separation 4.
        switch(cmdListItem.cmdStrId) {
            case R.string.project_manager_my_create:
                mActivity.enter(new ProjectManagerListFragment(mActivity, 1, select));
                break;
            case R.string.project_manager_my_modify:
                mActivity.enter(new ProjectManagerListFragment(mActivity, 0, select));
                break;
            case R.string.project_manager_my_record:
                mActivity.enter(new ProjectManagerListFragment(mActivity, 2, select));
                break;
            case R.string.ai_music_my_creations:
                mActivity.enter(new ProjectManagerListFragment(mActivity, 3, select));
                break;
            case R.string.ai_source_separation_my_creations:
                mActivity.enter(new ProjectManagerListFragment(mActivity, 4, select));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Expects a BaseListItem whose entity is a ProjectExportType; any other item throws
        // ClassCastException. This path opens the list by enum value and passes no select flag.
        BaseListItem listItem = (BaseListItem)item;
        ProjectExportType value = (ProjectExportType)listItem.getEntity();
        mActivity.enter(new ProjectManagerListFragment(mActivity, value));
    }

    @Override
    public String getPromptText() {
        return "我的作品";
    }
}

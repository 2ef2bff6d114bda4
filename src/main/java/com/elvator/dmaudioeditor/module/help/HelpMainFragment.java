/*
 * Top help menu offering two entries, one leading to the lecture list and one to the root
 * help-document list. The click handler dispatches on the menu id of the tapped row and enters the
 * matching fragment.
 */
package com.elvator.dmaudioeditor.module.help;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class HelpMainFragment extends CommonListFragment {

    public HelpMainFragment(CommonListActivity activity) {
        super(activity);
 	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MenuItem(R.string.help_tips, mActivity));
		listModel.add(new MenuItem(R.string.help_doc, mActivity));
	}
	
	@Override
	public void onDataItemClicked(ListItem listItem) {
		// Only MenuItem rows react; other row types and unmatched ids do nothing.
		if(listItem instanceof MenuItem) {
			switch(((MenuItem)listItem).menuId) {
				case R.string.help_beta_remake: {
					String markContent = mActivity.getString(R.string.bata_remark_desc);
					ToolUtil.intentContentDetail(mActivity, markContent, "公测版说明");
				}
				break;
				case R.string.help_tips:
					mActivity.enter(new HelpLectureFragment(mActivity));
					break;
				case R.string.help_doc:
					mActivity.enter(new HelpDocListFragment(mActivity, "帮助文档"));
					break;
			}
		}
	}

	@Override
	public String getPromptText() {
		return "软件帮助";
	}

}

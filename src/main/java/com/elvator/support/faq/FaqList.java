/*
 * Shows each FAQ as a list entry whose click opens a text view showing the title, a newline, then
 * the content.
 */
package com.elvator.support.faq;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class FaqList extends CommonListFragment {
	private List<Faq> faqs;
	public FaqList(CommonListActivity activity, List<Faq> faqs) {
		super(activity);
		this.faqs = faqs;
	}

	@Override
	public void fillListView(List<ListItem> list) {
		// Each click handler captures its own Faq through the final loop variable.
		for(final Faq faq:faqs) {
			CommandListItem item = new CommandListItem(faq.getTitle(), faq.getContent(), new CommandListItem.OnClickedEvent() {
				@Override
				public void onClicked(CommandListItem item) {
					Fusion.openTextDetail(mActivity, faq.getTitle() + "\n" + faq.getContent());
				}
			});
			list.add(item);
		}
	}

	@Override
	public String getPromptText() {
		return "常见问题列表";
	}
}

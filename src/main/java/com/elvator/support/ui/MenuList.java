/*
 * A list page showing a fixed list of CommandListItems under a given prompt; choosing one without
 * its own click event leaves the page and reports the item to the SelectionHandler.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

import java.util.List;

public class MenuList extends CommonListFragment {
	private final SelectionHandler handler;
	private final String promptText;
	private final List<CommandListItem> staticItems;

	public interface SelectionHandler{
		void onSelect(CommandListItem item);
	}

	public MenuList(CommonListActivity context, String promptText, List<CommandListItem> staticItems, SelectionHandler handler) {
		super(context);
		this.handler = handler;
		this.staticItems = staticItems;
		this.promptText = promptText;
	}

	@Override
	public void fillListView(List<ListItem> list) {
		if (!Fusion.isEmpty(staticItems)) {
			list.addAll(staticItems);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		if (item instanceof CommandListItem && handler != null) {
			// back runs first, so the menu level is popped (or the activity finished if the menu
			// is the first level) before the handler acts, and anything the handler enters lands
			// on top of the level that opened the menu.
			mActivity.back();
            handler.onSelect((CommandListItem) item);
		}
	}

	@Override
	public String getPromptText() {
		return promptText;
	}
}

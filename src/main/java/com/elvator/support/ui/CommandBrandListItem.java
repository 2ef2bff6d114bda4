/*
 * A CommandListItem whose spoken text is CommandListItem's item-plus-description string with the
 * "[n1][h1]" tag put in front; every constructor forwards unchanged to the matching
 * CommandListItem one.
 */
package com.elvator.support.ui;

public class CommandBrandListItem extends CommandListItem{

	public CommandBrandListItem() {
		super();
	}

	public CommandBrandListItem(int id, String item, String description) {
		super(id, item, description);
	}

	public CommandBrandListItem(int id, String item) {
		super(id, item);
	}

	public CommandBrandListItem(String item, OnClickedEvent event) {
		super(item, event);
	}

	public CommandBrandListItem(String item, String description,
			OnClickedEvent event) {
		super(item, description, event);
	}
	
	@Override
	protected String getSpeakString() {
		return "[n1][h1]"+super.getSpeakString();
	}
	
}

/*
 * A command list entry that can carry an OnClickedEvent; when one is set,
 * CommonListFragment.onItemClick calls it and skips the fragment's own onCmdItemClicked.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;

public class CommandListItem extends CmdListItem{
	public interface OnClickedEvent{
		public void onClicked(CommandListItem item);
	}
	
	/**
	 * Set only by the two constructors that take an event, and those also pass id 0; every other
	 * constructor leaves it null.
	 */
	private final OnClickedEvent event;
	
	public CommandListItem(){
		super();
		this.event = null;
	}

	public CommandListItem(String item, String description, OnClickedEvent event) {
		super(0, item, description);
		this.event = event;
	}

	public CommandListItem(String item, OnClickedEvent event) {
		this(item, "", event);
	}

	public CommandListItem(int id, String item,String description) {
		super(id, item,description);
		this.event = null;
	}

	public CommandListItem(int id, String item) {
		super(id, item,"");
		this.event = null;
	}
	
	@Override
	protected String getSpeakString() { 
		String str = getItem();
		// The (id, item) constructor passes an empty description, so "Stop" is spoken as "Stop,";
		// only a null description drops the comma.
		if(getDescription() != null){
			 str += ","+getDescription();
		}
		return str;
	}

	public OnClickedEvent getEvent() {
		return event;
	}
	
}

/*
 * A command item whose spoken text can add a help string, and whose click the item itself can
 * handle through onClicked before the fragment sees it.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

public class ExtendListItem extends CmdListItem{
	
	/**
	 * Only the four-argument constructor sets it, and it is spoken only while Fusion.HELP_MODE is
	 * on.
	 */
	public String helpString;
	
	public ExtendListItem(int id, String item,String description,String help) {
		this(id, item, description);
		helpString = help;
	}

	public ExtendListItem(int id, String item,String description) {
		super(id, item,description);
	}

	public ExtendListItem(int id, String item) {
		super(id, item,"");
	}

	@Override
	protected String getSpeakString() { 
		// With item "Floor 3", description "open", help "tap twice" and help mode on, the result
		// is "Floor 3,open,tap twice"; an empty part is skipped along with its comma.
		String str = getItem();
		StringBuilder sb = new StringBuilder();
		if(isNameplate()){
			sb.append("[n1][h1]");
		}
		sb.append(str);
		if(!Fusion.isEmpty(getDescription())){
			 sb.append(",").append(getDescription());
		}
		if(Fusion.HELP_MODE && !Fusion.isEmpty(helpString)){
			sb.append(",").append(helpString);
		}
		Log.d(sb.toString());
		return sb.toString();
	}
	
	public boolean isNameplate(){
		return false;
	}
	
	/**
	 * Returning true tells CommonListFragment.onItemClick the click is handled; the default false
	 * sends it on to onCmdItemClicked.
	 */
	public boolean onClicked(ExtendListItem ef){
		 return false;
	}

}

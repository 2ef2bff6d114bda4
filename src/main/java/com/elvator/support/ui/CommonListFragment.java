/*
 * Base for one page of the list UI: a subclass fills the activity's shared item list in
 * fillListView and reacts to clicks in onCmdItemClicked or onDataItemClicked. The fragment is also
 * the click listener and the id-preparation callback of its level, so ListTouchFormActivity calls
 * doSomethingWithItemList to refill the list. Defaults for back confirmation, menu, top level,
 * fling and activity results let CommonListLevel query any fragment.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.Fusion;

import java.util.List;

public abstract class CommonListFragment implements AdapterView.OnItemClickListener, ListTouchFormActivity.IdsPrepareInterface {
	public interface RefreshRequestHandler{
		public void onRefreshRequest(Object param);
	}

	protected static final int LIST_WEB_ERROR_ITEM = -1;
	protected static final int LIST_WEB_UPDATE_ITEM = -2;
	protected static final int LIST_WEB_PRODUCT_ITEM = -3;
	protected static final int LIST_WEB_VENDOR_ITEM = -4;
	protected final int LIST_WEB_CONTROLLER_ITEM = -5;

	/**
	 * LIST_ITEM_NOACTION is 0, the same id CommandListItem gives each item built with a click
	 * event.
	 */
	protected static final int LIST_ITEM_NOACTION = 0;
	protected static final int LIST_ITEM_LEARN = -11;
	protected static final int LIST_ITEM_SEND = -10;
	protected static final int LIST_ITEM_CANCEL = -12;
	protected static final int LIST_ITEM_UPDATE = -9;
	protected static final int LIST_ITEM_KEY = -8;
	protected static final int LIST_ITEM_UPLOAD = -7;
	protected static final int LIST_ITEM_FAVORITE = -6;
	protected static final int LIST_ITEM_VENDOR = -5;
	protected static final int LIST_ITEM_PRODUCT = -4;
	protected static final int LIST_ITEM_DELETE = -3;
    protected static final int LIST_ITEM_RENAME = -2;
	protected static final int LIST_ITEM_ADD = -1;
    protected static final int LIST_ITEM_MATCH = -13;
    protected static final int LIST_ITEM_REMARK = -14;

	protected final int WEB_REQUEST_INIT = 0;
	protected final int WEB_REQUEST_FAILED = -1;
	protected final int WEB_REQUEST_SUCCESS = 1;
	
	protected final String WEB_CODE = "code";
	protected final String WEB_TOKEN = "token";
	protected final String WEB_RESPONSE = "response";
	
	protected final String KEY_PREF_WATCH_USER = "watch_user_list";
	protected final String KEY_PREF_WATCH_TOPIC = "watch_topic_list";
	
	protected final CommonListActivity mActivity;
	protected final RefreshRequestHandler handler;
	
	/**
	 * Defaults to the prompt text, so CommonListLevel gets the same string as prompt and help
	 * unless a subclass overrides this.
	 */
	public String getHelpText(){
		return getPromptText();
	}
	
	public CommonListFragment(CommonListActivity context){
		this.mActivity = context;
		this.handler = null;
	}
	
	public CommonListFragment(CommonListActivity context, RefreshRequestHandler handler) {
		this.mActivity = context;
		this.handler = handler;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the activity's shared list, which the current fragment filled in
		// fillListView.
		ListItem item = mActivity.getListItems().get(pos);
		// The item is spoken before any handler runs, whatever its kind.
		Fusion.syncTTS(item.getCommonSpeakString(mActivity));
		// A CommandListItem with an event, or an ExtendListItem whose onClicked returns true,
		// consumes the click; otherwise both fall through and, since both extend CmdListItem,
		// reach onCmdItemClicked.
		if(item instanceof CommandListItem){
			CommandListItem cmdListItem = (CommandListItem)item;
			if(cmdListItem.getEvent() != null){
				cmdListItem.getEvent().onClicked(cmdListItem);
				return;
			}
		}else if(item instanceof ExtendListItem){
			ExtendListItem extendLI = (ExtendListItem) item;
			if(extendLI.onClicked(extendLI)) return;
		}
		if(item instanceof CmdListItem){
			onCmdItemClicked((CmdListItem)item);
		}else{
			onDataItemClicked(item);
		}
	}
	
	public abstract String getPromptText();
	
	public abstract void fillListView(List<ListItem> list);
	
	public String getBackConfirmPromt(){
		return null;
	}
	
	public boolean isBackConfirm(){
		return false;
	}
	
	public boolean isMenuAttached(){
		return false;
	}
	
	public boolean isTopLevel() {
		return false;
	}
	
	public List<ListItem> getListModel(){
		return mActivity.getListItems();
	}
	
	@Override
	public void doSomethingWithItemList() {
		// The list belongs to the activity and is shared by all levels, so it is cleared before
		// this fragment refills it.
		List<ListItem> itemList = mActivity.getListItems();
		itemList.clear();
		fillListView(itemList);
	}
	
	public void refreshListView(){
		// This path also re-registers the fragment as click listener through the activity;
		// refreshFragment only refills the list and notifies the adapter.
		doSomethingWithItemList();
		mActivity.refreshListView(this);
		mActivity.getListAdapter().notifyDataSetChanged();
	}
	
	public void refreshModel(){
		mActivity.getListAdapter().notifyDataSetChanged();
	}
	
	public void refreshFragment(){
		List<ListItem> itemList = getListModel();
		itemList.clear();
		fillListView(itemList);
		refreshModel();
	}
	
	public CommonListActivity getActivity(){
		return mActivity;
	}

	public void onDataItemClicked(ListItem data){
		
	}
	
	public void onCmdItemClicked(CmdListItem item){
	
	}
	
	public void onRightFling() {
	
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}

}

/*
 * Hosts a stack of list levels, each wrapping a CommonListFragment, on top of
 * ListTouchFormActivity. onCreate decides the normal-user setting and binds the speak service in
 * com.elvator.phoneapp unless TTS is forbidden. It also wires the fling gesture to the current
 * level; the binder is kept in the static mService and handed to SessionManager on every connect
 * and disconnect. Fragments push and pop levels through enter and back, and they share the one
 * item list and adapter this activity owns. Back, menu key and fling go to the current level;
 * activity results go to every level.
 */
package com.elvator.support.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.common.Util;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListGestureDefiner;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import java.util.ArrayList;
import java.util.List;

public class CommonListActivity extends ListTouchFormActivity {
	/**
	 * Static, so it is shared by every instance; it is null before the first connection and after
	 * a disconnect.
	 */
	public static ISpeakService mService;
	
	/**
	 * The normal-user flag is set only if it has not been set already. It is true when
	 * "com.elvator.phoneapp" is not installed, and it is decided before super.onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Once a value has been set, later activities skip the package lookup, so the decision
		// made by the first one stands.
		if(!SingtonSettings.hasSetValue()){
			PackageManager pm = getPackageManager();
			boolean flag = false;
			try {
				final PackageInfo packageInfo = pm.getPackageInfo(
						"com.elvator.phoneapp", PackageManager.GET_META_DATA);
				packageInfo.packageName = packageInfo.packageName;
				flag = true;
			} catch (PackageManager.NameNotFoundException e) {
				flag = false;
			}
			SingtonSettings.getInstance().setForNormalUser(!flag);
		}
		super.onCreate(savedInstanceState);
		
		Util.initAppParameters(this);
		Util.setContext(this);
		
		SessionManager.getInstance().initialize(this);
		// Binding here and unbinding in onDestroy both depend on Fusion.forbiddenTTS, so it must
		// give the same answer at both points for the bind and unbind to pair up.
		if (!Fusion.forbiddenTTS()) {
			Intent intent = new Intent();
			intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
			intent.setPackage("com.elvator.phoneapp");
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			mEnterString = null;
		}
		if (mListView != null) {
			// 4: left-to-right fling
			mListView.registerOnTouchActionListener(
					TouchActionObserver.TA_GES_FLING_RIGHT,
					new TouchActionObserver.OnTouchActionListener() {
						@Override
						public void onTouchActionPerformed(MotionEvent e,
								TouchEventInfoTracker.TouchEventInfo touchEventInfo) {
							CommonListLevel level = getCurrentLevel();
							// Before the first enter there is no level, so the fling is ignored.
							if(level != null){
								level.onRightFling();
							}
						}
					});
		}
		// When the layout has an image view, it gets the same list gestures as the list view
		// through CommonListGestureDefiner.
		View imageView = findViewById(R.id.imageView);
		if (imageView != null && mListView != null) {
			TouchActionObserver mTouchActionObserver = new TouchActionObserver(this, imageView);
			CommonListGestureDefiner definer = new CommonListGestureDefiner(mListView);
			definer.registerAllDefinedTouchActions(mTouchActionObserver);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The menu key becomes a right fling only when the current level has a menu attached; it
		// then returns false without passing the key to super.
		if (msg.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
			CommonListLevel level = getCurrentLevel();
			if(level != null && level.isMenuAttached()){
				level.onRightFling();
				return false;
			}
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	protected void onDestroy() {
		if (!Fusion.forbiddenTTS()) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			SessionManager.getInstance().setSpeakService(mService, CommonListActivity.this, mConnection);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ISpeakService.Stub.asInterface(service);
			SessionManager.getInstance().setSpeakService(mService, CommonListActivity.this, mConnection);
			// The hook runs after SessionManager already holds the service, so an override can use
			// it at once.
			onServiceConneted();
		}

	};
	
	/**
	 * Empty hook for subclasses, called each time the speak service connects.
	 */
	public void onServiceConneted(){
	}
	
	public CommonListLevel getCurrentLevel(){
		// mCurrentLevel counts from 1, so level n sits at index n-1 in mLevelList and 0 means none
		// has been entered; a level that is not a CommonListLevel also yields null.
		if(mCurrentLevel <= 0) return null;
		ListTouchFormActivity.Level level = mLevelList.get(mCurrentLevel-1);
		if(level instanceof CommonListLevel){
			return (CommonListLevel)level;
		}
		return null;
	}
	
	public CommonListFragment getCurrentFragment(){
		CommonListLevel level = getCurrentLevel();
		if(level != null){
			return level.getCurrentPage();
		}
		return null;
	}
	
	@Override
	public void onBackPressed() {
		CommonListLevel currentLevel = getCurrentLevel();
		// A level that declares itself top level leaves through the inherited handling at once,
		// skipping any back confirmation.
		if (mCurrentLevel > 0 && currentLevel != null && currentLevel.isTopLevel()) {
			super.onBackPressed();
			return;
		}
		// At the first level the inherited back handling runs; deeper levels pop to the previous
		// one, after confirmation if the level asks for it.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		}else{
			if (currentLevel != null && currentLevel.isBackConfirm()) {
				String prompt = currentLevel.getBackConfirmPromt();
				// A null prompt from the level falls back to the built-in Chinese question; the
				// cancel button shows the current fragment's prompt text.
				ConfirmDialog dlg = new ConfirmDialog(mContext, prompt == null ? "您尚未保存所做的修改，确定不做保存直接返回吗？" : prompt);
				dlg.setCancelText(currentLevel.getCurrentPage().getPromptText());
				dlg.setOnResultListener(new FullScreenDialog.onResultListener() {
					
					@Override
					public void onResult(boolean result) {
						// Only a positive answer pops the level; otherwise the current page stays.
						if(result){
							notifyBackToPreviousLevel(CommonListActivity.this);
						}
					}
				});
				dlg.show();
			}else{
				notifyBackToPreviousLevel(CommonListActivity.this);
			}
		}
	}
	
	public List<ListItem> getListItems(){
		return mItemList;
	}
	
	public BaseAdapter getListAdapter(){
		return mListAdapter;
	}
	
	public CommonGestureListView getListView(){
		return mListView;
	}
	
	public void refreshListView(AdapterView.OnItemClickListener listener){
		// Re-runs the inherited setData with the given click listener; CommonListFragment passes
		// itself, so item clicks come back to it.
		setData(this, null, listener);
	}
	
	public void setPrompt(String prmpt){
		mEnterString = prmpt;
	}
	
	public void enter(CommonListFragment fragment){
		// Each entered fragment gets a fresh CommonListLevel, whose constructor reads the
		// fragment's prompt and help text.
		super.notifyNewLevelEnter(this, new CommonListLevel(fragment));
	}
	
	public void back(){
		// Unlike onBackPressed, this never asks for confirmation, and at the first level it
		// finishes the activity.
		if (mCurrentLevel == 1) {
			finish();
		}else{
			super.notifyBackToPreviousLevel(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Iterates over a copy, so a level entered or left while a result is handled does not
		// disturb the loop; every CommonListLevel in the stack gets the result, not only the
		// current one.
		for(ListTouchFormActivity.Level lvl : new ArrayList<>(mLevelList)){
			if(lvl instanceof CommonListLevel){
				((CommonListLevel)lvl).onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}

/*
 * Adapts a CommonListFragment to a ListTouchFormActivity level: the fragment fills three of the
 * four roles the Level constructor takes. Back-confirm, top-level, menu, fling and activity-result
 * queries are forwarded to it, with false or null when no fragment is set.
 */
package com.elvator.support.ui;

import android.content.Intent;

import com.elvator.common.ListTouchFormActivity;

public class CommonListLevel extends ListTouchFormActivity.Level {
    protected CommonListFragment handler = null;

	public CommonListLevel(CommonListFragment handler) {
		// The fragment is used here before the field is set, so a null fragment throws
		// NullPointerException; the later null checks only matter if a subclass clears the field.
		super(null, handler, handler, handler);
		
		// A comma is appended to the prompt, so "Settings" becomes "Settings,".
		setStrings(handler.getPromptText()+",", handler.getHelpText());
		this.handler = handler;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(handler != null)
			handler.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onRightFling(){
		if(handler != null)
			handler.onRightFling();
	}
	
	public boolean isBackConfirm(){
		if(handler != null){
			return handler.isBackConfirm();
		}
		return false;
	}
	
	public String getBackConfirmPromt(){
		if(handler != null){
			return handler.getBackConfirmPromt();
		}
		return null;
	}
	
	public boolean isTopLevel() {
		if(handler != null){
			return handler.isTopLevel();
		}
		return false;
	}

    public boolean isMenuAttached() {
        if(handler != null){
            return handler.isMenuAttached();
        }
        return false;
    }


    public CommonListFragment getCurrentPage(){
		return handler;
	}
}

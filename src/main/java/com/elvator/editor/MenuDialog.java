/*
 * Shows a stack of menu pages in a full-screen, gesture-aware list dialog. Each MenuFragment page
 * fills the shared item list, speaks its prompt and receives item clicks and gestures. The enter
 * method pushes a new page or switches to one already on the stack, and it saves and restores the
 * scroll position. onBackPressed pops the stack and closes the dialog once only the root page is
 * left. The list view is given mItemList itself, so enter and refresh refill that same object
 * before they reset or notify the view.
 */
package com.elvator.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SessionManager;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {
    public CommonGestureListView mListView;

    /**
     * the list element data of the current list shown
     */
    private final List<ListItem> mItemList = new ArrayList<>();

    /**
     * This is the navigation stack of pages. The constructor puts the root page at index 0, and
     * the page on top is the last element.
     */
    private final List<MenuFragment> mFragments = new ArrayList<>();

    /**
     * use to set the current menu fragment shown on the list
     */
    private MenuFragment mFragment;

    /**
     * Uses a full-screen theme with no title bar and records the given page as the root of the
     * stack.
     */
    public MenuDialog(Context context, MenuFragment fragment) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.mFragment = fragment;
        this.mFragments.add(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.elvator.common.R.layout.list);

        Context context = getContext();
        mListView = (CommonGestureListView) findViewById(com.elvator.common.R.id.list);
        mListView.setLongClickable(true);
        // A session value of -1 means no preference was stored, so the code falls back to the
        // system setting, which defaults to theme 1. Any value other than theme 1 or theme 2
        // leaves the list's default colours.
        int iThemeStyle = SessionManager.getInstance().GInt("ListTouchFormSet", -1);
        if(iThemeStyle==-1)
            iThemeStyle = Settings.System.getInt(getContext().getContentResolver(), "ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
        if (iThemeStyle == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            mListView.setBackgroundResource(com.elvator.common.R.color.common_list_bg);
            mListView.setDivider(context.getResources().getDrawable(com.elvator.common.R.color.common_list_divider));
            mListView.setDividerHeight(1);
        } else if (iThemeStyle == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            mListView.setBackgroundResource(com.elvator.common.R.color.common_list_bg_2);
            mListView.setDivider(context.getResources().getDrawable(com.elvator.common.R.color.common_list_divider_2));
            mListView.setDividerHeight(1);
        }

        mListView.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, new TouchActionObserver.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo gestureInfo) {
                // 将右滑手势透传出去
                int currIndex = mListView.getSelectedPosition();
                // With no selection the position can be -1, or it may lie past the end after a
                // refill, so the page then receives null. Both onFlingRight overloads are called
                // so that a page can override either one.
                ListItem dataItem = (currIndex >= 0 && currIndex < mItemList.size() ? mItemList.get(currIndex) : null);
                mFragment.onFlingRight(dataItem);
                mFragment.onFlingRight();
            }
        });

        mListView.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_R, new TouchActionObserver.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo gestureInfo) {
                // 将双指右滑透传出去
                mFragment.onDoubleFlingRight();
            }
        });

        mListView.registerOnTouchActionListener(TouchActionObserver.TA_LONG_PRESS, new TouchActionObserver.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo gestureInfo) {
                // 将长按透传出去
                mFragment.onLongPress();
            }
        });

        // A single right-to-left fling does the same as the back key: it pops one page or closes
        // the dialog.
        mListView.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, new TouchActionObserver.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo gestureInfo) {
                // 返回上一层界面
                onBackPressed();
            }
        });

        // The list is filled before it is handed to the view, so later clear and fill calls change
        // the data the view shows.
        mFragment.fillListView(mItemList);

        mListView.setExtendsTouchFormActivity(false);
        mListView.setItemsData(mItemList);
        mListView.setOnItemClickListener(this);
    }

    /**
     * open the dialog box
     * @param activity the current activity
     * @param title the text spoken when the dialog is opened
     * @param fragment the menu fragment to load
     * @param onDismissListener the action once the dialog box is dismissed
     */
    public static void show(Activity activity, String title, MenuFragment fragment, DialogInterface.OnDismissListener onDismissListener) {
        SessionManager.getInstance().speakNow(title);
        Dialog dialog = new MenuDialog(activity, fragment);
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * use to move between the menus
     * @param fragment the menu fragment to be loaded
     */
    public void enter(final MenuFragment fragment) {
        mFragment = fragment;
        SessionManager.getInstance().speakNow(mFragment.getPrompt());

        // contains compares with equals. A page reached again through onBackPressed is already on
        // the stack, so it is treated as old: no position is saved and its own saved position is
        // restored.
        boolean isNewFragment = !mFragments.contains(fragment);
        if (isNewFragment) {
            if (!mFragments.isEmpty()) {
                // 保存原 Fragment 中的滚动条位置
                MenuFragment lastFragment = mFragments.get(mFragments.size() - 1);
                // The position belongs to the page that was on top before the new one is added.
                // The top offset is only updated when the selected row has a view, so otherwise
                // the older value stays.
                lastFragment.savedItemIndex = mListView.getSelectedPosition();
                View selectedView = mListView.getMySelectedView();
                if (selectedView != null) {
                    lastFragment.savedDistanceFromTop = selectedView.getTop();
                }
            }

            // 新 Fragment
            mFragments.add(fragment);
        }

        mItemList.clear();

        mFragment.fillListView(mItemList);
        // A page with no items backs out at once. For a page just pushed, this pops it again and
        // re-enters the page below.
        if (mItemList.isEmpty()) {
            onBackPressed();

        } else {
            mListView.setItemsData(mItemList);

            // 恢复当前 Fragment 中的滚动条位置
            if (!isNewFragment && mFragment.savedItemIndex >= 0 && mFragment.savedDistanceFromTop >= 0) {
                mListView.setSelectedPosition(mFragment.savedItemIndex, false, false);
                mListView.setSelectionFromTop(mFragment.savedItemIndex, mFragment.savedDistanceFromTop);
            }
        }
    }

    /**
     * Refills the current page in place and keeps the same list object, so notifying the adapter
     * is enough. An empty result backs out just as enter does.
     */
    public void refresh() {
        mItemList.clear();
        mFragment.fillListView(mItemList);

        if (mItemList.isEmpty()) {
            onBackPressed();

        } else {
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position indexes mItemList directly, which relies on the adapter showing
        // exactly this list.
        ListItem dataItem = mItemList.get(i);
        if (dataItem instanceof CmdListItem) {
            CmdListItem cmdItem = (CmdListItem) dataItem;
            mFragment.onCmdItemClicked(this, cmdItem);

        } else {
            mFragment.onDataItemClicked(this, dataItem);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the root is left, so the dialog is dismissed, which runs the dismiss listener given
        // to show. Otherwise the top page is dropped and the new top is re-entered, and enter
        // speaks its prompt again.
        if (mFragments.size() <= 1) {
            SessionManager.getInstance().speakNowToEnd("返回");
            dismiss();

        } else {
            mFragments.remove(mFragments.size() - 1);

            MenuFragment lastFragment = mFragments.get(mFragments.size() - 1);
            SessionManager.getInstance().speakNow("返回，" + lastFragment.getPrompt());

            enter(lastFragment);
        }
    }

    /**
     * This is the base class for one menu page. getPrompt is spoken when the page is entered, and
     * fillListView appends the page's items to an empty list. The other hooks do nothing unless
     * overridden. savedItemIndex starts at 0.
     */
    public static abstract class MenuFragment {
        /**
         * index of the item selected before in the list
         */
        int savedItemIndex;
        /**
         * the scroll distance of the item selected before from the top of the list
         */
        int savedDistanceFromTop = -1;

        public abstract String getPrompt();

        public abstract void fillListView(List<ListItem> list);

        /**
         * The dialog is passed in so that a page can call enter to open a submenu or refresh to
         * rebuild itself.
         */
        public void onCmdItemClicked(MenuDialog dialog, CmdListItem cmdItem) {

        }

        public void onDataItemClicked(MenuDialog dialog, ListItem dataItem) {

        }

        public void onFlingRight(ListItem selectedItem) {

        }

        public void onFlingRight() {

        }

        public void onDoubleFlingRight() {

        }

        public void onLongPress() {

        }
    }
}

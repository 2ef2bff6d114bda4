/*
 * Base activity for spoken, multi-level command lists built on one list view chosen by
 * SingtonSettings.isForNormalUser(). Normal mode uses a plain CommonNormalListView; otherwise a
 * CommonGestureListView speaks prompts and hints. setData turns string resource ids into
 * CmdListItem rows and binds them with a click listener. notifyNewLevelEnter and
 * notifyBackToPreviousLevel push and pop Level entries in mLevelList and rebind the list each
 * time. In gesture mode, leaving a level saves its selection and scroll offset so returning
 * restores them, and rows marked isDummy are filled lazily through updateItems.
 */
package com.elvator.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListDfItem;
import com.elvator.common.view.CommonListView;
import com.elvator.common.view.CommonNormalListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListTouchFormActivity extends TouchFormActivity {
	public CommonGestureListView mListView;
	public CommonNormalListView mNormalListView;
	/**
	 * Rows shown by whichever list view is active; setData rebuilds this list unless it is given
	 * null ids.
	 */
	public List<ListItem> mItemList = new ArrayList<ListItem>();
    public BaseAdapter mListAdapter;
    public Util.OnGestureListener  gestureListener = null;
    protected String mPrefixStr = null;
    protected String mSuffixStr = null;

    /**
     * When false, onResume skips the entry prompt but still refreshes the theme.
     */
    public boolean ifPlayEnterStringOnResume = true;

	/**
	 * One entry of the level stack: its rows (ids plus optional paired help ids), click listener,
	 * spoken strings, hooks run on entering and on returning, and the selection saved while a
	 * deeper level is shown.
	 */
	public static class Level {
		int []ids;
		int []descriptionStrIds; 
		AdapterView.OnItemClickListener listener;
		public String enterString;
		String contextHelpString;
		int savedItemIndex, savedDistanceFromTop;
		IdsPrepareInterface idsPrepareEnter;
		IdsPrepareInterface idsPrepareBack;

        public Level(int []ids, AdapterView.OnItemClickListener listener, 
				IdsPrepareInterface idsPrepareEnter, IdsPrepareInterface idsPrepareBack) {
			this.ids = ids;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			// -1 means nothing saved; the selection is restored only when both saved values are 0
			// or more.
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}
		
		public Level(int []ids, int[] descriptionStrIds, AdapterView.OnItemClickListener listener,
				IdsPrepareInterface idsPrepareEnter, IdsPrepareInterface idsPrepareBack) {
			this.ids = ids;
			this.descriptionStrIds = descriptionStrIds;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}

		public void setStrings(String enterString, String contextHelpString) {
			this.enterString = enterString;
			this.contextHelpString = contextHelpString;
		}
	}
	
	CommonListView.OnItemShowingListener onItemShowingListener = new CommonListView.OnItemShowingListener() {
		@Override
		public void onItemShowing(int position, boolean shown) {
			if (!shown) {
				// Fills a dummy row through updateItems when the view reports it with shown false.
				if (mItemList.get(position).isDummy) {
				    updateItems(position, position + 1);
				}
			}
		}
	};
	
	CommonListView.OnListFlingStoppedListener onListFlingStopedListener = new CommonListView.OnListFlingStoppedListener() {
		@Override
		public void onListFlingStopped(int firstShown, int lastShown) {
		    boolean needRefresh = false;
		    // Positions outside the list are skipped, and the adapter refreshes once after every
		    // dummy row in the visible range is filled, not once per row.
		    for (int i = firstShown; i <= lastShown; i++) {
		        if (i >= 0 && i < mItemList.size() && mItemList.get(i).isDummy) {
		            updateItems(i, i + 1);
		            needRefresh = true;
		        }
		    }
		    if (needRefresh) {
                mListAdapter.notifyDataSetChanged();
		    }
		}
	};

	public interface IdsPrepareInterface {
		void doSomethingWithItemList();
	}
	
	/**
	 * Depth of the level stack; each push and pop changes it together with mLevelList, so level n
	 * sits at index n - 1.
	 */
	public int mCurrentLevel = 0;
	
	protected ArrayList<String> mEnterStrList = new ArrayList<String>();
	protected ArrayList<String> mContextHelpStrList = new ArrayList<String>();
	
	protected ArrayList<Level> mLevelList = new ArrayList<Level>();
	
	public void listReportTemplate(int firstPosition, int postion0, int position1, String itemSpeak, String endSpeak) {
		// Only itemSpeak, the item count and endSpeak shape the spoken text, joined by a fixed
		// count word.
		SessionManager.getInstance().speakNowNoBindService(this, itemSpeak + ",共" + mItemList.size() + endSpeak);
	}
	
    /**
     * Both shorter overloads pass null for the help ids and for the touch action.
     */
    protected void setData(Context context, int []descriptionStrIds, AdapterView.OnItemClickListener listener) {
    	setData(context, descriptionStrIds, null, listener);
    }
    
    protected void setData(Context context, int[] descriptionStrIds, int[] helpStrIds, AdapterView.OnItemClickListener listener) {
        setData(context, descriptionStrIds, helpStrIds, listener, null);
    }

    protected void setData( Context context, int[] descriptionStrIds, int[] helpStrIds,
            AdapterView.OnItemClickListener listener,
            final CmdListItem.TouchActionInterface iTouchAction) {
        // Null ids leave mItemList as it is, so a level's prepare hook can fill the list itself
        // before the rebind.
        if (descriptionStrIds != null) {
            mItemList.clear();
            if (helpStrIds != null) {
                if (null == iTouchAction) {
                    for (int i = 0; i < descriptionStrIds.length; i++) {
                        // Help strings pair with descriptions by index; three descriptions and two
                        // help ids give the third row no help text.
                        if (i < helpStrIds.length) {
                            mItemList.add(new CmdListItem(descriptionStrIds[i],
                                    context.getString(descriptionStrIds[i]),
                                    context.getString(helpStrIds[i])));
                        } else {
                            mItemList.add(new CmdListItem(descriptionStrIds[i],
                                    context.getString(descriptionStrIds[i])));
                        }
                    }
                } else {
                    for (int i = 0; i < descriptionStrIds.length; i++) {
                        CmdListItem item;
                        if (i < helpStrIds.length) {
                            item = new CmdListItem(descriptionStrIds[i],
                                    context.getString(descriptionStrIds[i]),
                                    context.getString(helpStrIds[i]));
                        } else {
                            item = new CmdListItem(descriptionStrIds[i],
                                    context.getString(descriptionStrIds[i]));
                        }
                        // Every row of this list shares the one touch action handler.
                        item.iTouchAction = iTouchAction;

                        mItemList.add(item);
                    }
                }
            } else {
                if (null == iTouchAction) {
                    for (int i = 0; i < descriptionStrIds.length; i++) {
                        mItemList.add(new CmdListItem(descriptionStrIds[i],
                                context.getString(descriptionStrIds[i])));
                    }
                } else {
                    for (int i = 0; i < descriptionStrIds.length; i++) {
                        CmdListItem item = new CmdListItem(descriptionStrIds[i],
                                context.getString(descriptionStrIds[i]));
                        item.iTouchAction = iTouchAction;

                        mItemList.add(item);
                    }
                }
            }
        }
        // Only the view for the current mode is looked up in onCreate, so binding goes to that
        // view, and the adapter is taken from it for later refreshes.
        if (SingtonSettings.isForNormalUser()) {
            mNormalListView.setItemsData(mItemList);
            mListAdapter = (BaseAdapter) mNormalListView.getAdapter();
            mNormalListView.setOnItemClickListener(listener);
        } else {
            mListView.setItemsData(mItemList);
            mListView.setOnItemShowingListener(onItemShowingListener);
            mListAdapter = (BaseAdapter) mListView.getAdapter();
            mListView.setOnItemClickListener(listener);
        }
    }

    /**
     * Empty hook; callers in this class pass a one-row range (i, i + 1) for each dummy row to
     * fill.
     */
    protected void updateItems(int firstPosition, int lastPosition) {
    }

	public AdapterView.OnItemClickListener getCurrentLevelListener() {
		// Reads the top of the level stack, so it needs at least one entered level.
		return mLevelList.get(mCurrentLevel - 1).listener;
	}

	protected void postOnCreate() {
		promptAtSituation(0, 0, 0);
	}
	
	protected void promptAtSituation(int firstPosition, int postion0, int position1) {
	    // Prefers the top level's enterString, otherwise the activity's mEnterString plus a comma,
	    // each followed by the selected item's spoken text; normal mode speaks nothing.
	    if (!SingtonSettings.isForNormalUser()) {
	        boolean ifHasPlayed = false;
	        if (mLevelList.size() > 0) {
	            Level level = mLevelList.get(mCurrentLevel - 1);
	            if (null != level.enterString && level.enterString.length() > 0) {
	                String itemSpeak = mListView.getSelectedItemSpeakString();
	                SessionManager.getInstance().speakNowNoBindService(this, level.enterString + itemSpeak);
	                ifHasPlayed = true;
	            }
	        }
	        if (!ifHasPlayed) {
	            if (null != mEnterString && mEnterString.length() > 0) {
	                String itemSpeak = mListView.getSelectedItemSpeakString();
	                SessionManager.getInstance().speakNowNoBindService(this, mEnterString + "," + itemSpeak);
	            }
	        }
	    }
	}
	
	protected String getContextHelpString() {
	    if (SingtonSettings.isForNormalUser()) {
	        return "";
	    }
	    // Lookup order: the top level's help, then the first level's, then mContextHelpString,
	    // then a fixed default message.
	    if (mCurrentLevel > 0) {
            if (mLevelList.size() > mCurrentLevel - 1) {
                Level level = mLevelList.get(mCurrentLevel - 1);
                if (null != level.contextHelpString) {
                    return level.contextHelpString;
                }
            }

            if (mLevelList.size() > 0) {
                Level level = mLevelList.get(0);
                if (null != level.contextHelpString) {
                    return level.contextHelpString;
                }
            }
        }
        if (null != mContextHelpString) {
            return mContextHelpString;
        }
        return "此界面尚未提供帮助信息";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The entry prompt plays on every resume, not only after creation, so coming back to this
		// screen repeats it.
		if (ifPlayEnterStringOnResume) {
			postOnCreate();
		}
		notifyThemeChange();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (null != mListView) {
			// Stops any pending spoken hint while the activity is paused.
			mListView.cancelSpeakHint();
		}
	}
	
	public static final String PREKEY_LIST_THEME = "ListTouchFormSet";
    /**
     * Static and shared by every instance; LISTTOUCHFORMTHEME holds the theme most recently read
     * by notifyThemeChange.
     */
    public static int LISTTOUCHFORMTHEME = 1, LISTTOUCHFORMTHEME_1 = 1, LISTTOUCHFORMTHEME_2 = 2;
    
    public static int getListTheme(Context context) {
    	ContentResolver cr = context.getContentResolver();
        int theme = LISTTOUCHFORMTHEME_1;

        try {
            // The provider's update count is read as the theme number: 2 selects theme 2, while 0,
            // a negative count or an exception falls through to the system setting, which defaults
            // to theme 1.
            theme = cr.update(Uri.parse("content://com.elvator.phoneapp/get_list_theme"), new ContentValues(), "1=1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        if (theme > 0) {
            return theme;
        }
        return Settings.System.getInt(cr, PREKEY_LIST_THEME, LISTTOUCHFORMTHEME_1);
    }
     
    public void notifyThemeChange() {
        if (SingtonSettings.isForNormalUser()) {
            return;
        }

		 LISTTOUCHFORMTHEME = getListTheme(this);
		 // Themes 1 and 2 set the background and a 1 px divider; any other value keeps the current
		 // look but still resets item backgrounds and refreshes the rows.
		 if(LISTTOUCHFORMTHEME == LISTTOUCHFORMTHEME_1){
		     mListView.setBackgroundResource(R.color.common_list_bg);
		     Drawable mDivider = getResources().getDrawable(R.color.common_list_divider);
		     mListView.setDivider(mDivider);
		     mListView.setDividerHeight(1);
		 } else if (LISTTOUCHFORMTHEME == LISTTOUCHFORMTHEME_2) {
		     mListView.setBackgroundResource(R.color.common_list_bg_2);
		     Drawable mDivider = getResources().getDrawable(R.color.common_list_divider_2);
		     mListView.setDivider(mDivider);
		     mListView.setDividerHeight(1);
	     }
	     
		 CommonListDfItem.resetDefBackground();
	     mListView.setSelectedItemBgbyTheme();
	     
	     if (null != mListAdapter) {
		    mListAdapter.notifyDataSetChanged();
	     }
    }
    public void notifyNewLevelEnter(ListTouchFormActivity listTouchFormActivity, Level level){
    	notifyNewLevelEnter(listTouchFormActivity, level, null);
    }
    /**
     * setData is called on the passed activity, while the level stack and list view belong to this
     * instance.
     */
    public void notifyNewLevelEnter(ListTouchFormActivity listTouchFormActivity, Level level,final CmdListItem.TouchActionInterface iTouchAction){
	    if (SingtonSettings.isForNormalUser()) {
	        ++mCurrentLevel;
	        mLevelList.add(level);
	        // The enter hook runs before the rebind so it can prepare mItemList, which setData
	        // keeps when the level has no ids.
	        if (null != level.idsPrepareEnter) {
	            level.idsPrepareEnter.doSomethingWithItemList();
	        }
	        if (null != level.ids) {
	            listTouchFormActivity.setData(listTouchFormActivity.mContext, level.ids, level.descriptionStrIds, level.listener, iTouchAction);
	        } else {
	            listTouchFormActivity.setData(listTouchFormActivity.mContext, null, null, level.listener, iTouchAction);
	        }
	    } else {
	    	mListView.cancelSpeakHint();
	        // Saves the current level's selected position and the selected row's top offset before
	        // the push; the offset stays -1 when no row view is selected, which later disables the
	        // restore.
	        if (mCurrentLevel > 0) {
	            Level levelOne = mLevelList.get(mCurrentLevel - 1);
	            levelOne.savedItemIndex = mListView.getSelectedPosition();
	            View view = mListView.getMySelectedView();
	            if (view != null) {
	                levelOne.savedDistanceFromTop = view.getTop();
	            }
	        }	        
	        ++mCurrentLevel;
	        mLevelList.add(level);
	        if (null != level.idsPrepareEnter) {
	            level.idsPrepareEnter.doSomethingWithItemList();
	        }
			if (null != level.ids) {
			    listTouchFormActivity.setData(listTouchFormActivity.mContext, level.ids, level.descriptionStrIds, level.listener, iTouchAction);
			} else {
			    listTouchFormActivity.setData(listTouchFormActivity.mContext, null, null, level.listener, iTouchAction);
			}
	
			//第一级不必用欢迎语
			if (mCurrentLevel != 1) {
			    // Announced after the level sound effect, only from the second level on, and only
			    // when enterString is set.
			    if (null != level.enterString) {
	                Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
	                SessionManager.getInstance().speakNow(level.enterString);
			    }
			}
    	}
    }
    
    public void notifyBackToPreviousLevel(ListTouchFormActivity listTouchFormActivity){
    	notifyBackToPreviousLevel(listTouchFormActivity, 1);
    }
    
	/**
	 * level is the number of levels to pop: with mCurrentLevel 3, popping 2 leaves level 1, while
	 * popping 2 from mCurrentLevel 2 returns unchanged, so at least one level always remains.
	 */
	public void notifyBackToPreviousLevel(ListTouchFormActivity listTouchFormActivity, int level){
	    if (SingtonSettings.isForNormalUser()) {
	        if (mCurrentLevel < level + 1) {
	            return;
	        }
	        for (int i = 0; i < level; i++) {
	            // Predecrement makes each removal take the current top index.
	            mLevelList.remove(--mCurrentLevel);
	        }
	        Level previousLevel = mLevelList.get(mCurrentLevel - 1);
	        if (null != previousLevel.idsPrepareBack) {
	            previousLevel.idsPrepareBack.doSomethingWithItemList();
	        }
	        if (null != previousLevel.ids) {
	            listTouchFormActivity.setData(listTouchFormActivity.mContext, previousLevel.ids, 
	                    previousLevel.descriptionStrIds, previousLevel.listener);
	        } else {
	            // The rebind here passes no touch action.
	            listTouchFormActivity.setData(listTouchFormActivity.mContext, null, null, previousLevel.listener);
	        }
	    } else {
    		if (mCurrentLevel < level + 1) {
    			return;
    		}
    		mListView.cancelSpeakHint();
    		
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
    		
    		for (int i = 0; i < level; i++) {
    			mLevelList.remove(--mCurrentLevel);
    		}

            Level previousLevel = mLevelList.get(mCurrentLevel - 1);
            if (null != previousLevel.idsPrepareBack) {
                previousLevel.idsPrepareBack.doSomethingWithItemList();
            }
            if (null != previousLevel.ids) {
                listTouchFormActivity.setData(listTouchFormActivity.mContext, previousLevel.ids, previousLevel.descriptionStrIds, previousLevel.listener);
            } else {
                listTouchFormActivity.setData(listTouchFormActivity.mContext, null, null, previousLevel.listener);
            }
	        
            // Puts back the saved row and its pixel offset from the top, so the list looks as it
            // did when the level was left.
            if (previousLevel.savedItemIndex >= 0 && previousLevel.savedDistanceFromTop >= 0) {
    			mListView.setSelectedPosition(previousLevel.savedItemIndex, false, false);
    			mListView.setSelectionFromTop(previousLevel.savedItemIndex, previousLevel.savedDistanceFromTop);
    		}

    		if (null != previousLevel.enterString) {
    			String itemSpeak = mListView.getSelectedItemSpeakString();
                SessionManager.getInstance().speakNow(previousLevel.enterString + itemSpeak);
    		} else if (mCurrentLevel == 1) {
    			postOnCreate();
    		}
    		
    	}
	}

    /**
     * Read in onCreate, so setmListLayout takes effect only when called before it.
     */
    private int mListLayout = R.layout.list;
    protected final void setmListLayout(int mListLayout) {
        this.mListLayout = mListLayout;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Normal mode swaps only the default layout for its plain counterpart; a custom layout is
		// used in both modes.
		if (SingtonSettings.isForNormalUser() && mListLayout == R.layout.list) {
            setContentView(R.layout.normal_list);
		} else {
		    setContentView(mListLayout);
		}
		// Lets the window extend beyond the screen bounds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		mCurrentLevel = 0;
		mEnterStrList.clear();
		mContextHelpStrList.clear();
		
		if (SingtonSettings.isForNormalUser()) {
	        mNormalListView = (CommonNormalListView) findViewById(R.id.list);

	        mNormalListView.setFadingEdgeLength(0);
            mNormalListView.setVerticalFadingEdgeEnabled(true);	        
		} else {
			mListView = (CommonGestureListView) findViewById(R.id.list);
			
			mListView.setFadingEdgeLength(0);
			mListView.setVerticalFadingEdgeEnabled(true);
			mListView.setOnListFlingStopedListener(onListFlingStopedListener);

			if (Build.VERSION.SDK_INT >= 14) {
				mListView.setOnHoverListener(new View.OnHoverListener() {
					@Override
					public boolean onHover(View view, android.view.MotionEvent event) {
						// With touch exploration on, hover events become touch events sent through
						// dispatchTouchEvent, so the list's gesture handling still runs; the
						// converted event is recycled afterwards. Otherwise the hover is consumed.
						if (SessionManager.getInstance().isTouchExplorationEnabled()) {
							MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
							boolean response = ListTouchFormActivity.this.dispatchTouchEvent(touchEvent);
							touchEvent.recycle();
							return response;
						} else {
							return true;
						}
					}
				});
			}
		}
		// From API 30, this checks every 100 ms until the root insets are available, then pads the
		// list bottom by the navigation bar height.
		if (Build.VERSION.SDK_INT >= 30 && mListView != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WindowInsets windowInsets = mListView.getRootWindowInsets();
					if (windowInsets != null) {
						int height = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
						mListView.setPadding(0, 0, 0, height);
					} else {
						mHandler.postDelayed(this, 100);
					}
				}
			}, 100);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!SingtonSettings.isForNormalUser()) {
			// The gesture list sees each key first, and the event still reaches the activity's
			// normal handling.
			mListView.onKeyDownEvent(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!SingtonSettings.isForNormalUser()) {
			mListView.onKeyUpEvent(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!SingtonSettings.isForNormalUser()) {
			if (hasFocus) {
				// In gesture mode, regaining focus reapplies full screen.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}
}

/*
 * A ListView for spoken, key-driven navigation that keeps its own selected index
 * (mSelectedPosition) apart from ListView's selection, and highlights, speaks and vibrates on each
 * change through setSelectedPosition. Up/down keys move one row and left/right keys move one page
 * through onKeyDownEvent/onKeyUpEvent. Taps, scrolls and flings come in through the *OnScreen
 * methods, which are ignored while key navigation or a fling is active. A finger fling runs as a
 * ScrollRunnable task that stops as soon as mFlingToken is replaced, and every key event or new
 * scroll replaces it. setAdapter resets the page size to -1, and the first draw with children
 * recomputes it.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.IDmSpeakEndListener;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.ScreenTools;
import com.elvator.common.SessionManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.common2.KeyEventObserver;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives single key taps from keyEventObserver through onKeyTap, which turns digit keys
 * into item clicks on special keyboard devices.
 */
public class CommonListView extends ListView implements KeyEventObserver.OnKeyEventPressedListener {

    // 滑动到边界的状态
    private static final int HAS_TO_BOTTOM = 0X02;
    private static final int HAS_TO_TOP = 0X01;
    /**
     * hasScrollToBorder returns one of these, and callers test the result against zero to mean "no
     * border", so NOT_TO_END has to stay 0.
     */
    private static final int NOT_TO_END = 0X00;
    /**
     * Saved in place of a null row background so that mUnselectedItemBg and mReleasedItemBg are
     * non-null exactly while a row is changed, and the restore step still has something to put
     * back.
     */
    private static final Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    /**
     * 行内容纵向内边距
     */
    public static final int LIST_CONTENT_VER_PADIING = 3;

    /**
     * 没有选中列表项时的索引值
     */
    public static final int NO_ITEM_SELECTED = -1;
    /**
     * Static, so one toast is shared by every instance, and cancelToast on any list also cancels a
     * toast started by another list.
     */
    private static Toast mToast;
    /**
     * scrollWithKey increments mKeyDownCount before testing it, so the first press gives 1 (no
     * fling) and the second counted press without a key up in between gives 2, which starts a key
     * fling.
     */
    private static final int FLING_WITH_KEY_THRESHOLD = 1;

    /**
     * Guards mFlingToken, which is written on the UI thread and read by
     * ScrollRunnable.doInBackground on a worker thread.
     */
    private final Object mFlingTokenLock = new byte[0];
    /**
     * Bound to the thread that builds the view, so the delayed toast, deferred clicks and
     * exposeItem all run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * 特殊按键设备
     */
    public static final boolean isSpecialKeyBoardDevice = Util.getBuildKey().equals("NOAIN_NOAIN X7-C_NOAIN_X7-C")
            || Util.getBuildKey().equals("N11_N11_N11") || Util.getBuildKey().equals("alps_HT-F8_HT-F8")
            || Util.getBuildKey().equals("alps_HT-F8_full_nx35asm") || Util.getBuildKey().equals("alps_MY-2016_MY-2016")
            || Util.getBuildKey().equals("alps_DM-2016_DM-2016") || Util.getBuildKey().equals("SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc") || Util.isElvatorKeyboardDevice();
    /**
     * Posted one second after a level-2 hint is spoken. It looks up the selection when it runs,
     * not when it was posted, and cancelToast removes it whenever the selection is read again.
     */
    private final Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            ListItem selectedListItem = getSelectedListItem();
            if (selectedListItem != null) {
                showDetailedIntro(selectedListItem.getDetailedIntro());
            }
        }
    };
    /**
     * Clears the flag once the hint utterance ends, so cancelSpeakHint interrupts speech only
     * while the hint is still playing.
     */
    private final IDmSpeakEndListener iHintSpeakEndListener = new IDmSpeakEndListener() {
        @Override
        public void onFinished(int utteranceId, int code) {
            isHintSpeaking = false;
        }
    };
    /**
     * True during a finger fling (ScrollRunnable) or a key fling (repeated up/down/left/right).
     * While it is set, selection changes are not read aloud and every *OnScreen method is ignored.
     */
    private boolean mScrollWithFling = false;
    /**
     * Index into the adapter, or NO_ITEM_SELECTED. It is independent of ListView's own selection,
     * which this view never sets.
     */
    private int mSelectedPosition = NO_ITEM_SELECTED;
    /**
     * Set only by setSelectedItemBgbyTheme, which init calls only when attributes are given. If it
     * stays null, setToSelectedView clears the row background instead.
     */
    private Drawable mSelectedItemBg;
    private Drawable mPressedItemBg;
    /**
     * Background saved by pressItem and restored by releaseItem. A non-null value means a row is
     * shown pressed, so a second press cannot overwrite the saved original with the pressed
     * drawable.
     */
    private Drawable mReleasedItemBg;
    /**
     * Background the selected row had before setToSelectedView replaced it. setToUnselectedView
     * puts it back and then clears it.
     */
    private Drawable mUnselectedItemBg;
    /**
     * Together with lastKeyDownTime, this makes isNavigateWithKey true for up to 2000 ms after a
     * key down, unless a key up clears the flag sooner.
     */
    private boolean navigateWithKey = false;
    private long lastKeyDownTime = 0;
    /**
     * The latest fling task. When its token is replaced, doInBackground compares itself against
     * this field to decide whether to reselect a row afterwards.
     */
    private ScrollRunnable mScroller;
    private DataSetObserver mDataSetObserver;
    /**
     * Kept so that setAdapter can unregister the observer from the previous adapter before it
     * registers on the new one.
     */
    private BaseAdapter mObservedAdapter;
    /**
     * Compared by reference only. updateScrollToken replaces it on every key event, on an adapter
     * change, at the start of an on-screen scroll or fling, and when a fling hits a border.
     */
    private Object mFlingToken;
    private OnItemShowingListener mItemShowingListener;
    private OnSelectionStateListener mSelectionListener;
    private OnListFlingStoppedListener mStopListener;
    private OnScrollToBorderListener mScrollToBorderListener;
    private Context mContext;
    private int mKeyDownCount = 0;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Holds the long-click listener's result. On enter/center key up, true means the row is
     * released without a click. The flag is cleared after every enter/center key up.
     */
    private boolean mKeyLongPressedConsumed = false;
    private CommonViewKeyManager.OnKeyLongPressedListener mKeyLongPressedListener;
    /**
     * Handles key listeners and long-press detection before this view's own key handling. Its long
     * presses arrive in CommonListOnKeyLongPressedlistener.
     */
    private CommonViewKeyManager mKeyManager = new CommonViewKeyManager();
    private KeyEventObserver keyEventObserver = new KeyEventObserver();
    // 列表项上的每页的默认项数
    private int mItemCountPerPage = 10;
    // 尾页的索引值
    private int mLastPageIndex = mItemCountPerPage;
    /**
     * The page fields are recomputed in onDraw and in the adapter observer. For 25 items with 8
     * per page, mLastPageIndex is 3 and mFirPositionOfLastPage is 24.
     */
    private int mFirPositionOfLastPage = mItemCountPerPage;
    // 是否继承了TouchFormActivty类
    private boolean isExtendsTouchFormActivity = true;
    // 回车提示是否可用
    private boolean enterPromtEnabled = true;
    /**
     * Matches a detailed intro such as "[kfoo,true]A；B": group 1 is the setting key "foo", group 2
     * is its default, group 3 is the text used when the setting is true, and group 4 is the text
     * used when it is false. The separator is a full-width semicolon, and the greedy group 3
     * splits at the last one.
     */
    private Pattern toastPattern = Pattern.compile("^\\[k(.+),(true|false)\\](.+)；(.+)$");
    private boolean isHintSpeaking = false;
    private String hintText;
    private int hintUtteranceId = -1;
    /**
     * 语音播放回调函数
     */
    private final IDmSpeakEndListener iDmSpeakEndListener = new IDmSpeakEndListener() {
        @Override
        public void onFinished(int utteranceId, int code) {
            // Only the utterance id returned for the current item's description is matched, and
            // only a finished code of 0 goes on to speak the queued hint text. Any other code or
            // id drops the hint.
            if (hintUtteranceId == utteranceId) {
                if (code == 0) {
                    if (!TextUtils.isEmpty(hintText)) {
                        isHintSpeaking = true;
                        SessionManager.getInstance().speakNow(0, hintText, iHintSpeakEndListener);
                    }
                }
            }
        }
    };
    /**
     * Cleared after the first border report of a fling, so repeated border hits in one fling speak
     * only once. Fling end and key release set it back.
     */
    private boolean shouldSpeakToBorder = true; // 是否应该播放到头尾声效
    /**
     * Blocks a new spoken border report until the previous one has finished.
     */
    private boolean hasToBorderReportFinished = true; // 播放到头尾提示是否完成

    /**
     * Passes null attributes, so init leaves the selected and pressed backgrounds unset.
     */
    public CommonListView(Context context) {
        super(context);
        init(context, null);
    }

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CommonListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Long presses detected by the key manager go to the inner listener class, and single taps
        // seen by keyEventObserver come back as onKeyTap.
        mKeyManager.setOnKeyLongPressedListener(new CommonListOnKeyLongPressedlistener());
        keyEventObserver.setOnKeyLongPressedListener(this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonListView);
            Resources r = getResources();
            setSelectedItemBgbyTheme();
            Drawable d = a.getDrawable(R.styleable.CommonListView_pressed_item_bg);
            // Without a pressed_item_bg attribute, the pressed background falls back to the common
            // pressed color.
            mPressedItemBg = d == null ? new ColorDrawable(r.getColor(R.color.common_list_item_bg_pressed)) : d;
            a.recycle();
        }
        // 不要焦点下的方框等内容
        setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
    }

    /**
     * Reads the static theme at call time. If neither theme value matches, the previous drawable
     * is kept, and the change affects only rows selected afterwards.
     */
    public void setSelectedItemBgbyTheme() {
        if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            mSelectedItemBg = new ColorDrawable(getResources().getColor(R.color.common_list_item_bg_selected));
        } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            mSelectedItemBg = new ColorDrawable(getResources().getColor(R.color.common_list_item_bg_selected_2));
        }
    }

    /**
     * Both setItemsData overloads go through setAdapter, so loading data clears the selection and
     * the page size.
     */
    public void setItemsData(List<? extends ListItem> groups) {
        setAdapter(new CommonListDfAdapter(getContext(), groups));
    }

    public void setItemsData(int[] groupsArray) {
        setAdapter(new CommonListDfAdapter(getContext(), groupsArray));
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getSelectedView() {
        // Overrides ListView to return the row of this view's own selection. The result is null
        // when nothing is selected or the row is off screen.
        return getItemView(mSelectedPosition);
    }

    public boolean isFling() {
        return mScrollWithFling;
    }

    public void setSelectedPosition(int position) {
        // 播放选项变动音效,读选项操作提示
        setSelectedPosition(position, true, true);
    }

    /**
     * Vibrates on every call, even when the position is rejected. For an in-range new position,
     * the old row is restored and reported lost, the index is stored, and then the new row is
     * highlighted and reported gained. Reselecting the same position skips both callbacks but
     * still sounds and reads. Out-of-range positions other than NO_ITEM_SELECTED change nothing.
     */
    public void setSelectedPosition(int position, boolean read, boolean sound) {
        int lastSelectedIndex = mSelectedPosition;
        // Captured before any listener runs, so both callbacks see the same fling state.
        boolean needResetItem = mScrollWithFling;
        OnSelectionStateListener listener = mSelectionListener;
        Util.notifyVibrate(mContext);
        if (withinRange(position)) {
            if (lastSelectedIndex != position) {
                if (lastSelectedIndex != NO_ITEM_SELECTED) {
                    // This has to run before mSelectedPosition changes, because getMySelectedView
                    // and the adapter's unselect hook both read the old index.
                    View lastView = getMySelectedView();
                    // 恢复上一次选取的项的颜色等状态
                    setToUnselectedView(lastView);
                    if (listener != null) {
                        listener.onSelectionLosted(this, lastSelectedIndex, lastView, needResetItem);
                    }
                }
                mSelectedPosition = position;
                if (mSelectedPosition != NO_ITEM_SELECTED) {
                    View newView = getMySelectedView();
                    // 如果表项目选取的过程是由手指滑动形成时，是不需要显示矩形区域的
                    if (!needResetItem || isKeyFlingPossible()) {
                        setToSelectedView(newView);
                    }
                    if (listener != null) {
                        listener.onSelectionGot(this, position, newView, needResetItem);
                    }
                }
            } else {
                mSelectedPosition = lastSelectedIndex;
            }
            if (sound && mSelectedPosition != NO_ITEM_SELECTED) {
                Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            }
            // During a fling, reading is deferred, and redressKeyFling or redressFingerFling reads
            // the final row once the fling stops.
            if (read && !mScrollWithFling) {
                readSelectedItem();
            }
        } else {
            // This branch clears an existing selection, but only for NO_ITEM_SELECTED. Any other
            // out-of-range index is dropped.
            if (position == NO_ITEM_SELECTED) {
                if (lastSelectedIndex != NO_ITEM_SELECTED) {
                    View lastView = getMySelectedView();
                    setToUnselectedView(lastView);
                    if (listener != null) {
                        listener.onSelectionLosted(this, lastSelectedIndex, lastView, needResetItem);
                    }
                }
                mSelectedPosition = position;
            }
        }
    }

    /**
     * For an adapter with 5 items, 0 to 4 are in range, while -1 and 5 are not. NO_ITEM_SELECTED
     * counts as in range only when there is no adapter or the adapter is empty.
     */
    private boolean withinRange(int position) {
        Adapter adapter = getAdapter();
        return (adapter == null && position == NO_ITEM_SELECTED)
                || (adapter != null && position >= 0 && position < adapter.getCount())
                || (adapter != null && adapter.getCount() == 0 && position == NO_ITEM_SELECTED);
    }

    /**
     * An item with a touch action runs that action instead of being spoken. Otherwise the
     * description is spoken, and when ReportOperateTipLevel is non-zero and the item is clickable,
     * an operation hint is built and queued so that iDmSpeakEndListener speaks it after the
     * description.
     */
    public void readSelectedItem() {
        ListItem listitem = getSelectedListItem();
        boolean hasRead = false;
        if (listitem != null && listitem instanceof CmdListItem) {
            CmdListItem cmdListItem = (CmdListItem) listitem;
            if (cmdListItem.iTouchAction != null) { // 如果 iTouchAction为 null，则朗读选项
                hasRead = true;
                cmdListItem.iTouchAction.doSomething(cmdListItem);
            }
        }
        // Drops any toast, or pending toast, left from the previously read item before this item
        // is read.
        cancelToast();
        if (!hasRead) {
            String itemDesc = getSelectedItemSpeakString();
            if (itemDesc != null) {
                int level = SessionManager.getInstance().GInt("ReportOperateTipLevel", 0);
                if (level != 0 && isEnterPromtEnabled() && listitem != null && listitem.isClickable()) {
                    StringBuilder result = new StringBuilder();
                    boolean isSpecialDevice = isSpecialKeyBoardDevice;
                    if (isSpecialDevice) {
                        if (mSelectedPosition < 10) {
                            // Digit keys map as 1 to 9 for positions 0 to 8, and 0 for position 9,
                            // matching onKeyTap. Position 3 therefore gives digit 4, and rows from
                            // 10 up mention only the confirm key.
                            int n = (mSelectedPosition == 9 ? 0 : (mSelectedPosition + 1));
                            result.append("按数字").append(n).append("键或确认键");
                        } else {
                            result.append("按确认键");
                        }
                    } else {
                        result.append(SessionManager.getInstance().GBool("pref_single_tap", false) ? "点击" : "双击");
                    }
                    if (listitem.isSwitchOnOff()) {
                        result.append(listitem.isSelected() ? "关闭" : "打开");
                    } else if (listitem.isSwitchable()) {
                        result.append("切换");
                    } else if (listitem.isSelectable()) {
                        result.append(listitem.isSelected() ? "取消选中" : "选中");
                    } else {
                        result.append("激活");
                    }
                    if (listitem.isLongClickable()) {
                        result.append(isSpecialDevice ? "，按住确认键" : "，长按");
                        result.append(listitem.isMultiSelectable()
                                ? (listitem.isInMultiMode() ? "退出多选模式" : "进入多选模式")
                                : "弹出更多操作");
                    }
                    // Level 2 also appends the resolved detailed intro and shows it as a toast one
                    // second later.
                    if (level == 2) {
                        String s = getRealDetailedIntro(listitem.getDetailedIntro());
                        if (!TextUtils.isEmpty(s)) {
                            result.append(",").append(s);
                            mHandler.postDelayed(toastRunnable, 1000);
                        }
                    }
                    hintText = result.toString();
                    // The id is stored so that the end callback speaks the hint only after this
                    // exact utterance.
                    hintUtteranceId = SessionManager.getInstance().speakNow(0, itemDesc + "[p500]", iDmSpeakEndListener);
                } else {
                    // Resetting the id stops a late end callback from an earlier description from
                    // speaking an old hint.
                    hintUtteranceId = -1;
                    SessionManager.getInstance().speakNow(itemDesc);
                }
            }
        }
    }

    private void cancelToast() {
        mHandler.removeCallbacks(toastRunnable);
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Calls speakNow with a short markup string only while the hint flag is set, and cancels any
     * toast either way.
     */
    public void cancelSpeakHint() {
        if (isHintSpeaking) {
            isHintSpeaking = false;
            SessionManager.getInstance().speakNow("[p50]");
        }
        cancelToast();
    }

    private String getRealDetailedIntro(String detailIntro) {

        if (!TextUtils.isEmpty(detailIntro)) {
            Matcher m = toastPattern.matcher(detailIntro);
            // The pattern is anchored at both ends, so only a whole-string match is used. Any
            // other text, or null, is returned unchanged.
            if (m.find()) {
                String key = m.group(1);
                boolean defValue = Boolean.valueOf(m.group(2));
                String descTrue = m.group(3);
                String descFalse = m.group(4);
                return SessionManager.getInstance().GBool(key, defValue) ? descTrue : descFalse;
            }
        }
        return detailIntro;
    }

    private void showDetailedIntro(String detailIntro) {
        cancelToast();
        if (TextUtils.isEmpty(detailIntro)) {
            return;
        }
        // The intro is resolved again here, so a setting toggled after the hint was spoken still
        // picks the current text.
        mToast = Toast.makeText(getContext(), getRealDetailedIntro(detailIntro), Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * 返回当前选中项的文本说明
     */
    public String getSelectedItemSpeakString() {

        CommonListAdapter listAdapter;
        int selectedPosition;
        int listCount;
        CommonListItem selectedItem;
        Resources res;
        String strNotToReportNumber;
        String autoString;
        String itemString;

        // With no selection this returns an empty string. Otherwise it casts the adapter to
        // CommonListAdapter and the item to CommonListItem, which setAdapter and the adapter's
        // items must satisfy.
        if (mSelectedPosition == NO_ITEM_SELECTED) {
            return "";
        }

        boolean reportNumber = SessionManager.getInstance().getConfigSerialPromptEnabled();
        boolean isReportFirst = SessionManager.getInstance().getConfigPromptAtFirst();

        selectedPosition = mSelectedPosition;
        listAdapter = (CommonListAdapter) getAdapter();
        listCount = listAdapter.getCount();
        selectedItem = (CommonListItem) listAdapter.getItem(mSelectedPosition);

        itemString = selectedItem.getCommonSpeakString(getContext());

        // A null item string is returned as is, and readSelectedItem then speaks nothing.
        if (itemString == null) {
            return itemString;
        } else {
            res = getContext().getResources();
            // Position 2 in a 10-item list formats the serial text with 3 and 10. The mode prefix
            // is then put in front of it.
            strNotToReportNumber = String.format(res.getString(R.string.clv_serial_num_report), selectedPosition + 1, listCount);
            autoString = res.getString(R.string.num_report_mode_auto);
            strNotToReportNumber = res.getString(R.string.num_report_mode_value) + strNotToReportNumber;

            // 如果该项不播报序号，则关闭序号播报
            if (selectedItem.notToReportSerialNum()) {
                reportNumber = false;
            }
            // With serial reporting on, the order is serial, auto marker, item when prompting
            // first, and auto marker, item, serial otherwise. An item can opt out through
            // notToReportSerialNum.
            if (reportNumber) {
                if (isReportFirst) {
                    itemString = strNotToReportNumber + autoString + itemString;
                } else {
                    itemString = autoString + itemString + strNotToReportNumber;
                }
            }
            // 返回生成的序号播报字串
            return itemString;
        }
    }

    /**
     * Unlike getSelectedItemSpeakString, this tolerates a missing adapter or an out-of-range index
     * and returns null for them.
     */
    public ListItem getSelectedListItem() {
        CommonListAdapter listAdapter = (CommonListAdapter) getAdapter();
        if (listAdapter == null) {
            return null;
        }
        if (mSelectedPosition >= 0 && mSelectedPosition < listAdapter.getCount()) {
            return (ListItem) listAdapter.getItem(mSelectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Returns the command string id of a selected CmdListItem, and 0 for any other item or when
     * nothing is selected.
     */
    public int getSelectedHelperId() {

        CommonListAdapter listAdapter = (CommonListAdapter) getAdapter();

        if (mSelectedPosition >= 0 && mSelectedPosition < listAdapter.getCount()) {
            ListItem listItem = (ListItem) listAdapter.getItem(mSelectedPosition);
            if (listItem instanceof CmdListItem) {
                return ((CmdListItem) listItem).cmdStrId;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The adapter hook runs even when the row is off screen and the view is null. The row's own
     * background is saved only when the view exists.
     */
    void setToSelectedView(View selectedView) {
        ((CommonListAdapter) getAdapter()).setToSelectedRow(getContext(), mSelectedPosition, selectedView);
        if (selectedView != null) {
            mUnselectedItemBg = selectedView.getBackground();
            mUnselectedItemBg = mUnselectedItemBg == null ? TRANSPARENT_DRAWABLE : mUnselectedItemBg;
            selectedView.setBackgroundDrawable(mSelectedItemBg);
        }
    }

    /**
     * Must be called while mSelectedPosition is still the row being left, because the adapter hook
     * receives that index.
     */
    void setToUnselectedView(View unselectedView) {
        if (unselectedView != null && mUnselectedItemBg != null) {
            unselectedView.setBackgroundDrawable(mUnselectedItemBg);
        }
        mUnselectedItemBg = null;
        ((CommonListAdapter) getAdapter()).setToUnselectedRow(getContext(), mSelectedPosition, unselectedView);
    }

    private void playScrollSound() {

        if (getAdapter() == null) {
            return;
        }

        float pan;
        // Pans by the selection's place in the list: position 0 of 10 gives 0.5, and position 5
        // gives 1.0.
        pan = ((float) mSelectedPosition / getAdapter().getCount()) * 1.0f + 0.5f;

        SessionManager.getInstance().soundNow(Util2.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, 1.0f, pan, true);
    }

    /**
     * Returns true when the adapter has items. An empty adapter clears the selection and returns
     * false, while a missing adapter returns false without touching the selection.
     */
    private boolean reportIfListIsEmpty() {
        if (getAdapter() == null) {
            return false;
        }
        if (getAdapter().getCount() > 0) {
            return true;
        } else {
            setSelectedPosition(NO_ITEM_SELECTED);
            return false;
        }
    }

    /*
     * 播放滑动到头尾的提示
     */
    private void reportScrollToBorder(boolean isTop, boolean sound, String scrollToEndMsg) {

        // The up or down chime plays on every call. The spoken message follows only when both
        // border flags allow it, and a null message releases the finished flag at once.
        if (isTop) {
            SessionManager.getInstance().soundNow(Util2.EffectType.EFFECT_TYPE_TB_CHIME_UP, true);
        } else {
            SessionManager.getInstance().soundNow(Util2.EffectType.EFFECT_TYPE_TB_CHIME_DOWN, true);
        }

        // 朗读到头尾提示
        if (shouldSpeakToBorder && hasToBorderReportFinished) {
            hasToBorderReportFinished = false;
            if (scrollToEndMsg != null) {
                SessionManager.getInstance().speakNowToEndWithRunnable(scrollToEndMsg, new Runnable() {
                    @Override
                    public void run() {
                        hasToBorderReportFinished = true;
                    }
                });
            } else {
                hasToBorderReportFinished = true;
            }
            // Only a fling mutes further border speech. Single key presses can report the border
            // each time.
            if (mScrollWithFling) {
                shouldSpeakToBorder = false;
            }
        }
    }

    private void onScrollToBorder(boolean isTop, boolean sound) {
        if (getAdapter() == null) {
            return;
        }
        String scrollToEndMsg = null;
        if (mScrollToBorderListener != null) {
            // The listener supplies the text to speak. Without a listener, only the chime plays.
            scrollToEndMsg = mScrollToBorderListener.onScrollToEnd(this, isTop, getAdapter().getCount());
        }
        reportScrollToBorder(isTop, sound, scrollToEndMsg);
    }

    /**
     * Scrolling is posted so that it happens after the selection change has been laid out.
     */
    private void selectItem(int position) {
        setSelectedPosition(position);
        exposeItemLater(mSelectedPosition);
    }

    public void selectItemOnScreen(int position) {
        // Every *OnScreen entry point ignores input while a key was pressed in the last two
        // seconds or a fling is running.
        if (!isNavigateWithKey() && !mScrollWithFling) {
            selectItem(position);
        }
    }

    /**
     * 选择下一项
     */
    private boolean selectNextItem() {

        int newIndex = 0;
        int listCount = 0;
        boolean isToEnd = false;

        if (!reportIfListIsEmpty()) {
            return false;
        }

        if (getAdapter() == null) {
            return false;
        }

        listCount = getAdapter().getCount();
        // Wraps around: with 5 items, position 4 goes to 0, and NO_ITEM_SELECTED goes to 0.
        // Reaching the end first triggers a border report.
        newIndex = (mSelectedPosition + 1) % listCount;

        // 如果已处于尾端，需要播放报告及音效提示
        if (mSelectedPosition == listCount - 1) {
            isToEnd = true;
            onScrollToBorder(true, !isToEnd);
        }
        selectItem(newIndex);
        return true;
    }

    /**
     * 选择下一项
     */
    public boolean selectNextItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling) {
            return selectNextItem();
        }
        return false;
    }

    private boolean selectLastItem() {
        int newIndex = 0;
        int listCount = 0;

        if (!reportIfListIsEmpty()) {
            return false;
        }

        if (getAdapter() == null) {
            return false;
        }
        listCount = getAdapter().getCount();
        // Position 0 wraps to the last item without a border report. NO_ITEM_SELECTED keeps
        // newIndex at 0.
        if (mSelectedPosition == 0) {
            newIndex = listCount - 1;
        } else if (mSelectedPosition > 0) {
            newIndex = mSelectedPosition - 1;
        }
        selectItem(newIndex);
        return true;
    }

    public boolean selectLastItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling) {
            return selectLastItem();
        }
        return false;
    }

    private void pageUp() {
        int nextTurnPageIndex;
        // With 8 rows per page, position 19 goes to page 1 (position 8). Position 5 gives -1,
        // which reports the top border and then goes to page 0. Position 0 reports the border and
        // stays.
        nextTurnPageIndex = mSelectedPosition / mItemCountPerPage - 1;

        if (nextTurnPageIndex < 0) {
            onScrollToBorder(true, false);
            if (mSelectedPosition != 0) {
                nextTurnPageIndex = 0;
            }
        }
        if (nextTurnPageIndex >= 0) {
            turnToPage(nextTurnPageIndex);
        }
    }

    public void pageUpOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling && mSelectedPosition != NO_ITEM_SELECTED) {
            pageUp();
        }
    }

    private void pageDown() {
        int nextTurnPageIndex;
        // With 25 items and 8 per page, position 20 goes to page 3 (position 24). Position 24 asks
        // for page 4, which reports the bottom border and does not move, because it is already the
        // last page's first row.
        nextTurnPageIndex = mSelectedPosition == NO_ITEM_SELECTED ? 0 : mSelectedPosition / mItemCountPerPage + 1;

        if (nextTurnPageIndex > mLastPageIndex) {
            onScrollToBorder(false, false);
            if (mSelectedPosition != mFirPositionOfLastPage) {
                nextTurnPageIndex = mLastPageIndex;
            }
        }
        if (nextTurnPageIndex <= mLastPageIndex) {
            turnToPage(nextTurnPageIndex);
        }
    }

    private void turnToPage(int pageIndex) {
        // Selects the first item of the page, reads it, and pins it LIST_CONTENT_VER_PADIING
        // pixels from the top.
        setSelectedPosition(pageIndex * mItemCountPerPage, true, true);
        setSelectionFromTop(mSelectedPosition, LIST_CONTENT_VER_PADIING);
    }

    public void pageDownOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling && mSelectedPosition != NO_ITEM_SELECTED) {
            pageDown();
        }
    }

    private void pressItem() {
        View selectedView = getMySelectedView();
        // Only a row that is visible and not already pressed is changed. Its original background
        // is kept for releaseItem.
        if (selectedView != null && mReleasedItemBg == null) {
            mReleasedItemBg = selectedView.getBackground();
            mReleasedItemBg = mReleasedItemBg == null ? TRANSPARENT_DRAWABLE : mReleasedItemBg;
            selectedView.setBackgroundDrawable(mPressedItemBg);
        }
    }

    public void pressItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling && mSelectedPosition != NO_ITEM_SELECTED) {
            pressItem();
        }
    }

    private void releaseItem() {
        View selectedView = getMySelectedView();
        // The saved background is cleared even when the row has scrolled off, so the next press
        // starts fresh.
        if (selectedView != null && mReleasedItemBg != null) {
            selectedView.setBackgroundDrawable(mReleasedItemBg);
        }
        mReleasedItemBg = null;
    }

    public void releaseItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling && mSelectedPosition != NO_ITEM_SELECTED) {
            releaseItem();
        }
    }

    /**
     * 单击当前选中项
     */
    private void clickItem() {
        AdapterView.OnItemClickListener listener;

        // With nothing selected, this speaks a notice instead of clicking. The item is kept
        // visible only when a click listener exists.
        if (mSelectedPosition == NO_ITEM_SELECTED) {
            SessionManager.getInstance().speakNow("没有选中项");
            return;
        }
        //点击选项前取消语音提示
        cancelSpeakHint();
        // 播放点击音效
        Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);

        listener = getOnItemClickListener();

        if (listener != null) {
            listener.onItemClick(this, getMySelectedView(),
                    mSelectedPosition, getAdapter().getItemId(mSelectedPosition));
            // 点击后确保选中项可见
            exposeItemLater(mSelectedPosition);
        }
    }


    public void clickItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling) {
            // Shows the pressed state for 100 ms, then releases the row and clicks it.
            if (reportIfListIsEmpty()) {
                // 显示按下效果，延时后释放并点击
                pressItem();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseAndClickItem();
                    }
                }, 100);
            }
        }
    }

    private void releaseAndClickItem() {
        releaseItem();
        // Posting the click lets the released background be restored before the listener runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clickItem();
            }
        });
    }

    private void longPressItem() {
        AdapterView.OnItemLongClickListener listener = mOnItemLongClickListener;

        // Without a listener, mKeyLongPressedConsumed keeps its previous value.
        if (listener != null) {
            mKeyLongPressedConsumed = listener.onItemLongClick(this, getMySelectedView(),
                    mSelectedPosition, getAdapter().getItemId(mSelectedPosition));
        }
    }

    public void longPressItemOnScreen() {
        if (!isNavigateWithKey() && !mScrollWithFling) {
            if (reportIfListIsEmpty()) {
                // The row is released first, so a row left pressed by pressItemOnScreen does not
                // stay pressed.
                releaseItem();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        longPressItem();
                    }
                });
            }
        }
    }

    public View getMySelectedView() {
        return getItemView(mSelectedPosition);
    }

    private View getItemView(int position) {
        // Turns an adapter position into a child index. For positions off screen, getChildAt
        // yields null.
        return getChildAt(position - getFirstVisiblePosition());
    }

    public void setExtendsTouchFormActivity(boolean isExtendsTouchFormActivity) {
        this.isExtendsTouchFormActivity = isExtendsTouchFormActivity;
    }

    // /----------------------------------------- 触摸与按键事件 -----------------------------------------//

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, so the key passes on, unless this view was marked as not hosted by a
        // TouchFormActivity.
        if (!isExtendsTouchFormActivity) {
            return onKeyDownEvent(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // KEYCODE_1 to KEYCODE_9 map to indices 0 to 8, and KEYCODE_0 maps to 9. The key is
        // handled only on special keyboard devices and only when an index was chosen.
        int index = -1;
        if ((isSpecialKeyBoardDevice && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
            if (KeyEvent.KEYCODE_0 == keyCode) {
                index = 9;
            } else {
                index = keyCode - KeyEvent.KEYCODE_1;
            }
            // 点击项
            clickItem(index);
        }
        return index != -1;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In the hosted case, only the center key on one build key is handled here. It is
        // forwarded to the hosting ListTouchFormActivity, or handled locally if the context is not
        // one.
        if (!isExtendsTouchFormActivity) {
            return onKeyUpEvent(keyCode, event);
        } else {
            // F2016 设备的中心键交给 ListTouchFormActivity 处理
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode && "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc".equals(Util.getBuildKey())) {
                if (mContext instanceof ListTouchFormActivity) {
                    ((ListTouchFormActivity) mContext).onKeyUp(keyCode, event);
                    return false;
                } else {
                    return onKeyUpEvent(keyCode, event);
                }
            }
        }
        return false;
    }

    public final boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Every key down stops a running finger fling and is seen by the observer before the key
        // manager can consume it.
        updateScrollToken();
        keyEventObserver.onKeyDown(keyCode, event);

        if (mKeyManager.onKeyDown(this, keyCode, event)) {
            return true;
        }
        // Navigation flags are set before the key is matched, so even an unknown key blocks
        // on-screen input for two seconds.
        navigateWithKey = true;
        lastKeyDownTime = System.currentTimeMillis();
        if (keyCode == TouchFormActivity.getUpKeyCodeStatic()) {
            // scrollWithKey runs before the move, so a repeat press already counts as a fling, and
            // the moved-to row is not read.
            scrollWithKey();
            selectLastItem();
        } else if (keyCode == TouchFormActivity.getDownKeyCodeStatic()) {
            scrollWithKey();
            selectNextItem();
        } else if (keyCode == TouchFormActivity.getLeftKeyCodeStatic()) {
            scrollWithKey();
            pageUp();
        } else if (keyCode == TouchFormActivity.getRightKeyCodeStatic()) {
            scrollWithKey();
            pageDown();
        } else if (keyCode == TouchFormActivity.getEnterKeyCodeStatic() || keyCode == TouchFormActivity.getCenterKeyCodeStatic()) {
            // Enter or center only ends a key fling and shows the pressed row. The click itself
            // waits for key up.
            if (reportIfListIsEmpty()) {
                redressKeyFling(false);
                pressItem();
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean isNavigateWithKey() {
        // Math.abs also treats a clock that moved backwards by less than two seconds as recent.
        return navigateWithKey && Math.abs(System.currentTimeMillis() - lastKeyDownTime) < 2000;
    }

    private void scrollWithKey() {
        // Presses with no selection are not counted. A key fling clears queued speech when it
        // starts.
        if (mSelectedPosition != NO_ITEM_SELECTED) {
            mKeyDownCount++;
            if (!mScrollWithFling && isKeyFlingPossible()) {
                mScrollWithFling = true;
                SessionManager.getInstance().clearRemainSpeakItems();
            }
        }
    }

    private boolean isKeyFlingPossible() {
        return mKeyDownCount > FLING_WITH_KEY_THRESHOLD;
    }

    public final boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        updateScrollToken();
        keyEventObserver.onKeyUp(keyCode, event);

        if (mKeyManager.onKeyUp(this, keyCode, event)) {
            return true;
        }
        //关闭键盘按下状态
        navigateWithKey = false;
        // Releasing up or down ends a key fling by reselecting the current row, which reads it.
        // Releasing left or right snaps to the start of that row's page.
        if (keyCode == TouchFormActivity.getUpKeyCodeStatic() || keyCode == TouchFormActivity.getDownKeyCodeStatic()) {
            redressKeyFling(false);
        } else if (keyCode == TouchFormActivity.getLeftKeyCodeStatic() || keyCode == TouchFormActivity.getRightKeyCodeStatic()) {
            redressKeyFling(true);
        } else if (keyCode == TouchFormActivity.getEnterKeyCodeStatic() || keyCode == TouchFormActivity.getCenterKeyCodeStatic()) {
            // A long press that the listener consumed releases the row without clicking.
            if (mSelectedPosition != NO_ITEM_SELECTED) {
                if (!mKeyLongPressedConsumed) {
                    releaseAndClickItem();
                } else {
                    releaseItem();
                }
            }
            mKeyLongPressedConsumed = false;
        } else {
            return false;
        }
        return true;
    }

    private void clickItem(int index) {
        // An index beyond the list is rejected by setSelectedPosition, so the click happens only
        // if the selection really moved there. For example, digit 0 on a 5-item list does nothing.
        selectItem(index);
        if (mSelectedPosition == index) {
            clickItem();
        }
    }

    private void redressKeyFling(boolean byPage) {
        // The key-down count is reset on every call, even when no fling was running.
        if (mScrollWithFling) {
            mScrollWithFling = false;
            shouldSpeakToBorder = true;
            if (byPage) {
                turnToPage(mSelectedPosition / mItemCountPerPage);
            } else {
                setSelectedPosition(mSelectedPosition);
            }
            if (mStopListener != null) {
                mStopListener.onListFlingStopped(getFirstVisiblePosition(), getLastVisiblePosition());
            }
        }
        mKeyDownCount = 0;
    }

    /* 
     * 首次绘制时获取每页可显示项的数目，并计算尾页数据
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setAdapter sets the page size to -1. The first draw that has attached children then
        // takes the child count as the page size. With 25 items and 8 children, the last page
        // index is (25 - 1) / 8 = 3 and its first position is 24.
        if (mItemCountPerPage < 0 && getChildCount() > 0) {
            mItemCountPerPage = getChildCount();
            mLastPageIndex = (getAdapter().getCount() - 1) / mItemCountPerPage;
            mFirPositionOfLastPage = mLastPageIndex * mItemCountPerPage;
        }
    }

    @Override
    public final void setAdapter(ListAdapter adapter) {

        // Only CommonListAdapter, or null, is accepted, and the method is final so this check
        // cannot be bypassed.
        if (adapter != null && !(adapter instanceof CommonListAdapter)) {
            throw new IllegalArgumentException();
        }

        // 更新令牌，使正在进行的滚动操作停止
        updateScrollToken();
        super.setAdapter(adapter);
        // A page size of -1 makes the next draw with children take the child count as the page
        // size.
        mItemCountPerPage = -1;
        // The index is cleared directly, without unselect callbacks, because the old row views
        // belong to the previous adapter.
        mSelectedPosition = NO_ITEM_SELECTED;
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
            mObservedAdapter = null;
        }
        if (adapter != null) {
            setSelectedPosition(NO_ITEM_SELECTED);
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() { // 更新尾页相关数据
                    int count = adapter.getCount();
                    // Recomputes the last page from the current count. For example, a list
                    // shrinking to 9 items with 8 per page gives last page 1 starting at 8.
                    mLastPageIndex = (count - 1) / mItemCountPerPage;
                    mFirPositionOfLastPage = mLastPageIndex * mItemCountPerPage;
                    if (count == 0) { // 列表为空时清除选中项
                        mSelectedPosition = NO_ITEM_SELECTED;
                        setSelectedPosition(NO_ITEM_SELECTED);
                    } else if (mSelectedPosition > --count) { // 选中项已超出数据范围
                        // Clearing the index first makes setSelectedPosition treat row 0 as a new
                        // selection and skip restoring a row that no longer exists.
                        mSelectedPosition = NO_ITEM_SELECTED;
                        setSelectedPosition(0, false, false);
                    }
                }
            };
            // The cast also requires the adapter to be a BaseAdapter.
            mObservedAdapter = (BaseAdapter) adapter;
            mObservedAdapter.registerDataSetObserver(mDataSetObserver);
        } else {
            setSelectedPosition(NO_ITEM_SELECTED);
        }
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        // The listener is stored here instead of being given to ListView, so it is reached only
        // through longPressItem.
        mOnItemLongClickListener = listener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // The key manager receives the listener, so it gets the first look at each key in
        // onKeyDownEvent/onKeyUpEvent.
        mKeyManager.setOnKeyListener(l);
    }

    public void setOnKeyLongPressedListener(CommonViewKeyManager.OnKeyLongPressedListener l) {
        mKeyLongPressedListener = l;
    }

    public void setOnItemShowingListener(OnItemShowingListener listener) {
        mItemShowingListener = listener;
    }

    public OnItemShowingListener getOnItemShowingListener() {
        return mItemShowingListener;
    }

    public void setOnSelectionStateListener(OnSelectionStateListener listener) {
        mSelectionListener = listener;
    }

    public void setOnListFlingStopedListener(OnListFlingStoppedListener listener) {
        mStopListener = listener;
    }

    public void setOnScrollToEndListener(OnScrollToBorderListener listener) {
        mScrollToBorderListener = listener;
    }

    // /----------------------------------------- 触摸与按键事件 end---------------------------//

    protected void scroll(int distance) {
        int pos;
        // Positive distances anchor the first visible row and negative ones anchor the last. For a
        // first row with top -20 and distance 15, the row is placed at -5, which moves the content
        // down.
        if (distance > 0) {
            pos = getFirstVisiblePosition();
        } else {
            pos = getLastVisiblePosition();
        }
        if (getItemView(pos) != null) {
            setSelectionFromTop(pos, getItemView(pos).getTop() + distance);
        }
    }

    protected boolean scrollWithBorderChecking(int overscrollDistance, int distance) {
        int end;
        end = hasScrollToBorder(distance);
        if (end != 0) {
            // At a border, the scroll is refused. It is reported only when the requested distance
            // is larger than the overscroll distance.
            if (Math.abs(distance) > Math.abs(overscrollDistance)) {
                onScrollToBorder(end == HAS_TO_TOP, true);
            }
            return false;
        } else {
            scroll(distance);
        }
        return true;
    }

    public boolean scrollOnScreen(int overscrollDistance, int distance) {
        boolean result = false;
        if (getAdapter() == null) {
            return false;
        }
        // The first non-zero gesture on a list with no selection selects row 0.
        if (mSelectedPosition == NO_ITEM_SELECTED && getAdapter().getCount() > 0 && (overscrollDistance != 0 || distance != 0)) {
            selectItem(0);
        }
        if (!isNavigateWithKey() && distance != 0) {
            updateScrollToken();
            result = scrollWithBorderChecking(overscrollDistance, distance);
            // After the move, a posted task reselects the top fully visible row, so the selection
            // follows the scroll.
            onScrollingOnScreen(true);
        }
        return result;
    }

    private int hasScrollToBorder(int distance) {
        if (getAdapter() == null) {
            return NOT_TO_END;
        }
        // The bottom is checked first, and each border counts only when the distance points past
        // it.
        if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
            final View bottomChild = getChildAt(getChildCount() - 1);
            if (bottomChild != null) {
                if (bottomChild.getBottom() <= getHeight() && distance < 0) {
                    return HAS_TO_BOTTOM;
                }
            }
        }
        if (getFirstVisiblePosition() == 0) {
            final View topChild = getChildAt(0);
            if (topChild != null) {
                if (topChild.getTop() >= 0 && distance > 0) {
                    return HAS_TO_TOP;
                }
            }
        }
        return NOT_TO_END;
    }

    public boolean isAtScrollTop() {
        ListAdapter adapter = getAdapter();
        // A missing or empty adapter counts as at the top, while an unlaid first child does not.
        if (adapter != null && getAdapter().getCount() != 0) {
            if (getFirstVisiblePosition() != 0) {
                return false;
            }

            View child = getChildAt(0);
            if (child == null) {
                return false;
            }

            if (child.getTop() >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void flingOnScreen(float velocityY) {

        if (getAdapter() == null) {
            return;
        }

        if (mSelectedPosition == NO_ITEM_SELECTED && getAdapter().getCount() > 0) {
            selectItem(0);
        }
        if (!isNavigateWithKey()) {
            // Queued speech is cleared and the velocity is converted with pixToDp before the task
            // starts. Creating the task takes a new token, which stops any earlier fling.
            mScrollWithFling = true;
            SessionManager.getInstance().clearRemainSpeakItems();
            int distance = ScreenTools.pixToDp(getContext(), (int) velocityY);
            mScroller = new ScrollRunnable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScroller.executeOnExecutor(Executors.newCachedThreadPool(), distance);
            } else {
                mScroller.execute(distance);
            }
        }
    }

    private Object updateScrollToken() {
        // Each new byte[0] is a distinct object, so only the reference identity of the token
        // matters.
        synchronized (mFlingTokenLock) {
            mFlingToken = new byte[0];
            return mFlingToken;
        }
    }

    private void redressFingerFling() {
        if (mScrollWithFling) {
            mScrollWithFling = false;
            int pos = getFirstFullyVisiblePosition();
            // If the first fully visible row is already selected, the index is cleared so that
            // setSelectedPosition treats it as new and highlights and reads it now that the fling
            // flag is off.
            if (pos == mSelectedPosition) {
                setToUnselectedView(getMySelectedView());
                mSelectedPosition = NO_ITEM_SELECTED;
            }
            setSelectedPosition(pos);
            if (mStopListener != null) {
                mStopListener.onListFlingStopped(getFirstVisiblePosition(), getLastVisiblePosition());
            }
        }
    }

    private void onScrollingOnScreen(final boolean selectTopItem) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout. The selection moves to the top fully visible row only when
                // that row differs, with a scroll tone and no line-switch sound.
                int newPos = getFirstFullyVisiblePosition();
                if (newPos != mSelectedPosition) {
                    playScrollSound();
                    setSelectedPosition(newPos, newPos != mSelectedPosition, false);
                }
            }
        });
    }

    private int getFirstFullyVisiblePosition() {
        // With nothing selected this returns NO_ITEM_SELECTED. A first row cut off at the top
        // gives the next position.
        if (mSelectedPosition == NO_ITEM_SELECTED) {
            return NO_ITEM_SELECTED;
        }
        int pos = getFirstVisiblePosition();
        View itemView = getItemView(pos);
        if (itemView == null || itemView.getTop() < 0) {
            return pos + 1;
        }
        return pos;
    }

    public void exposeItemLater(final int pos) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                exposeItem(pos);
            }
        });
    }

    private void exposeItem(int pos) {
        int firstVis = getFirstVisiblePosition();
        int lastVis = getLastVisiblePosition();
        if (withinRange(pos)) {
            // Only rows at or outside the visible edges are adjusted. For a list 800 high with no
            // padding, the limits are 3 and 797, and a 60-high row ending at 820 is moved to top
            // 737.
            if (pos <= firstVis || pos >= lastVis) {
                View view = getItemView(pos);
                int topScroll = getPaddingTop() + LIST_CONTENT_VER_PADIING;
                int bottomScroll = getHeight() - LIST_CONTENT_VER_PADIING - getPaddingBottom();
                if (pos < firstVis || (view != null &&
                        (view.getTop() < topScroll || view.getHeight() > bottomScroll - getPaddingTop()))) {
                    setSelectionFromTop(pos, topScroll);
                } else if (pos > lastVis) {
                    setSelectionFromTop(pos, bottomScroll);
                    exposeItemLater(pos);
                } else {
                    if (view.getBottom() > bottomScroll) {
                        setSelectionFromTop(pos, bottomScroll - view.getHeight());
                    }
                }
            }
        }
    }

    private class ScrollRunnable extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * The token is captured when the task is created. The task then runs only while that token
         * is still the current one.
         */
        Object token = updateScrollToken();

        public ScrollRunnable() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // For velocity 4000, d is 2000, the delay is 1000 ms and the step is 36, giving 100
            // steps of 36 px at 10 ms intervals. For 1000, d is -1000, the delay is 250 ms and the
            // step is 25.
            int direc = params[0] > 0 ? 1 : -1;
            int maxDelay = 2000;
            int d = Math.abs(params[0]) - 2000;
            int delay = Math.min(maxDelay, d / 4 + 500);
            int vel = (int) Math.pow(Math.min(8, d / 1100 + 5), 2) * direc;
            int time = 0;
            while (time < delay) {
                synchronized (mFlingTokenLock) {
                    if (token != mFlingToken) {
                        // A replaced token ends the loop. The result is true only if this is still
                        // the latest fling, so a newer fling keeps the older one from reselecting
                        // a row.
                        return mScroller == this;
                    }
                }
                publishProgress(vel);
                time += 10;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // Runs on the UI thread and checks the token again, because progress may arrive after
            // a key or border has stopped the fling.
            synchronized (mFlingTokenLock) {
                if (token == mFlingToken) {
                    int end = hasScrollToBorder(params[0]);
                    if (end != 0) {
                        // Hitting a border reports it and replaces the token, which ends the
                        // background loop.
                        onScrollToBorder(end == HAS_TO_TOP, true);
                        updateScrollToken();
                    } else {
                        scroll(params[0]);
                        onScrollingOnScreen(false);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean finished) {
            // Border speech is always enabled again, but a row is reselected only if this fling
            // finished as the latest one.
            if (finished) {
                redressFingerFling();
            }
            shouldSpeakToBorder = true;
        }
    }

    private class CommonListOnKeyLongPressedlistener implements
            CommonViewKeyManager.OnKeyLongPressedListener {

        public CommonListOnKeyLongPressedlistener() {
            super();
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {

            // A custom long-press listener that returns true wins. Otherwise, long center or enter
            // on a selected row triggers the item long click, and false is returned.
            boolean ret = false;

            if ((mKeyLongPressedListener != null)
                    && mKeyLongPressedListener.onKeyLongPress(keyCode, event)) {
                ret = true;
            } else {
                ret = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mSelectedPosition != NO_ITEM_SELECTED) {
                        longPressItem();
                    }
                }
            }
            return ret;
        }

    }

    public interface OnItemShowingListener {
        void onItemShowing(int position, boolean isSelected);
    }

    /**
     * Both callbacks receive the fling state captured before the change. While it is true, the
     * gained row may not be highlighted.
     */
    public interface OnSelectionStateListener {
        void onSelectionGot(CommonListView p, int pos, View v, boolean mIsFling);

        void onSelectionLosted(CommonListView p, int pos, View v, boolean mIsFling);
    }

    /**
     * Called with the first and last visible positions after a key or finger fling has been
     * resolved.
     */
    public interface OnListFlingStoppedListener {
        void onListFlingStopped(int first, int last);
    }

    /**
     * The returned text is spoken at the border, and null plays only the chime.
     */
    public interface OnScrollToBorderListener {
        String onScrollToEnd(CommonListView p, boolean top, int count);
    }

    /**
     * Gates the operation hint that readSelectedItem speaks after an item's description.
     */
    public boolean isEnterPromtEnabled() {
        return enterPromtEnabled;
    }

    public void setEnterPromtEnabled(boolean enterPromtEnabled) {
        this.enterPromtEnabled = enterPromtEnabled;
    }
}

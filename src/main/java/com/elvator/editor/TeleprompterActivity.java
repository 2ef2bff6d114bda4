/*
 * A list screen that reads split text items aloud one at a time as a teleprompter. start() stores
 * the manager and items in static fields and launches it, and onCreate fills the list from them.
 * Volume keys, a right fling and touch gestures call startPrompt, which sets promptIndex and calls
 * readContent to select and speak an item with the engine chosen in the voice preference.
 * onFinished matches the utterance id, then onTelepromptDone either advances (auto-follow,
 * optionally after a delay through DelayHandler) or stops. A promptIndex of -1 means idle. Phone
 * calls pause auto-follow and resume it when the call state turns idle.
 */
package com.elvator.editor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.IDmSpeakEndListener;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.common.WeakReferenceHandler;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common2.KeyEventObserver;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class TeleprompterActivity extends CommonListActivity implements IDmSpeakEndListener
{
    /**
     * Extra key for the initial focus. It is reused in the result intent, where it carries the
     * chosen item's cmdStrId.
     */
    public static final String EXTRA_FOCUS_INDEX = "focusIndex";

    private String ttsPrefix;
    private String ttsCnPrefix;
    private String ttsEnPrefix;

    /**
     * Static because start() hands them over before the activity exists; onDestroy clears them
     * unless the system is only rebuilding the screen (e.g. turned), so the activity must be
     * launched through start().
     */
    private static List<CmdListItem> splitItems;
    private static SplitManager splitManager;

    /**
     * Set when settings are opened by gesture, so that onResume rebuilds the manager and the
     * prefixes.
     */
    private boolean enterSettings = false;//是否进入设置
    private DelayHandler delayHandler = new DelayHandler(this);
    private int promptIndex = -1;//当前提示的索引
    private boolean isAutoNext = false;//自动跟读
    /**
     * Id returned by the last speak call. onFinished ignores completions with other ids, including
     * those arriving after stopTeleprompting resets it to -1.
     */
    private int utteranceId = -1;//跟读Id
    private int focusIndex = -1;//初始焦点索引

    //音量键监听器
    private final KeyEventObserver keyEventObserver = new KeyEventObserver();
    /**
     * Kept so onDestroy can unregister the call-state listener.
     */
    private TelephonyManager tm = null;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        init();
        tm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //点按、长按快捷键
        keyEventObserver.setOnKeyLongPressedListener(new KeyEventObserver.OnKeyEventPressedListener()
        {
            @Override
            public boolean onKeyTap(int keyCode)
            {
                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                {
                    // A tap reads a single item: volume down reads the next one and volume up
                    // reads the previous one.
                    startPrompt(false, keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                }
                return false;
            }

            @Override
            public boolean onKeyLongPress(int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                {
                    // A long press on volume down starts auto-follow from the current selection.
                    startPrompt(true, true);
                }
                else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                {
                    SessionManager.getInstance().handleSTFuntion("SWITCH_ONOFF_SCREEN_FREEZE", null, null);
                }
                return false;
            }
        });

        //取消分段界面分段的点击事件
        setSplitItemsClickable(false);

        //拿到焦点索引，进入，并选中
        this.enterSplitFragement(focusIndex = getIntent().getIntExtra(EXTRA_FOCUS_INDEX, -1));

        // Settings open only when idle, and the flag makes onResume reload them.
        mListView.registerOnTouchActionListener(TouchActionObserver.TA_TWO_FINGER_LONG_PRESS, new TouchActionObserver.OnTouchActionListener()
        {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo info)
            {
                if(!isTeleprompting())
                {
                    enterSettings = true;
                    DMEditorSettings.start(TeleprompterActivity.this, true);
                }
            }
        });

        // When idle, jumps to the first item, or to the last item if the first is already
        // selected.
        mListView.registerOnTouchActionListener(TouchActionObserver.TA_TWO_FINGER_DOUBLE_TAP, new TouchActionObserver.OnTouchActionListener()
        {
            @Override
            public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo info)
            {
                if(!isTeleprompting())
                {
                    if(mListView.getSelectedPosition() != 0)
                    {
                        mListView.selectItemOnScreen(0);
                    }
                    else
                    {
                        mListView.selectItemOnScreen(splitItems.size() - 1);
                    }
                }
            }
        });
    }

    private void init()
    {
        // reloadPrefix must run first so that the three getters return prefixes for the current
        // preference.
        InVoiceHelper.reloadPrefix(SplitManager.inVoicePreference);
        ttsPrefix = InVoiceHelper.getPrefix();
        ttsCnPrefix = InVoiceHelper.getCNPrefix();
        ttsEnPrefix = InVoiceHelper.getENPrefix();
    }

    private void enterSplitFragement(final int focusIndex)
    {
        enter(new CommonListFragment(this)
        {
            @Override
            public void fillListView(List<ListItem> items)
            {
                // Reads the static list, so start() must have set it before this fragment fills.
                items.addAll(splitItems);
            }

            @Override public void onRightFling()
            {
                startPrompt(true, true);
            }

            @Override public String getPromptText()
            {
                return "题词器界面";
            }
        });

        // The selection is applied after one second, and only if the list is still at level 1.
        if(focusIndex != -1)
        {
            delayHandler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    if(mCurrentLevel == 1)
                    {
                        mListView.selectItemOnScreen(focusIndex);
                    }
                }
            }, 1000);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        if(enterSettings)
        {
            // Replaces the shared static manager so that getTeleprompterDelay reflects the
            // settings just changed.
            splitManager = new SplitManager(false);
            init();
            enterSettings = false;
        }
    }

    /**
     * Returns whether prompting was active. onBackPressed relies on this, so a back press during
     * prompting only stops it and the next one leaves.
     */
    private boolean stopTeleprompting()
    {
        boolean topMostPrompt = isTeleprompting();
        if(topMostPrompt)
        {
            promptIndex = -1;
            utteranceId = -1;
            isAutoNext = false;
            // Cancels a pending delayed advance so it cannot restart reading after the stop.
            delayHandler.removeMessages(1);
            SessionManager.getInstance().stopIndependent(1, 2);
            SessionManager.getInstance().clearRemainSpeakItems();
        }

        return topMostPrompt;
    }

    @Override public void onBackPressed()
    {
        if(!stopTeleprompting())
        {
            int pos = mListView.getSelectedPosition();
            // A result is set only when the selection moved away from the initial focus. It
            // carries the item's cmdStrId, not its position.
            if(pos != -1 && pos != focusIndex)
            {
                ListItem listItem = mListView.getSelectedListItem();
                if(null != listItem && listItem instanceof CmdListItem)
                {
                    CmdListItem item = (CmdListItem)listItem;

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_FOCUS_INDEX, item.cmdStrId);
                    setResult(RESULT_OK, intent);
                }
            }

            Fusion.syncForceTTS("返回");

            super.onBackPressed();
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        stopTeleprompting();
		// Restores clickability on the shared items before they may be dropped below.
		setSplitItemsClickable(true);
        // The static list and manager survive a configuration rebuild and are cleared only when
        // the activity really ends.
        if(!isChangingConfigurations())
        {
            splitItems = null;
            splitManager = null;
        }
    }

    private boolean isTeleprompting()
    {
        return promptIndex != -1;
    }

    private void startPrompt(boolean isAutoNext, boolean moveNext)
    {
        utteranceId = -1;
        this.isAutoNext = isAutoNext;
        int currPos = mListView.getSelectedPosition();
        // With item 3 selected, auto-follow gives 3, a next tap gives 4 and a previous tap gives
        // 2.
        promptIndex = currPos + (isAutoNext ? 0 : (moveNext ? 1 : -1));
        // With nothing selected (-1), moving forward starts at 0. Moving back gives -2, which
        // readContent rejects.
        if(moveNext && currPos == -1)
        {
            promptIndex = 0;
        }
        readContent(true);
    }

    //语音播放结束后的处理
    private void onTelepromptDone()
    {
        // In auto-follow with a positive delay, message 1 later calls readContent(false).
        // Otherwise it is called at once, which in single-read mode ends prompting.
        final int telePromptDelay = splitManager.getTeleprompterDelay();
        if(isAutoNext && telePromptDelay > 0)
        {
            delayHandler.sendEmptyMessageDelayed(1, telePromptDelay);
        }
        else
        {
            readContent(false);
        }
    }

    private void readContent(boolean firstCall)
    {
        // Calls after the first either advance by one in auto-follow or end a single read by
        // setting -1.
        if(!firstCall)
        {
            if(isAutoNext)
            {
                promptIndex++;
            }
            else
            {
                promptIndex = -1;
            }
        }

        // Running past the end finishes the session: after the last of 5 items the index becomes 5
        // and is reset to -1.
        if(splitItems == null || promptIndex >= splitItems.size() || promptIndex < 0)
        {
            promptIndex = -1;
            return;
        }

        //选中并显示当前条目
        mListView.setSelectedPosition(promptIndex, false, !isAutoNext);
        mListView.exposeItemLater(promptIndex);

        delayHandler.removeMessages(1);
        // Clears queued speech so the new item is not spoken after leftover items.
        SessionManager.getInstance().clearRemainSpeakItems();

        CmdListItem item = splitItems.get(promptIndex);

        //使用语音朗读
        InVoicePreference inVoicePreference = SplitManager.inVoicePreference;
        InVoiceEngine inVoiceEngine = inVoicePreference.getInVoiceEngine();
        String content = item.cmdStr;

        // Every branch stores the returned id, so only this item's completion drives the next
        // step.
        switch (inVoiceEngine)
        {
            case SingleVoice:
                utteranceId = SessionManager.getInstance().speakNow(1, ttsPrefix + content, this);
                break;
            case DoubleVoice:
                utteranceId = SessionManager.getInstance().speakIndependent(ttsCnPrefix, ttsEnPrefix, content, 2, this);
                break;
            case ThirdVoice:
                utteranceId = SessionManager.getInstance().speakWithThirdTts(SplitManager.inVoicePreference.getThirdTtsName(), content, 2, this);
                break;
            case FollowDMVoice:
                utteranceId = SessionManager.getInstance().speakIndependent(null, null, content, 2, this);
                break;
            case Off:
                utteranceId = SessionManager.getInstance().speakNow(0, content, this);
                break;
            case ByteDanceVoice:
                utteranceId = SessionManager.getInstance().speakIndependentBd(inVoicePreference.getBytedanceTtsPrefix(), content, 2, this);
                break;

        }
    }

    private static final class DelayHandler extends WeakReferenceHandler<TeleprompterActivity>
    {
        /**
         * Every message it handles calls readContent(false). Only message 1 is ever sent or
         * removed.
         */
        public DelayHandler(TeleprompterActivity reference)
        {
            super(reference);
        }

        @Override protected void handleMessage(Message msg, TeleprompterActivity reference)
        {
            reference.readContent(false);
        }
    }

    /**
     * 拦截音量键等按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back goes to the framework so that onBackPressed runs. All other keys go to the
            // observer and are consumed.
            return super.onKeyDown(keyCode, event);
        }
        keyEventObserver.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * 拦截音量键等按键事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return super.onKeyUp(keyCode, event);
        }
        keyEventObserver.onKeyUp(keyCode, event);
        return true;
    }

    /**
     * 进入此界面时取消splitItems的点击事件，退出时恢复
     */
    private void setSplitItemsClickable(boolean clickable)
    {
        // The list is null once a previous instance has cleared the statics.
        if (splitItems == null)
        {
            return;
        }
        for (CmdListItem item : splitItems)
        {
            item.setClickable(clickable);
        }
    }

    @Override
    public void onFinished(int id, int rtnValue)
    {
        if (id == utteranceId)
        {
            onTelepromptDone();
        }
    }
    private final PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String phoneNumber)
        {
            // Any call-state change during auto-follow stops speech but restores promptIndex and
            // the auto flag, so a later change to idle still passes this check.
            if(isTeleprompting() && isAutoNext)
            {
                int oldPromptIndex = promptIndex;
                stopTeleprompting();
                isAutoNext = true;
                promptIndex = oldPromptIndex;

                if(state == TelephonyManager.CALL_STATE_IDLE)
                {
                    // Resumes with startPrompt, which reads from the list's current selection.
                    startPrompt(true, false);
                }
            }
        }
    };

    public static void start(Activity activity, SplitManager manager, List<CmdListItem> items, int focusIndex, int requestCode)
    {
        // The statics are assigned before launching, because onCreate reads them.
        splitManager = manager;
        splitItems = items;
        Intent intent = new Intent(activity, TeleprompterActivity.class);
        // Without a focus index no result is expected. Otherwise the activity is started for a
        // result carrying the index.
        if(focusIndex == -1)
        {
            activity.startActivity(intent);
        }
        else
        {
            intent.putExtra(EXTRA_FOCUS_INDEX, focusIndex);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}

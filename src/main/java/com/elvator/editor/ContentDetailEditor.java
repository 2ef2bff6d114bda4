/*
 * Runs an accessible, speech-driven text editor over either a string passed in the launching
 * intent or a text file read in the background. Gestures and keys move a one-character cursor by
 * character or by split-mode unit, and each move is spoken aloud; a separate anchor in
 * selection_start turns those moves into range selection. Text longer than DISPLAY_PAGE_LEN is
 * kept whole in fileContent while the widget shows only a window of it, so every edit must update
 * both. A long press opens nested MenuDialog fragments for copying, find and replace, cleanup,
 * extraction, splitting, translation and saving to a file, note, clipboard or cloud clipboard.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.FileExplorer;
import com.elvator.common.IDmSpeakEndListener;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.common.ToolBoxUtil;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.tts.MainVoiceScene;
import com.elvator.common2.KeyEventObserver;
import com.elvator.common2.KeyEventObserver.OnKeyEventPressedListener;
import com.elvator.dmoption.IFileOperation;
import com.elvator.editor.MenuDialog.MenuFragment;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog.onResultListener;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.app.Validator;
import com.elvator.push.ApiResponse;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.sync.NoteTable;
import com.elvator.support.file.DirectorySelector;
import com.elvator.support.net.HttpRequest;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListFragment.RefreshRequestHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor activity that also receives the widget's edit callbacks and the dismiss events of its
 * menus. Which save path applies depends on contentFile, noteId and contentDetailMode, and most
 * commands branch on isSplitDisplay and isInSelection(). Every dismiss of a menu shown with this
 * activity as listener ends in reportEnterString(), so handlers that open a follow-up dialog first
 * clear that listener to keep the screen title from being spoken over their own speech.
 */
public class ContentDetailEditor extends TouchFormActivity
        implements DMEditText.onEditActionListener, OnDismissListener {

    /**
     * Intent extra keys read in onCreate and written by the static start helpers.
     * EXTRA_CONTENTDETAIL is also the key under which edited text is returned through setResult,
     * both from onBackPressed and from updateCloudClipboard.
     */
    public static final String EXTRA_CONTENTDETAIL = "ContentDetail";
    public static final String EXTRA_CONTENTFILE = "ContentFile";
    public static final String EXTRA_ENTERSTRING = "EnterString";
    public static final String EXTRA_TEXTSIZE = "TextSize";
    public static final String EXTRA_REQUEST_RESULT = "RequestResult";
    public static final String EXTRA_NOTE_ID = "NoteId";

    /**
     * Extras used only by clipboard launches. EXTRA_ID is the clip row id used in updates, and
     * EXTRA_CLIPBOARD_TYPE picks the path in updateCloudClipboard: 0 updates the local clips
     * provider, 1 posts as SENTENCE with a 300-character cap, and any other value posts as CLIP
     * with a 5000-character cap.
     */
    public static final String EXTRA_CLIPBOARD_TYPE = "clipboard_type";
    public static final String EXTRA_ID = "_id";
    public static final String EXTRA_CONTENTURI = "ContentURI";
    /**
     * Size in characters of the window shown in split mode, and the threshold for entering it:
     * content of exactly 50000 characters is still shown whole. Paging in onFocusPosChanged loads
     * a new window when the cursor gets within 5000 characters of an edge.
     */
    private static final int DISPLAY_PAGE_LEN = 50000;

    /**
     * The editing widget; in split mode it holds only fileContent from displayStart to displayEnd,
     * so positions read from it are relative to displayStart.
     */
    private DMEditText textView;
    /**
     * When true, onBackPressed hands the current text back to the caller with RESULT_OK and skips
     * every save prompt.
     */
    private boolean requestResult = false;
    /**
     * Null when editing a passed-in string. A successful save() sets it to the written file, and
     * loadText() clears it after reading a temporary copy named contentdetail.temp, so that copy
     * is then treated as plain string content.
     */
    private File contentFile;
    /**
     * Content URI from the intent data; loadText copies it to a readable file only when
     * contentFile itself cannot be read.
     */
    private Uri contentUri;

    /**
     * Row id in the notes provider, or -1 when the text is not tied to a note; saveNote() inserts
     * a new row when it is -1 and stores the returned id here.
     */
    private int noteId;
    /**
     * Set once by loadText() when the file exceeds DISPLAY_PAGE_LEN and never cleared; from then
     * on fileContent is the source of truth and the widget a view of it.
     */
    private boolean isSplitDisplay = false;// 是否是连续拼接的显示模式
    /**
     * Selection anchor in widget coordinates, -1 when no selection is active. It must be shifted
     * by the same offset as the cursor whenever the window pages, otherwise the highlighted range
     * would jump.
     */
    private int selection_start = -1;
    /**
     * Absolute offsets into fileContent; the invariant displayEnd - displayStart == widget length
     * must be kept by every split-mode edit.
     */
    private int displayStart; // 实际显示在编辑器中的内容段头位置
    private int displayEnd; // 实际显示在编辑器中的内容段尾位置

    /**
     * Non-null only in split mode; outside it the shared menus read the widget text instead. It
     * can be replaced wholesale by the multi-select result in enterSplitEdit.
     */
    private StringBuilder fileContent; // 内容过长时保存完整的文件内容
    /**
     * Drives the save prompts in saveWarnning and onBackPressed; set by any edit and cleared by a
     * successful save() or saveNote().
     */
    private boolean contentHasChanged = false;
    /**
     * Name chosen in saveAs() and kept here across the DirectorySelector round trip, because the
     * folder comes back later in onActivityResult.
     */
    private String saveAsFileName;
    private SplitManager mSplitManager;
    /**
     * Set after launching settings or the teleprompter so onResume rebuilds SplitManager and
     * reapplies its text size, which those screens may have changed.
     */
    private boolean enterSettings = false;
    /**
     * Suppresses the screen title announcement on the first onResume; onActivityResult sets it
     * again before saving so the save message is not talked over.
     */
    private boolean activityOnCreate = true;
    /**
     * Created lazily by getHistoryManager() in loadText, so it stays null for string content and
     * onPause then records no reading position.
     */
    private HistoryManager historyManager;
    /**
     * Encoding detected from the file in loadText; save() does not use it.
     */
    private String fileEncode;
    /**
     * True after a sentence-wise move so the next delete removes the whole sentence; a
     * character-wise move clears it, and continuous reading never sets it.
     */
    private boolean delSentence = false;
    /**
     * Existing inline note gives the values; 0 is chosen when an empty string is passed, and
     * save() or saveNote() reset it to -1 so clipboard update prompts stop after the text is
     * stored elsewhere.
     */
    private int contentDetailMode = -1; // -1:原始模式 0:edittext模式 1:剪贴板 2:云剪贴板
    /**
     * Text as first loaded in clipboard modes; comparing the widget against it decides whether
     * clipboard update items and prompts appear.
     */
    private String originalContent = null;
    /**
     * Last unit spoken by sentence navigation, offered by the copy-last-read menu items; a
     * character move clears it.
     */
    private String lastReadContent; // 最后一次朗读的内容
    /**
     * Together with lastEndUtteranceId these stop repeated edge-of-text announcements: while the
     * same message is still playing, reportEnd ignores new requests.
     */
    private String lastEndContent;
    private int lastEndUtteranceId;
    /**
     * Clipboard kind and row id from the intent, only meaningful when contentDetailMode is 2.
     */
    private int clipboardType;
    private int clipboardId;
    /**
     * Receives raw key events forwarded from onKeyDown and onKeyUp and turns them into tap and
     * long-press callbacks.
     */
    private KeyEventObserver mKeyEventObserver = new KeyEventObserver();
    /**
     * Remote file writer, non-null only while the service bound in onCreate is connected; save()
     * prefers it over a direct FileWriter.
     */
    private IFileOperation iFileOperation;

    /**
     * Re-entrancy guard: onEditSelectionChanged calls setSelection itself, which would report a
     * selection change back into the same method.
     */
    private boolean editJump = false;
    /**
     * Utterance id of the current continuous-reading step; a finish callback only chains on when
     * its id matches, so starting another read cancels the chain.
     */
    private int fullReadUtteranceId = -1;
    /**
     * Continuous reading loop: each unit spoken with this listener, when it finishes successfully,
     * advances one unit in full-read mode, which speaks the next unit with this same listener
     * until moveToNextLine hits the end.
     */
    private IDmSpeakEndListener fullReadSpeakEndListener = new IDmSpeakEndListener() {

        @Override
        public void onFinished(int utteranceId, int status) {
            if (fullReadUtteranceId == utteranceId && status == TextToSpeech.SUCCESS) {
                moveToNextLine(1, true);
            }
        }
    };

    /**
     * Speaks the screen title followed by up to 5000 characters from the cursor. Uses the bound
     * speech service when SessionManager has one, otherwise falls back to a call that works
     * without a bound service, which is the usual case right after onCreate.
     */
    private void reportTextContent() {
        CharSequence text = textView.getText();
        int pos = getCurrentPos();
        // Capped at the text length, so near the end fewer characters are read; for example a
        // 3000-character text with cursor at 1000 speaks characters 1000 to 2999.
        int len = Math.min(text.length(), pos + 5000);
        CharSequence fileContent = text.subSequence(pos, len);
        if (SessionManager.getInstance().getISpeakService() != null) {
            SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, mEnterString + "：" + fileContent);
        } else {
            SessionManager.getInstance().speakNowNoBindService(this, mEnterString + "：" + fileContent);
        }
    }

    /**
     * Time of the last back press that only left edit mode; onBackPressed ignores further presses
     * within one second of it so a double press does not also close the screen.
     */
    private long BACK_TO_EXIT_EDIT_TIME = -1L;
    /**
     * Shared static intent; onCreate sets its target package before every bind.
     */
    private static final Intent FILE_OPERATE_SERVICE_INTENT = new Intent("com.elvator.SystemOptionService.fordownload");
    /**
     * Tracks the file-operation service; on disconnect save() falls back to writing the file
     * directly.
     */
    private final ServiceConnection fileOperationConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iFileOperation = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iFileOperation = IFileOperation.Stub.asInterface(service);
        }

    };

    /**
     * Sets up services, reads the launch extras to decide the content source and mode, then
     * registers touch and key handling. Content comes from EXTRA_CONTENTDETAIL first, then
     * EXTRA_CONTENTFILE; with neither the activity closes at once. Gesture and key registration
     * happen only after a content source is found.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dmeditor_view);

        // The package must be set before binding because implicit service intents are rejected on
        // newer platform versions.
        FILE_OPERATE_SERVICE_INTENT.setPackage("com.elvator.dmoption");
        bindService(FILE_OPERATE_SERVICE_INTENT, fileOperationConnection, BIND_AUTO_CREATE);

        textView = (DMEditText) findViewById(R.id.text);
        mSplitManager = new SplitManager(false);

        Intent intent = this.getIntent();

        // The speech service is bound only when none is registered yet and both this package and
        // the speech host pass Util.isSignedByDMCertificate; mConnection then registers it with
        // SessionManager.
        if (SessionManager.getInstance().getSpeakService() == null && Util.isSignedByDMCertificate(this, this.getPackageName()) && Util.isSignedByDMCertificate(this, "com.elvator.phoneapp")) {
            Intent actionIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
            actionIntent.setPackage("com.elvator.phoneapp");
            this.bindService(actionIntent, mConnection, BIND_AUTO_CREATE);
        }

        if (intent.hasExtra(EXTRA_ENTERSTRING)) {
            mEnterString = intent.getStringExtra(EXTRA_ENTERSTRING);
        }

        // -1 when the extra is absent, meaning no linked note.
        noteId = intent.getIntExtra(EXTRA_NOTE_ID, -1);
        requestResult = intent.getBooleanExtra(EXTRA_REQUEST_RESULT, false);

        // The extra wins over the stored setting; 14 is only the fallback if the extra exists with
        // a non-float type.
        float textSize = intent.hasExtra(EXTRA_TEXTSIZE) ? intent.getFloatExtra(EXTRA_TEXTSIZE, 14) : mSplitManager.getTextSize();
        textView.setTextSize(textSize);

        // String content: the text is set and read aloud at once, then the mode is chosen from the
        // content and extras.
        if (intent.hasExtra(EXTRA_CONTENTDETAIL)) {
            String content = intent.getStringExtra(EXTRA_CONTENTDETAIL);
            textView.setText(content);
            // Runs before the mode is chosen because it only reads from the widget and the screen
            // title.
            reportTextContent();
            // An empty string starts a new document: mode 0, text input type enabled and the soft
            // keyboard requested, so onBackPressed later offers to save the typed text.
            if (TextUtils.isEmpty(content)) {
                this.contentDetailMode = 0;
                textView.setInputType(InputType.TYPE_CLASS_TEXT);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, 0);
            } else if (TextUtils.equals("剪贴板编辑器界面", mEnterString)) {
                this.contentDetailMode = 1;
                this.originalContent = content;
            }

            // The clipboard-type extra overrides both previous cases, so a cloud clip that is
            // empty still ends in mode 2 rather than 0.
            if (intent.hasExtra(EXTRA_CLIPBOARD_TYPE)) {
                this.contentDetailMode = 2;
                this.originalContent = content;
                this.clipboardId = intent.getIntExtra(EXTRA_ID, -1);
                this.clipboardType = intent.getIntExtra(EXTRA_CLIPBOARD_TYPE, -1);
            }
        } else if (intent.hasExtra(EXTRA_CONTENTFILE)) {
            String path = intent.getStringExtra(EXTRA_CONTENTFILE);

            File contentFile = new File(path);
            if (!contentFile.isFile()) {
                Fusion.syncForceTTS("文件不存在!");
                finish();
                return;
            }
            // Assigned only after the check, so the field never points at a missing file at this
            // stage.
            this.contentFile = contentFile;
            this.contentUri = intent.getData();
            // Loading is asynchronous; until onPostExecute the widget is empty and gestures act on
            // empty text.
            loadText();
        } else {
            // Neither content extra: nothing to show, so the activity closes without registering
            // handlers.
            finish();
            return;
        }

        // Handlers are attached only after content is known, so a finished activity never has
        // them.
        registerOnTouchEvent();
        registerOnKeyEvent();

        textView.setEditActionListener(this);
    }

    /**
     * After returning from settings or the teleprompter the split manager is rebuilt so new
     * preferences take effect; every resume except the first re-announces the screen title.
     */
    protected void onResume() {
        super.onResume();
        if (enterSettings) {
            mSplitManager = new SplitManager(false);// 返回时，须记得重置textSize！
            textView.setTextSize(mSplitManager.getTextSize());
            enterSettings = false;
        }
        // Skipped right after onCreate because the content itself is announced there.
        if (!activityOnCreate) {
            reportEnterString();
        }
        activityOnCreate = false;
    }

    /**
     * Stores the current window and cursor for the file so loadText can restore them on the next
     * open.
     */
    protected void onPause() {
        super.onPause();

        // historyManager exists only after a file was loaded, so string content and notes are
        // never recorded.
        if (contentFile != null && historyManager != null) {
            int currentPos = getCurrentPos();
            historyManager.setReadRecord(contentFile, displayStart, displayEnd, currentPos);
        }
    }

    /**
     * Deletes according to state: with an active anchor it removes the selected range; after
     * sentence navigation it removes the whole sentence around the cursor; otherwise it removes
     * the selected range or the character before the caret. Each path ends in selectionDel, which
     * speaks what was removed.
     */
    private void del() {
        if (!isInSelection()) {
            // 非选择状态删除当前一个字符
            int selection_start = textView.getSelectionStart();
            int selection_end = textView.getSelectionEnd();
            // delSentence mode: the sentence range comes from SplitManager and is selected before
            // deleting.
            if (delSentence) {
                // For a collapsed caret the search starts one character back, so the sentence
                // before the caret is chosen; at position 0 there is nothing before it and the
                // delete is refused.
                if (selection_start == selection_end) {
                    if (selection_start == 0) {
                        Fusion.syncTTS("到开头");
                        return;// 到头不允许删除
                    } else {
                        selection_start--;
                    }
                }
                // loc holds the sentence start and end, or -1 in loc[0] when none is found.
                int loc[] = mSplitManager.getCurrentSentenceLoc(textView, selection_start);
                if (loc[0] != -1) {
                    textView.setSelection(loc[0], loc[1]);
                    selectionDel();
                } else {
                    Fusion.syncTTS("到开头");
                }
                return;
            } else {
                // Normal mode with a non-empty widget range, such as the highlighted cursor
                // character, deletes that range directly.
                if (selection_end > selection_start) {
                    selectionDel();
                    return;
                } else {
                    // A collapsed caret at 5 becomes the range 4 to 5, so the character before the
                    // caret is deleted.
                    if (selection_start > 0) {
                        textView.setSelection(selection_start - 1, selection_start);
                    } else {
                        Fusion.syncTTS("到开头");
                        return;
                    }
                }
            }
        }
        // Reached only when an anchor is set, deleting the whole selected range.
        selectionDel();
    }

    /**
     * Builds the gesture handler for the widget; no reference to it is kept in a field. Single
     * scroll gestures are turned into stepwise cursor moves with axis locking, and the other
     * gestures map to editor commands.
     */
    private void registerOnTouchEvent() {
        // pressedX and pressedY mark the point from which the next 50-pixel step is measured;
        // onNextPos and onNextLine lock a drag to the first axis it moved along until the finger
        // lifts.
        TouchActionObserver mTouchObsever = new TouchActionObserver(this, textView) {
            private int pressedX, pressedY, currentX, currentY;

            private boolean onNextPos, onNextLine;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The press point is taken from the raw event before the base class classifies the
                // gesture; lifting the finger releases the axis lock.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressedX = (int) event.getX();
                    pressedY = (int) event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onNextPos = false;
                    onNextLine = false;
                }
                return super.onTouch(v, event);
            }

            // Maps TouchActionObserver's gestures to editor actions.
            @Override
            protected void triggerTouchActionEvent(int touchAction, MotionEvent event) {
                switch (touchAction) {
                    case TA_GES_FLING_DOWN:
                        moveToNextLine(1);
                        break;
                    case TA_GES_FLING_UP:
                        moveToNextLine(-1);
                        break;
                    // A double vertical fling changes the split mode used for line navigation,
                    // down to the next mode and up to the previous.
                    case TA_DOUBLE_FLING_D:
                    case TA_DOUBLE_FLING_U:
                        mSplitManager.switchSplitMode(touchAction == TA_DOUBLE_FLING_D ? 1 : -1);
                        break;
                    // Long press opens the URL action menu when the cursor sits on the first or
                    // last character of a URL, otherwise the main menu.
                    case TA_LONG_PRESS:
                        showMenuFragement();
                        break;
                    case TA_DOUBLE_TAP:
                        // Editing is blocked when no screen title was given.
                        if (TextUtils.isEmpty(mEnterString))
                            return;
                        edit(false);
                        break;
                    case TA_GES_FLING_RIGHT:
                        reportFromCursor();
                        break;
                    case TA_SINGLE_TAP:
                        if (isInSelection()) {
                            reportContentInSelection();
                        } else {
                            reportCursorCharacter();
                        }
                        break;
                    case TA_GES_FLING_LEFT:
                        onBackPressed();
                        break;
                    case TA_DOUBLE_FLING_L:
                        del();
                        break;
                    // The flag makes onResume rebuild the split manager when settings close.
                    case TA_TWO_FINGER_LONG_PRESS:
                        DMEditorSettings.start(ContentDetailEditor.this, false);
                        enterSettings = true;
                        break;
                    // Null asks enterTeleprompter to split the whole text itself with the current
                    // mode.
                    case TA_DOUBLE_FLING_R:
                        enterTeleprompter(null);
                        break;
                    // Drag stepping: a drag moves one unit each time it travels more than 50
                    // pixels further along its dominant axis. For example a press at x 100 dragged
                    // to x 160, with smaller vertical travel, moves one character right and resets
                    // pressedX to 160, so another 50 pixels are needed for the next step.
                    case TA_SINGLE_SCROLL:
                        currentX = (int) event.getX();
                        currentY = (int) event.getY();
                        // Horizontal steps are refused once the drag locked to vertical, and
                        // vertical ones once it locked to horizontal.
                        if (Math.abs(currentY - pressedY) < Math.abs(currentX - pressedX) && Math.abs(currentX - pressedX) > 50) {
                            if (!onNextLine) {
                                onNextPos = true;
                                // The reference point only advances on a successful move, so at
                                // the text edge further dragging keeps trying without drift.
                                boolean isSuccess = moveToNextPos(currentX <= pressedX ? -1 : 1);
                                if (isSuccess)
                                    this.pressedX = currentX;
                            }
                        } else if (Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX) && Math.abs(currentY - pressedY) > 50) {
                            if (!onNextPos) {
                                onNextLine = true;
                                boolean isSuccess = moveToNextLine(currentY <= pressedY ? -1 : 1);
                                if (isSuccess)
                                    this.pressedY = currentY;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Gesture mapping is fixed, not swapped by cursor movement mode, and long press must be
        // enabled for menu access.
        mTouchObsever.setAdjustTouchActionListenerByCursorMovementMode(false);
        mTouchObsever.setIsLongPressEnabled(true);
    }

    /**
     * Maps hardware keys to the same actions as gestures. Enter and D-pad center use a one-second
     * timer: a single tap reports the cursor character or selection when the timer fires, and a
     * second tap within that second cancels it and enters edit mode.
     */
    private void registerOnKeyEvent() {
        OnKeyEventPressedListener mKeyEventPressedListener = new OnKeyEventPressedListener() {

            // Runs the delayed single-tap action; the message what is the key code, so each key
            // has its own pending timer.
            private Handler mHandler = new Handler() {

                // Fires only if no second tap removed the message within the delay.
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (isInSelection()) {
                                reportContentInSelection();
                            } else {
                                reportCursorCharacter();
                            }
                            break;
                    }
                }
            };

            @Override
            public boolean onKeyTap(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // A pending message means this is the second tap inside one second, so it
                        // counts as a double tap.
                        if (mHandler.hasMessages(keyCode)) {
                            mHandler.removeMessages(keyCode);
                            edit(false);
                            break;
                        }
                        // First tap only schedules the report, which is why a single Enter has a
                        // one-second delay before speaking.
                        mHandler.sendEmptyMessageDelayed(keyCode, 1000);
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        del();
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        moveToNextLine(KeyEvent.KEYCODE_DPAD_UP == keyCode ? -1 : 1);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        moveToNextPos(KeyEvent.KEYCODE_DPAD_LEFT == keyCode ? -1 : 1);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the key unconsumed, so the default handling in onKeyDown
                // and onKeyUp still runs.
                return false;
            }

            // Long presses mirror the long-gesture mappings: menu, read from cursor, settings and
            // split-mode change.
            @Override
            public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        showMenuFragement();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        reportFromCursor();
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        DMEditorSettings.start(ContentDetailEditor.this, false);
                        enterSettings = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        mSplitManager.switchSplitMode(KeyEvent.KEYCODE_DPAD_DOWN == keyCode ? 1 : -1);
                        break;
                }
                return false;
            }
        };
        // The same listener serves taps and long presses; the observer calls it from the key
        // events forwarded in onKeyDown and onKeyUp.
        mKeyEventObserver.setOnKeyLongPressedListener(mKeyEventPressedListener);
    }

    /**
     * Returns the widget index the cursor sits on. Without an anchor it is the selection start;
     * with one it is the moving end. For example with anchor 10 and widget range 4 to 11 it
     * returns 4, and with range 10 to 16 it returns 15, the last selected character, because
     * onFocusPosChanged always extends the end by one.
     */
    private int getCurrentPos() {
        if (isInSelection()) {
            int cursor_start = textView.getSelectionStart();
            int cursor_end = textView.getSelectionEnd();
            if (cursor_start < selection_start) {
                return cursor_start;
            } else {
                return cursor_end - 1;
            }
        } else {
            return textView.getSelectionStart();
        }
    }

    /**
     * Speaks an edge message with flush, but ignores the request while the same message is still
     * playing; the finish callback clears the stored id and text, and only for the matching
     * utterance, so a later press can repeat it.
     */
    private void reportEnd(String content) {
        if (!TextUtils.equals(content, lastEndContent) || lastEndUtteranceId == -1) {
            lastEndContent = content;
            lastEndUtteranceId = SessionManager.getInstance().speakNow(TextToSpeech.QUEUE_FLUSH, content, new IDmSpeakEndListener() {
                @Override
                public void onFinished(int utteranceId, int status) {
                    if (utteranceId == lastEndUtteranceId) {
                        lastEndUtteranceId = -1;
                        lastEndContent = null;
                    }
                }
            });
        }
    }

    /**
     * Moves the cursor one character per unit of value, speaks the new character and returns false
     * at either end. Carriage returns are stepped over recursively without vibration, so a CRLF
     * pair counts as one move. When the cursor lands on the first or last character of a URL, the
     * whole URL is spoken instead of the character.
     */
    private boolean moveToNextPos(int value) {
        if (value == 0)
            return false;
        // Starting from the moving end keeps selection extension consistent with getCurrentPos.
        int cursor_pos = getCurrentPos();
        cursor_pos = cursor_pos + value;
        // The end message includes the character count; for a 12-character text a move to index 12
        // speaks a total of 12.
        if (cursor_pos >= textView.getText().length()) {
            reportEnd("已到末尾," + "共" + textView.getText().length() + "个字符");
            return false;
        } else if (cursor_pos < 0) {
            reportEnd("已到开头");
            return false;
        }

        // A character move ends sentence-delete mode and forgets the last read sentence.
        delSentence = false;
        lastReadContent = null;
        // Read before onFocusPosChanged, which may page the window and shift widget positions.
        char c = textView.getText().charAt(cursor_pos);
        // The cursor is moved onto the carriage return first so the recursive call continues from
        // there; on a text ending with a carriage return this ends in the end message.
        if (c == '\r') {
            onFocusPosChanged(value > 0 ? true : false, cursor_pos, false);
            return moveToNextPos(value);
        }
        onFocusPosChanged(value > 0 ? true : false, cursor_pos);

        // URL handling applies only without a selection; getUrlLoc returns start and exclusive end
        // or -1.
        if (!isInSelection()) {
            int pos = textView.getSelectionStart();
            int[] loc = mSplitManager.getUrlLoc(textView, pos);
            if (loc[0] != -1) {
                if (pos == loc[0] || pos == loc[1] - 1) {
                    String url = textView.getText().subSequence(loc[0], loc[1]).toString();
                    SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, url);
                    return true;
                }
            }
        }
        // Maps the character to its spoken form for this view, used for characters that are not
        // part of a URL edge.
        String s = Util.getCharacterSpeakStrInContentDetailView(c);
        SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, s);

        return true;
    }

    /**
     * Manual navigation: vibrates and sets delSentence on success.
     */
    private boolean moveToNextLine(int value) {
        return moveToNextLine(value, false);
    }

    /**
     * Moves by one unit of the current split mode and speaks it, returning false at either end. In
     * full-read mode it chains through fullReadSpeakEndListener, keeps silent vibration and only
     * speaks a short end message. Units that SplitManager says to skip are stepped over
     * recursively in the same direction.
     */
    private boolean moveToNextLine(int value, boolean fullRead) {
        if (value == 0)
            return false;

        // navigateWithSplitMode returns the start and exclusive end of the next or previous unit
        // relative to the moving end, or -1 in loc[0] at an edge.
        int pos = getCurrentPos();
        int loc[] = mSplitManager.navigateWithSplitMode(textView, pos, value);
        // At an edge, manual mode first re-reads the current unit and then announces the edge; if
        // the current unit is empty the edge is announced at once.
        if (loc[0] == -1) {
            String tip = ",已到末尾";
            // The tip defaults to the end message and is changed to the start message only for
            // backward moves.
            if (!fullRead) {
                CharSequence line = mSplitManager.getCurrentSentence(textView, pos);
                if (TextUtils.isEmpty(line)) {
                    tip = value > 0 ? tip : ",已到开头";
                    reportEnd(tip);
                } else {
                    // The id is stored so reportEnd, called when this finishes, sees
                    // lastEndUtteranceId equal to it only if nothing else overwrote it; on failure
                    // the dedupe state is cleared instead.
                    lastEndUtteranceId = SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, line.toString(), new IDmSpeakEndListener() {
                        @Override
                        public void onFinished(int utteranceId, int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                reportEnd(value > 0 ? ",已到末尾" : ",已到开头");
                            } else {
                                lastEndUtteranceId = -1;
                                lastEndContent = null;
                            }
                        }
                    });
                }
            } else {
                Fusion.syncTTS(tip);
            }
            return false;
        } else {
            // Only manual navigation arms sentence deletion; continuous reading leaves it
            // untouched.
            if (!fullRead)
                delSentence = true;
        }
        // Read before the cursor moves, since loc is relative to the current window.
        String line = textView.getText().subSequence(loc[0], loc[1]).toString();

        // The cursor is moved to the skipped unit first, without vibration, so the recursive call
        // searches from past it.
        if (mSplitManager.shouldBeSkip(line)) {
            onFocusPosChanged(value > 0 ? true : false, loc[0], false);
            return moveToNextLine(value, fullRead);
        }

        // Vibration is suppressed during continuous reading so each unit is not buzzed.
        onFocusPosChanged(value > 0 ? true : false, loc[0], !fullRead);
        // Storing the id before the callback can fire lets the listener compare it; a manual move
        // overwrites nothing here, but starting another full read replaces the id and stops the
        // old chain.
        if (fullRead)
            fullReadUtteranceId = SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, line, fullReadSpeakEndListener);
        else {
            lastReadContent = line;
            SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, line);
        }
        return true;
    }

    /**
     * Replaces the whole widget content with fileContent from start to end and records the new
     * window; callers must shift any cursor or anchor positions by the change in displayStart
     * themselves.
     */
    private void onDisplayChanged(int start, int end) {
        displayStart = start;
        displayEnd = end;
        CharSequence str = fileContent.subSequence(start, end);
        Editable e = textView.getEditableText();
        // The Editable is replaced in place rather than calling setText, so the widget keeps its
        // listener and state.
        e.replace(0, e.length(), str);
    }

    /**
     * Default move feedback with vibration and the line-switch sound.
     */
    private void onFocusPosChanged(boolean mode, int cursor_pos) {
        onFocusPosChanged(mode, cursor_pos, true);
    }

    /**
     * Places the cursor at a widget index, first paging the split-mode window when the cursor is
     * within 5000 characters of the loaded edge and more text lies beyond it. The cursor and any
     * anchor are shifted by the same offset so they keep pointing at the same characters. The
     * selection is then set to cover the cursor character, or from anchor to cursor inclusive.
     */
    private void onFocusPosChanged(boolean mode, int cursor_pos, boolean isVibrate) {
        if (isSplitDisplay) { // 判断是否需要翻页（播放到末尾较远或者开始较远时产生翻页动作）
            // Absolute position in fileContent, used to choose the new window.
            int absPos = displayStart + cursor_pos;
            if (mode) {// 前进模式
                // Forward paging only happens while text remains past the window.
                if (displayEnd < fileContent.length()) {
                    if (displayEnd - absPos < 5000) {
                        // 距离内容段尾位置过近，则需要换页
                        int newEnd = Math.min(fileContent.length(), absPos + 10000);
                        // Forward trace: window 0 to 50000 in a 120000-character file, cursor at
                        // 46000: 4000 remain, so newEnd is 56000, newStart 6000, offset -6000 and
                        // the cursor becomes widget index 40000.
                        int newStart = newEnd - DISPLAY_PAGE_LEN;
                        // With a selection the window start is pulled back to keep at least 10000
                        // characters before the anchor, so the anchor stays inside the window.
                        if (isInSelection()) {
                            newStart = Math.min(displayStart + selection_start - 10000, newStart);
                        }
                        newStart = Math.max(0, newStart);// 保证最小值为0

                        // Negative when the window moved forward; added to widget positions to
                        // keep them on the same characters.
                        int offset = displayStart - newStart;
                        onDisplayChanged(newStart, newEnd);
                        // 根据显示位置更新光标位置
                        cursor_pos = cursor_pos + offset;
                        // The anchor is a widget index too, so it must move with the window.
                        if (isInSelection()) {
                            selection_start = selection_start + offset;
                        }
                    }
                }
            } else {
                // Backward paging only happens while text remains before the window.
                if (displayStart > 0) {
                    // This difference equals cursor_pos, the cursor's distance from the window
                    // start.
                    if (absPos - displayStart < 5000) {
                        // 距离内容段开头位置过近，则需要换页
                        int newStart = Math.max(0, absPos - 10000);
                        // Backward trace: window starting at 40000, cursor at widget 3000:
                        // newStart is 33000, newEnd 83000 (capped by the file length), offset 7000
                        // and the cursor becomes 10000.
                        int newEnd = newStart + DISPLAY_PAGE_LEN;
                        // With a selection the window end is pushed out to keep at least 10000
                        // characters after the anchor.
                        if (isInSelection()) {
                            newEnd = Math.max(newEnd, displayStart + selection_start + 10000);
                        }
                        // Clamped after the selection adjustment so the window never runs past the
                        // text.
                        newEnd = Math.min(fileContent.length(), newEnd);

                        int offset = displayStart - newStart;
                        onDisplayChanged(newStart, newEnd);
                        cursor_pos += offset;
                        if (isInSelection()) {
                            selection_start = selection_start + offset;
                        }
                    }
                }
            }
        }

        // The end is exclusive, so adding one highlights the character under the cursor; with
        // anchor 10 and cursor 4 the range is 4 to 11, with cursor 15 it is 10 to 16.
        if (isInSelection()) {
            if (selection_start >= cursor_pos) {
                textView.setSelection(cursor_pos, selection_start + 1);
            } else {
                textView.setSelection(selection_start, cursor_pos + 1);
            }
        } else {
            // A one-character range rather than a caret, so the cursor character is visibly
            // marked.
            textView.setSelection(cursor_pos, cursor_pos + 1);
        }
        // Moves that pass over skipped units or carriage returns call this without feedback, so
        // only the final landing vibrates.
        if (isVibrate) {
            Util.notifyVibrate(mContext);
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        }
    }

    /**
     * While typing in split mode, a caret that reaches the top of a later window jumps to the
     * first window of the file, and one that reaches the end of the widget jumps to the last
     * window. Only collapsed carets trigger this; range selections are left alone.
     */
    @Override
    public void onEditSelectionChanged(int selStart, int selEnd) {
        // editJump blocks the nested callback caused by setSelection below.
        if (isSplitDisplay && !editJump && selStart == selEnd) {
            editJump = true;
            if (selStart == 0 && displayStart > 0) {// 说明已到到顶部需进行向上换页
                onDisplayChanged(0, DISPLAY_PAGE_LEN);
                textView.setSelection(0);
            } else if (selEnd == textView.getText().length()) {
                // In a 120000-character file this shows 70000 to 120000 and puts the caret at
                // widget index 50000, the end of the text.
                onDisplayChanged(fileContent.length() - DISPLAY_PAGE_LEN, fileContent.length());
                textView.setSelection(DISPLAY_PAGE_LEN);
            }
            editJump = false;
        }
    }

    /**
     * Any change to the widget marks the content as modified; the arguments are not used.
     */
    @Override
    public void onEditTextChanged(CharSequence s, int start, int removeCount, int addCount) {
        contentHasChanged = true;
    }

    /**
     * When an edit session ends in split mode, the widget text is written back over the window in
     * fileContent and the window end is moved by the length change. For example a window of 50000
     * grown to 50010 characters moves displayEnd up by 10.
     */
    @Override
    public void onEditComplete() {
        if (isSplitDisplay) {
            Editable edit = textView.getText();
            fileContent.replace(displayStart, displayEnd, edit.toString());
            displayEnd = displayStart + edit.length();
        }
    }

    /**
     * Reads the file on a background thread and shows it on the main thread. Short text goes into
     * the widget whole; longer text switches on split mode with the first DISPLAY_PAGE_LEN
     * characters shown. For real files it then records the open in history and restores the saved
     * window and cursor before announcing the content. A read failure speaks an error and closes
     * the screen.
     */
    private void loadText() {
        AsyncTask<Void, Integer, Boolean> loadTask = new AsyncTask<Void, Integer, Boolean>() {
            // Filled on the worker thread and read in onPostExecute, which the AsyncTask contract
            // orders after doInBackground.
            private StringBuilder sb = new StringBuilder();

            // Returns false on any exception, including a missing copy or an unsupported encoding
            // name.
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A URI-backed file that cannot be read directly is copied to a temporary
                    // file; if the copy fails the original path is still tried and likely fails.
                    if (contentUri != null && !contentFile.canRead()) {
                        // 临时拷贝
                        File pathFile = SplitUtils.copy(ContentDetailEditor.this, contentUri, contentFile.getName());
                        // contentFile is replaced by the copy so the remaining steps read it.
                        if (pathFile != null)
                            contentFile = pathFile;
                    }

                    // The detected encoding is used for reading only.
                    fileEncode = Util.getFileEncode(contentFile);
                    InputStreamReader isr = new InputStreamReader(new FileInputStream(contentFile), fileEncode);
                    BufferedReader br = new BufferedReader(isr);
                    char[] buffer = new char[1024];
                    int len;
                    // Reads in 1024-character chunks until end of stream.
                    while ((len = br.read(buffer)) > 0) {
                        sb.append(buffer, 0, len);
                    }
                    br.close();

                    // The temporary copy is removed after reading and contentFile cleared, so no
                    // history entry is made and the text is handled like string content.
                    if (contentFile.getAbsolutePath().endsWith("contentdetail.temp")) {
                        contentFile.delete();
                        contentFile = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread, so widget updates here are allowed.
                if (result) {
                    // At most 50000 characters are shown whole; 50001 or more switch to split
                    // mode.
                    if (sb.length() <= DISPLAY_PAGE_LEN) {
                        textView.append(sb);
                    } else {
                        isSplitDisplay = true;
                        fileContent = sb;
                        // The builder itself becomes fileContent, so later edits work on the same
                        // buffer without another copy.
                        textView.append(sb, 0, DISPLAY_PAGE_LEN);
                    }
                    // A collapsed caret at the start; the highlighted cursor character appears
                    // only after the first move.
                    textView.setSelection(0, 0);

                    if (contentFile != null) {
                        // 记录打开历史并恢复上次的阅读位置
                        HistoryManager manager = getHistoryManager();
                        // Each open of a real file adds it to history before the reading record is
                        // looked up.
                        manager.add(contentFile.getAbsolutePath());
                        // A record holds window start, window end and cursor position, in that
                        // order.
                        int[] records = manager.getReadRecord(contentFile);
                        if (records != null) {
                            int dstart = records[0];
                            int dend = records[1];
                            int pos = records[2];
                            // A saved window is restored only when it starts after 0, is non-empty
                            // and fits in the current text; if the file shrank the first window
                            // stays.
                            if (dstart > 0 && dend > dstart && fileContent != null && fileContent.length() >= dend) {
                                onDisplayChanged(dstart, dend);
                            }
                            // The saved cursor is a widget index and is applied only if it is
                            // inside the shown text.
                            if (textView.length() > pos)
                                textView.setSelection(pos, pos + 1);
                        }
                    }

                    // Announces the title and the first part of the text from the restored cursor.
                    reportTextContent();
                } else {
                    Fusion.syncForceTTS("读取文件失败");
                    finish();
                }
            }
        };
        // On API 14 and above a fresh cached thread pool is used, so this load does not wait
        // behind other tasks on the shared serial executor.
        if (Build.VERSION.SDK_INT >= 14) {
            loadTask.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            loadTask.execute();
        }
    }

    /**
     * Lazily creates the manager; the first call comes from loadText, so onPause only saves a
     * position once a file has been loaded.
     */
    private HistoryManager getHistoryManager() {
        if (this.historyManager == null) {
            historyManager = new HistoryManager();
        }
        return historyManager;
    }

    /**
     * A selection exists exactly when an anchor is stored; the widget range alone does not count,
     * since it always covers at least the cursor character.
     */
    private boolean isInSelection() {
        return selection_start != -1;
    }

    /**
     * True for file-backed content; it decides between the file menu items and the clipboard or
     * save-to-file items.
     */
    private boolean isFileEdit() {
        return contentFile != null;
    }

    /**
     * Guards an action that would leave this content: when a file or note has unsaved changes it
     * asks first, saves if confirmed, and then always runs exitRunnable; without changes it runs
     * exitRunnable at once.
     */
    private void saveWarnning(final Runnable exitRunnable) {
        // String content without a note has nothing to overwrite, so no prompt is shown for it.
        if ((contentFile != null || noteId != -1) && contentHasChanged) {
            ConfirmDialog dialog = new ConfirmDialog(ContentDetailEditor.this, "当前内容已经被修改，确定保存吗？保存后，原有内容将被覆盖，不可撤销。") {
                @Override
                public String optCancelText() {
                    return "左划放弃";
                }

                @Override
                public String optOkText() {
                    return "右划保存";
                }
            };
            dialog.setOnResultListener(new onResultListener() {

                @Override
                public void onResult(boolean confirm) {
                    // A file takes priority over a note; the saves here never close the activity.
                    if (confirm) {
                        if (contentFile != null) {
                            save(contentFile, false, false);
                        } else {
                            saveNote(null, false);
                        }
                    }
                    // Runs even after a declined save, so declining discards the changes for this
                    // action.
                    exitRunnable.run();
                }
            });
            dialog.show();
        } else {
            exitRunnable.run();
        }
    }

    /**
     * Opens the main menu. With no selection and the cursor on the first or last character of a
     * URL it shows the URL action menu instead. Otherwise it builds the selection menu or the full
     * editing menu, whose items depend on whether the text is a file, a note or clipboard content.
     */
    private void showMenuFragement() {
        // Same URL edge test as in moveToNextPos, so long press on a spoken URL acts on it.
        if (!isInSelection()) {
            int pos = textView.getSelectionStart();
            int[] loc = mSplitManager.getUrlLoc(textView, pos);
            if (loc[0] != -1) {
                if (pos == loc[0] || pos == loc[1] - 1) {
                    String content = textView.getText().subSequence(loc[0], loc[1]).toString();
                    showUrlOpMenu(null, content);
                    return;
                }
            }
        }
        // Inside this menu fileContent means this local, not the field: in split mode the whole
        // text, otherwise the widget text, so every handler below sees the complete content.
        final CharSequence fileContent = isSplitDisplay ? this.fileContent : textView.getText();
        // Absolute offset of the selection end in the whole text; used for line counting, the head
        // and end items, and the statistics item.
        final int pos = this.displayStart + textView.getSelectionEnd();
        // Returns the total line count and the current line for that offset.
        final int[] lines = SplitUtils.getLineCount(fileContent, pos);
        final int linesCount = lines[0];
        final int curLine = lines[1];
        // The prompt text is fixed when the menu opens, so toggling selection inside it does not
        // change the title.
        final String menuPrompt = isInSelection() ? "选区菜单" : "超级编辑菜单";
        final MenuFragment menuFragment = new MenuFragment() {

            @Override
            public String getPrompt() {
                return menuPrompt;
            }

            // Two item sets: selection actions, or the editing menu. The head item is hidden at
            // offset 0 and the end item when the offset is already the text length.
            @Override
            public void fillListView(List<ListItem> listItems) {
                if (isInSelection()) {
                    listItems.add(new CmdListItem(R.string.copy_selection, getString(R.string.copy_selection)));
                    listItems.add(new CmdListItem(R.string.copy_selection_with_append, getString(R.string.copy_selection_with_append)));
                    listItems.add(new CmdListItem(R.string.shear_selection, getString(R.string.shear_selection)));
                    listItems.add(new CmdListItem(R.string.del_selection, getString(R.string.del_selection)));
                    listItems.add(new CmdListItem(R.string.edit_selection, getString(R.string.edit_selection)));
                    listItems.add(new CmdListItem(R.string.texttoaudio_selection, getString(R.string.texttoaudio_selection)));
                    listItems.add(new CmdListItem(R.string.super_search_selection, getString(R.string.super_search_selection)));
                    listItems.add(new CmdListItem(R.string.share_selection, getString(R.string.share_selection)));
                    listItems.add(new CmdListItem(R.string.cn_en_traslate_selection, getString(R.string.cn_en_traslate_selection)));
                    listItems.add(new CmdListItem(R.string.quit_selection, getString(R.string.quit_selection)));
                } else {
                    listItems.add(new CmdListItem(R.string.selection_start, getString(R.string.selection_start)));
                    if (pos != 0) {
                        listItems.add(new CmdListItem(R.string.selection_from_head, getString(R.string.selection_from_head)));
                    }

                    if (fileContent.length() != pos) {
                        listItems.add(new CmdListItem(R.string.selection_to_end, getString(R.string.selection_to_end)));
                    }

                    listItems.add(new CmdListItem(R.string.copy_all, getString(R.string.copy_all)));
                    listItems.add(new CmdListItem(R.string.copy_all_with_append, getString(R.string.copy_all_with_append)));
                    // Copy-last-read items only appear after a sentence move has stored something.
                    if (!TextUtils.isEmpty(lastReadContent)) {
                        listItems.add(new CmdListItem(R.string.copy_lastread, getString(R.string.copy_lastread)));
                        listItems.add(new CmdListItem(R.string.copy_lastread_with_append, getString(R.string.copy_lastread_with_append)));
                    }

                    // Files get open, history, save and save-as; other content gets clipboard
                    // update items only when the text differs from what was loaded, plus
                    // save-to-file.
                    if (isFileEdit()) {
                        listItems.add(new CmdListItem(R.string.open_file, getString(R.string.open_file)));
                        listItems.add(new CmdListItem(R.string.open_history, getString(R.string.open_history)));
                        listItems.add(new CmdListItem(R.string.save, getString(R.string.save)));
                        listItems.add(new CmdListItem(R.string.save_as, getString(R.string.save_as)));
                    } else {
                        if (!TextUtils.equals(originalContent, textView.getText())) {
                            if (contentDetailMode == 1) {
                                listItems.add(new CmdListItem(R.string.update_clipboard, getString(R.string.update_clipboard)));
                            } else if (contentDetailMode == 2) {
                                listItems.add(new CmdListItem(R.string.update_cloudclipboard, getString(R.string.update_cloudclipboard)));
                            }
                        }
                        listItems.add(new CmdListItem(R.string.save_to_file, getString(R.string.save_to_file)));
                    }
                    // A text without a note id can be saved as a new note; a linked note can be
                    // saved in place or pushed to the cloud clipboard.
                    if (noteId == -1) {
                        listItems.add(new CmdListItem(R.string.save_as_note, getString(R.string.save_as_note)));
                    } else {
                        listItems.add(new CmdListItem(R.string.save_note, getString(R.string.save_note)));
                        listItems.add(new CmdListItem(R.string.save_cloudclipboard, getString(R.string.save_cloudclipboard)));
                    }

                    listItems.add(new CmdListItem(R.string.edit, getString(R.string.edit)));
                    listItems.add(new CmdListItem(R.string.texttoaudio, getString(R.string.texttoaudio)));
                    listItems.add(new CmdListItem(R.string.quit_edit, getString(R.string.quit_edit)));
                    listItems.add(new CmdListItem(R.string.split_edit, getString(R.string.split_edit)));
                    listItems.add(new CmdListItem(R.string.teleprompter, getString(R.string.teleprompter)));
                    listItems.add(new CmdListItem(R.string.extract_content, getString(R.string.extract_content)));
                    listItems.add(new CmdListItem(R.string.cn_en_traslate, getString(R.string.cn_en_traslate)));
                    listItems.add(new CmdListItem(R.string.share, getString(R.string.share)));

                    // The spoken form uses 航 in place of 行 while the displayed label is unchanged.
                    listItems.add(new CmdListItem(R.string.line_switch, getString(R.string.line_switch)) {
                        @Override
                        public String getSpeakString() {
                            return "跳转到航";
                        }
                    });

                    listItems.add(new CmdListItem(R.string.word_switch, getString(R.string.word_switch)));
                    listItems.add(new CmdListItem(R.string.count_line_charater, "共" + linesCount + "行，" + fileContent.length() + "字，当前第" + curLine + "行，第" + pos + "字") {
                        @Override
                        public String getSpeakString() {
                            return "共" + linesCount + "航，" + fileContent.length() + "字，当前第" + curLine + "航，第" + pos + "字";
                        }
                    });
                    // The clipboard item is added only when the system clipboard has text.
                    String clipboardContent = Util2.getClipboardContent(ContentDetailEditor.this);
                    if (!TextUtils.isEmpty(clipboardContent))
                        listItems.add(new CmdListItem(R.string.clipboard_report, getString(R.string.clipboard_report), clipboardContent));
                }
            }

            // Dispatches the chosen command. Branches that end in return leave the menu open or
            // have handled it themselves; all others fall through to the dismiss at the end, which
            // also announces the screen title through onDismiss.
            @Override
            public void onCmdItemClicked(final MenuDialog menu, CmdListItem menuItem) {
                // Starting and quitting selection both toggle the anchor and close the menu.
                if (menuItem.cmdStrId == R.string.selection_start || menuItem.cmdStrId == R.string.quit_selection) {
                    toggleSelection();
                    menu.dismiss();
                    return;
                } else if (menuItem.cmdStrId == R.string.selection_from_head || menuItem.cmdStrId == R.string.selection_to_end) {
                    int cursorEnd = textView.getSelectionEnd();
                    int cursorStart = textView.getSelectionStart();
                    if (menuItem.cmdStrId == R.string.selection_from_head) {
                        // Refused in split mode when the range would be a whole window or longer,
                        // because a selection cannot span more than one window.
                        if (isSplitDisplay && (displayStart + cursorEnd >= DISPLAY_PAGE_LEN)) {
                            Fusion.syncTTS("内容太长, 不能选择");
                            return;
                        }
                        // The window is moved to the text start before selecting from 0.
                        switchTo(0);
                        textView.setSelection(0, cursorEnd);
                    } else {
                        // Refused in split mode when the range from the cursor to the end would be
                        // a window or longer.
                        if (isSplitDisplay && (fileContent.length() - (displayStart + cursorEnd) >= DISPLAY_PAGE_LEN)) {
                            Fusion.syncTTS("内容太长, 不能选择");
                            return;
                        }
                        // Moves to the last character so the window covers the end of the text,
                        // then selects to the widget end.
                        switchTo(isSplitDisplay ? fileContent.length() - 1 : textView.length() - 1);
                        textView.setSelection(cursorStart, textView.length());
                    }

                    // The anchor is taken from the new widget range start and the red highlight
                    // marks selection mode.
                    selection_start = textView.getSelectionStart();
                    textView.setHighlightColor(Color.RED);

                    menu.dismiss();
                    showMenuFragement();
                    return;

                } else if (menuItem.cmdStrId == R.string.copy_selection || menuItem.cmdStrId == R.string.copy_selection_with_append) {
                    // The content is read before toggleSelection collapses the range; the flag
                    // chooses appending to the clipboard over replacing it.
                    CharSequence content = getSelectedContent();
                    toggleSelection();
                    SplitUtils.copy(ContentDetailEditor.this, content, menuItem.cmdStrId == R.string.copy_selection_with_append);
                } else if (menuItem.cmdStrId == R.string.copy_lastread || menuItem.cmdStrId == R.string.copy_lastread_with_append) {
                    // lastReadContent is non-empty here, since these items are only listed when it
                    // is.
                    SplitUtils.copy(ContentDetailEditor.this, lastReadContent, menuItem.cmdStrId == R.string.copy_lastread_with_append);
                } else if (menuItem.cmdStrId == R.string.copy_all || menuItem.cmdStrId == R.string.copy_all_with_append) {
                    // Whole-text copy is refused in split mode.
                    if (isSplitDisplay) {
                        Fusion.syncTTS("内容太长");
                        return;
                    }
                    // fileContent here is the menu's local text, the widget text since split mode
                    // was refused above.
                    SplitUtils.copy(ContentDetailEditor.this, fileContent, menuItem.cmdStrId == R.string.copy_all_with_append);
                } else if (menuItem.cmdStrId == R.string.shear_selection) {
                    // The text is taken before selectionReplace removes it, then put on the
                    // clipboard.
                    String content = getSelectedContent().toString();
                    selectionReplace("");
                    Util2.setClipboardContent(content, ContentDetailEditor.this);
                    Fusion.syncForceTTS("已剪切");
                } else if (menuItem.cmdStrId == R.string.del_selection) {
                    selectionReplace("");
                    Fusion.syncForceTTS("已删除");
                } else if (menuItem.cmdStrId == R.string.edit_selection || menuItem.cmdStrId == R.string.edit) {
                    // Clearing the dismiss listener stops onDismiss from announcing the title over
                    // the editing prompt.
                    menu.setOnDismissListener(null);
                    edit(true);
                } else if (menuItem.cmdStrId == R.string.texttoaudio_selection || menuItem.cmdStrId == R.string.texttoaudio) {
                    // The flag starts true, so if the speech service is missing or the call fails
                    // the feature stays blocked; only a service that reports a non-evaluation
                    // build allows it.
                    boolean zhidaobao = true;
                    try {
                        zhidaobao = SessionManager.getInstance().getISpeakService().IsEvalVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (zhidaobao) {
                        Fusion.syncTTS("文本转音频功能需商业版点明软件支持，请联系400-000-0000或授权销售代理商购买软件商业版，即可享受更多精彩功能。");
                    } else {
                        // Listener cleared so the title is not spoken over the conversion screen.
                        menu.setOnDismissListener(null);
                        textToAudio();
                    }
                } else if (menuItem.cmdStrId == R.string.share_selection || menuItem.cmdStrId == R.string.super_search_selection) {
                    // The text is captured before toggleSelection collapses the range.
                    String content = getSelectedContent().toString();
                    toggleSelection();
                    Fusion.syncTTS("");
                    // Super search hands the text to the session manager; share goes through the
                    // system chooser.
                    if (menuItem.cmdStrId == R.string.super_search_selection) {
                        SessionManager.getInstance().handleSTFuntion("SUPER_EDITOR", content, null);
                    } else {
                        shareText(content);
                    }
                } else if (menuItem.cmdStrId == R.string.share) {
                    // Sharing is refused in split mode; only shorter texts can be shared.
                    if (isSplitDisplay) {
                        Fusion.syncTTS("内容太长无法分享，请保存到文件发送文件分享！");
                        return;
                    }
                    shareText(fileContent.toString());
                } else if (menuItem.cmdStrId == R.string.cn_en_traslate_selection || menuItem.cmdStrId == R.string.cn_en_traslate) {
                    // Evaluation builds are blocked here and in the next branches; the check
                    // handles its own feedback.
                    if (SplitUtils.isEvalVersion())
                        return;
                    // Without a selection the whole widget text is translated, and in split mode
                    // that is only the current window.
                    CharSequence content = textView.getText();
                    if (isInSelection()) {
                        content = getSelectedContent();
                        toggleSelection();
                    }
                    // Translation is limited to 1000 characters; a 1001-character text is refused.
                    if (content.length() > 1000) {
                        Fusion.syncTTS("内容超过1000字,无法翻译");
                        return;
                    }
                    startTranslation(content.toString());
                } else if (menuItem.cmdStrId == R.string.quit_edit) {
                    // Both these branches move to a submenu inside the same dialog and return to
                    // keep it open.
                    if (SplitUtils.isEvalVersion())
                        return;
                    enterQuitEdit(menu);
                    return;
                } else if (menuItem.cmdStrId == R.string.split_edit) {
                    if (SplitUtils.isEvalVersion())
                        return;
                    enterSplitModeSelector(menu);
                    return;
                } else if (menuItem.cmdStrId == R.string.open_file) {
                    // Opening another file replaces this screen, so unsaved changes are offered
                    // for saving first.
                    saveWarnning(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplication(), FileExplorer.class);

                            // The explorer starts in the folder of the last opened text file, when
                            // one was stored by onActivityResult.
                            String path = SessionManager.getInstance().GString("super_editor_last_folder", null);
                            if (path != null) {
                                intent.putExtra("TargetPath", path);
                            }
                            intent.putExtra("InvokeType", 2);
                            // Request code 2 is handled in onActivityResult, which opens the
                            // picked file.
                            startActivityForResult(intent, 2);
                        }
                    });
                } else if (menuItem.cmdStrId == R.string.save) {
                    // Saves over the loaded file without asking; save() announces the result and
                    // the title.
                    menu.setOnDismissListener(null);
                    save(contentFile, false, false);
                } else if (menuItem.cmdStrId == R.string.open_history) {
                    // Unsaved changes are handled before the history submenu is shown.
                    saveWarnning(new Runnable() {

                        @Override
                        public void run() {
                            enterOpenHistoryManager(menu);
                        }
                    });
                    return;
                } else if (menuItem.cmdStrId == R.string.update_clipboard) {
                    // Listener cleared and the menu closed first, so the update messages are not
                    // talked over.
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    updateClipboard(false);
                    return;
                } else if (menuItem.cmdStrId == R.string.update_cloudclipboard) {
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    updateCloudClipboard(false);
                    return;
                } else if (menuItem.cmdStrId == R.string.save_as || menuItem.cmdStrId == R.string.save_to_file) {
                    // Save-as for files and save-to-file for other content share the same naming
                    // dialog.
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    saveAs(false, false);
                    return;
                } else if (menuItem.cmdStrId == R.string.save_as_note) {
                    // Saving as a note needs the notes app; the check speaks its own message when
                    // it is missing.
                    if (!ToolBoxUtil.isNotepadInstall(ContentDetailEditor.this, 4120, true)) {
                        return;
                    }
                    // Notes are limited to 50000 characters of the whole text.
                    if (fileContent.length() > 50000) {
                        Fusion.syncTTS("内容过长无法保存!");
                        return;
                    }
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    saveAs(true, false);
                    return;
                } else if (menuItem.cmdStrId == R.string.save_note) {
                    // Updates the linked note in place.
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    saveNote(null, false);
                    return;
                } else if (menuItem.cmdStrId == R.string.save_cloudclipboard) {
                    // Without a cloud login the login flow runs first and the upload follows only
                    // on status 200.
                    if (!NewDAuth.isLogin()) {
                        // The pre-step reports 200 at once, so success depends only on the login
                        // itself.
                        NewDAuth.getInstance().loginCloud(ContentDetailEditor.this, getPackageName(), new IDAuthTask() {
                            public int runAfter(Context context, AsyncTaskDialog task, String postPayLoad) {
                                return 200;
                            }

                            @Override
                            public void postTask(Context context, int statusCode, String errorMsg) {
                                if (statusCode == 200) {
                                    saveCloudClipboard();
                                } else {
                                    Fusion.syncTTS("您需要登陆一个点明账户,之后才能进行同步");
                                }
                            }
                        });
                    } else {
                        saveCloudClipboard();
                    }
                    return;
                } else if (menuItem.cmdStrId == R.string.teleprompter) {
                    // Teleprompter over the whole text split with the current mode.
                    menu.setOnDismissListener(null);
                    menu.dismiss();
                    enterTeleprompter(null);
                    return;
                } else if (menuItem.cmdStrId == R.string.extract_content) {
                    // Extraction is blocked on evaluation builds.
                    if (SplitUtils.isEvalVersion()) {
                        return;
                    }
                    entreExtractContent(menu);
                    return;
                } else if (menuItem.cmdStrId == R.string.line_switch) {
                    // Back in the input dialog closes it without a confirm step.
                    InputDialog.setBackConfirm(false);
                    // Line jump: input must be an integer from 1 to the line count computed when
                    // the menu opened.
                    InputDialog.openInput(ContentDetailEditor.this, "请输入跳转到的行数", null, null, InputType.TYPE_CLASS_PHONE, new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (TextUtils.isEmpty(input)) {
                                return "内容不能为空";
                            }
                            try {
                                int value = Integer.valueOf(input);
                                if (value < 1 || value > linesCount) {
                                    return "航数超过范围";
                                }
                            } catch (Exception e) {
                                return "输入不合法";
                            }
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return "输入范围1到" + linesCount;
                        }

                        @Override
                        public int getMaxLength() {
                            // For these validators, as set here, 0 and -1 are the length values
                            // passed to the input dialog.
                            return 0;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return false;
                        }
                    }, new IInputHandler() {

                        @Override
                        public void onInput(String input) {
                            // Validated above, so parsing cannot fail here.
                            int lineNo = Integer.valueOf(input);
                            int cursor_pos = 0;
                            // Counts newlines to find the start of the target line; for text a, b,
                            // c on three lines and target 3, two newlines are passed and the
                            // offset becomes 4.
                            Matcher m = Pattern.compile("\n").matcher(fileContent);
                            while (lineNo > 1 && m.find()) {
                                cursor_pos = m.end();
                                lineNo--;
                            }
                            // switchTo takes an absolute offset and moves the window when needed.
                            switchTo(cursor_pos);
                            menu.dismiss();
                            Fusion.syncForceTTS("跳转成功");
                        }
                    });
                    return;
                } else if (menuItem.cmdStrId == R.string.word_switch) {
                    // Character jump: the user gives a 1-based character number.
                    InputDialog.setBackConfirm(false);
                    // Counts the whole text, including text outside the window in split mode.
                    int wordsCount = isSplitDisplay ? fileContent.length() : textView.getText().length();
                    InputDialog.openInput(ContentDetailEditor.this, "请输入跳转到的字数", null, null, InputType.TYPE_CLASS_PHONE, new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (TextUtils.isEmpty(input)) {
                                return "内容不能为空";
                            }
                            try {
                                int value = Integer.valueOf(input);
                                if (value < 1 || value > wordsCount) {
                                    return "字数超过范围";
                                }
                            } catch (Exception e) {
                                return "输入不合法";
                            }
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return "输入范围1到" + wordsCount;
                        }

                        @Override
                        public int getMaxLength() {
                            return 0;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return false;
                        }
                    }, new IInputHandler() {

                        @Override
                        public void onInput(String input) {
                            // 1-based input, so entry 1 goes to offset 0.
                            int pos = Integer.valueOf(input);
                            switchTo(pos - 1);
                            menu.dismiss();
                            Fusion.syncForceTTS("跳转成功");
                        }
                    });
                    return;
                } else if (menuItem.cmdStrId == R.string.count_line_charater || menuItem.cmdStrId == R.string.clipboard_report) {
                    // Statistics and clipboard items are informational and keep the menu open.
                    return;
                }
                // Closing the menu triggers onDismiss, which re-announces the screen title.
                menu.dismiss();
            }
        };
        // The activity is the dismiss listener, so every close without clearing it re-announces
        // the title.
        MenuDialog.show(ContentDetailEditor.this, menuPrompt, menuFragment, ContentDetailEditor.this);
    }

    /**
     * Sends text through the system chooser with a plain-text share intent.
     */
    private void shareText(String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "选择分享途径"));
    }

    /**
     * Writes the whole text to path. With coverConfirm and an existing file it first asks whether
     * to overwrite, or asks for another name and retries. On success the editor becomes a file
     * editor of path, the modified flag clears and, unless exit closes the screen, the title
     * becomes the document editor title. Any failure speaks a save error; the title is announced
     * afterwards whenever exit is false.
     */
    private void save(final File path, final boolean coverConfirm, final boolean exit) {
        // Only explicit save-as passes true; plain save and the save on leaving always overwrite.
        if (coverConfirm && path.exists()) {
            ConfirmDialog.open(this, path.getName() + "已经存在,请确认是否覆盖", new onResultListener() {

                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        save(path, false, exit);
                    } else {
                        // Declining overwrite asks for a new base name in the same folder; the
                        // .txt suffix is appended and the same flags kept, so a clash prompts
                        // again.
                        InputDialog.openInput(ContentDetailEditor.this, "请输入文件名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new IInputHandler() {

                            @Override
                            public void onInput(String input) {
                                save(new File(path.getParentFile(), input + ".txt"), coverConfirm, exit);
                            }
                        });
                    }
                    return;
                }
            });
            return;
        }

        try {
            File parentFile = path.getParentFile();
            // When the parent is not a directory yet, free space is checked on the grandparent
            // instead.
            File spaceFile = parentFile.isDirectory() ? parentFile : parentFile.getParentFile();
            // Compares free space with the existing target length, which is 0 for a new file, so a
            // new file always passes this check.
            if (spaceFile.getUsableSpace() < path.length()) {
                Fusion.syncForceTTS("保存失败,存储空间不足");
                return;
            }

            // The remote service writes the file when connected; the text is encoded with the
            // platform default charset.
            if (iFileOperation != null) { // 通过文件操作服务写入文件
                // Bytes are streamed in chunks of up to 1025 through the remote descriptor until
                // the stream returns -1.
                byte b[] = new byte[1025];
                int length;
                String text = isSplitDisplay ? fileContent.toString() : textView.getText().toString();
                ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());
                // The boolean is passed as given to the service's open call.
                int fd = iFileOperation.openRemoteFile(path.getAbsolutePath(), false);
                while ((length = is.read(b)) != -1) {
                    iFileOperation.writeRemoteFile(fd, b, 0, length);
                }
                iFileOperation.closeRemoteFile(fd);
                is.close();

            } else {
                // Direct write creates missing parent folders first.
                if (!parentFile.exists())
                    parentFile.mkdirs();
                FileWriter writer = new FileWriter(path);
                // Split mode writes the whole fileContent, not only the visible window.
                if (isSplitDisplay) {
                    writer.append(fileContent);
                } else {
                    writer.append(textView.getText());
                }
                writer.flush();
                writer.close();

            }
            // A save to a new path inside the default notes directory gets a message naming that
            // directory; saving over the same File object gives the short message.
            if (contentFile != path && parentFile.getAbsolutePath().contains("/点明记事")) {
                Fusion.syncForceTTS("保存成功, 文件被保存在根目录、点明记事目录下");
            } else {
                Fusion.syncForceTTS("保存成功");
            }
            // After a save the text is file-backed: later saves go to path and clipboard prompts
            // stop.
            contentHasChanged = false;
            contentFile = path;
            contentDetailMode = -1;
            if (path == null && noteId != -1) {
                noteId = -1;
            }
            // exit closes the screen after a successful save; on failure it stays open.
            if (exit) {
                finish();
            } else {
                mEnterString = "文档编辑器界面";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("保存失败");
        } finally {
            // Runs after both success and failure, so the title follows the result message
            // whenever the screen stays.
            if (!exit) {
                reportEnterString();
            }
        }
    }

    /**
     * Speaks the selected text only while an anchor is set.
     */
    private void reportContentInSelection() {
        if (isInSelection()) {
            SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, getSelectedContent().toString());
        }
    }

    /**
     * Speaks the character at the moving end: symbols by their spoken name, anything else with an
     * explanation through the speech service.
     */
    private void reportCursorCharacter() {

        int cursor_pos = getCurrentPos();
        // At the text end there is no character, so nothing is spoken.
        if (cursor_pos < textView.getText().length()) {
            char c = textView.getText().charAt(cursor_pos);
            // Returns null for characters without a symbol name, which are sent on for explained
            // reading.
            String res = Util.getSymbolSpeakName(c, true, true, true);
            if (res != null) {
                SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, res);
            } else {
                // The request is made by starting the speech service with extras rather than
                // through the bound interface.
                Intent intent = SessionManager.getIntentOfSpeakService();
                intent.putExtra("speakNowWithExplanation", String.valueOf(c));
                intent.putExtra("MainVoiceScene", MainVoiceScene.DMEditer.name());
                startService(intent);
            }
        }
    }

    /**
     * Starts continuous reading from the cursor: the rest of the current unit is spoken, then
     * fullReadSpeakEndListener moves on unit by unit.
     */
    private void reportFromCursor() {
        // Reading ends any selection first, so the cursor is a plain position.
        if (isInSelection()) {
            toggleSelection();
        }
        int pos = textView.getSelectionStart();
        int loc[] = mSplitManager.getCurrentSentenceLoc(textView, pos);

        if (loc[0] != -1) {
            // Starts at the cursor when it is inside the unit, so a unit from 10 to 30 with cursor
            // at 18 reads 18 to 30.
            CharSequence str = textView.getText().subSequence(Math.max(loc[0], pos), loc[1]);
            // Storing the id lets only this utterance continue the chain.
            fullReadUtteranceId = SessionManager.getInstance().speakNow(MainVoiceScene.DMEditer, str.toString(), fullReadSpeakEndListener);
        } else {
            Fusion.syncTTS(",已到末尾");
        }

    }

    /**
     * Reads the widget's current range, the anchor-to-cursor range set by onFocusPosChanged.
     */
    private CharSequence getSelectedContent() {
        int pos = textView.getSelectionStart();
        int end = textView.getSelectionEnd();
        return textView.getText().subSequence(pos, end);
    }

    /**
     * With a selection, opens a multi-line dialog on the selected text and writes the result back
     * over it; without one, enters typing mode and shows the soft keyboard after a short delay.
     * fromMenu only decides whether the input method hint is spoken.
     */
    private void edit(boolean fromMenu) {
        if (isInSelection()) {
            final String content = getSelectedContent().toString();
            // The start is captured now because the dialog result arrives later, when the widget
            // selection may have changed.
            final int pos = textView.getSelectionStart();

            // Back asks for confirmation so an accidental back does not discard the edit.
            InputDialog.setBackConfirm(true);
            InputDialog.openInput(this, "选区编辑界面", null, content, InputType.TYPE_CLASS_TEXT, new Validator() {
                @Override
                public boolean isMultiLine() {
                    return true;
                }

                @Override
                public String isValid(String s) {
                    return null;
                }

                @Override
                public int getMaxLength() {
                    return -1;
                }

                @Override
                public String getLimitString() {
                    return null;
                }
            }, new IInputHandler() {

                @Override
                public void onInput(String newStr) {
                    // Replaces the exact original span; the widget is assumed unchanged while the
                    // dialog was open.
                    textView.getText().replace(pos, pos + content.length(), newStr);
                    if (isSplitDisplay) {
                        // The same span in fileContent is at displayStart plus pos; for pos 10,
                        // old length 5 and new length 8, displayEnd grows by 3.
                        fileContent.replace(displayStart + pos, displayStart + pos + content.length(), newStr);
                        displayEnd = displayEnd - content.length() + newStr.length();
                    }

                    // Selection ends after an edit: the cursor marks the first edited character
                    // and the anchor is cleared.
                    textView.setSelection(pos, pos + 1);
                    selection_start = -1;
                    Fusion.syncForceTTS("编辑完成");
                }
            });
        } else {
            Fusion.syncForceTTS("进入编辑状态。");
            if (!fromMenu) {
                // The input method hint is spoken only for gesture or key entry, and only when the
                // default input method is the app's own.
                if (Util2.isDMInputMethodDefault(this))
                    SessionManager.getInstance().speakNowNoInterruptCurrent("中文输入");
            }
            // Enabling a text input type turns the widget editable; onBackPressed later sets
            // TYPE_NULL to leave editing.
            textView.setInputType(InputType.TYPE_CLASS_TEXT);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // 延迟弹出输入法
            textView.postDelayed(() -> {
                textView.requestFocus();
                // Shown only when the input method manager reports the widget as its active view.
                if (imm.isActive(textView)) {
                    imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100L);
        }
    }

    /**
     * Sends text to an external converter activity. In split mode without a selection the file
     * path is sent; if the text changed, it is first written to a copy in an external-storage
     * folder and marked temporary. Otherwise the selected text or widget text is sent directly.
     */
    private void textToAudio() {
        // Split mode needs a file path since the whole text is too long for an extra.
        if (!isInSelection() && isSplitDisplay) {
            File path = contentFile;
            boolean delete = false;
            // 导出将编辑的文档-转换音频
            if (contentHasChanged) {
                // The copy keeps the original file name, so converting twice overwrites the same
                // copy.
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "音频转换");
                    file.mkdir();
                    // contentFile is non-null here because split mode is entered only while
                    // loading a file.
                    path = new File(file, this.contentFile.getName());
                    FileWriter writer = new FileWriter(path);
                    writer.append(fileContent);
                    writer.flush();
                    writer.close();
                    // The flag tells the receiver the file is a temporary copy; the original path
                    // is sent with false.
                    delete = true;
                } catch (Exception e) {
                    Fusion.syncTTS("文本保存失败！");
                    e.printStackTrace();
                    return;
                }
            }

            // A missing converter raises an exception, which is reported as a missing install.
            try {
                Intent intent = new Intent();
                intent.setClassName("com.elvator.toolbox", "com.elvator.texttoaudio.TextToAudioActivity");
                intent.putExtra("path", path.getAbsolutePath());
                // 标记该文件为临时文件
                intent.putExtra("tempfile", delete);
                startActivity(intent);
            } catch (Exception e) {
                Fusion.syncTTS("请安装新版点明工具箱后再试！");
                e.printStackTrace();
            }
        } else {
            // Without split mode the widget holds all text; with a selection only the selected
            // part is sent.
            CharSequence content = isInSelection() ? getSelectedContent() : textView.getText();
            try {
                Intent intent = new Intent();
                intent.setClassName("com.elvator.toolbox", "com.elvator.texttoaudio.TextToAudioActivity");
                intent.putExtra("content", content.toString());
                startActivity(intent);
            } catch (Exception e) {
                Fusion.syncTTS("请安装新版点明工具箱后再试！");
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between plain cursor and selection. Ending keeps the cursor on the moving end,
     * reverting the selection highlight to green. Starting stores the current widget start as the
     * anchor and colors the highlight red.
     */
    private void toggleSelection() {
        if (isInSelection()) {
            // When moving forward, the position is one past the highlighted character, so it is
            // pulled back one; for anchor 10 and range 10 to 16, getCurrentPos gives 15 and the
            // cursor lands on 14.
            int pos = getCurrentPos();
            if (pos > selection_start) {
                pos--;
            }
            selection_start = -1;
            textView.setHighlightColor(Color.rgb(0, 0xCC, 0));
            Fusion.syncTTS("已取消选中");
            textView.setSelection(pos, pos + 1);
        } else {
            // The anchor is the highlighted cursor character, so the selection includes it.
            selection_start = textView.getSelectionStart();
            textView.setHighlightColor(Color.RED);
            Fusion.syncTTS("已设置起始点");
        }
    }

    /**
     * Speaks what is about to be removed, in shortened form, then deletes the widget's current
     * range.
     */
    private void selectionDel() {
        int start = textView.getSelectionStart();
        int end = textView.getSelectionEnd();

        CharSequence content = textView.getText().subSequence(start, end);
        // A shortened spoken form of the removed text, so long deletes are not read in full.
        String tts = Util.getSimpleSentenceSpeakString(content.toString());

        Fusion.syncTTS("删除" + tts);

        selectionReplace("");
    }

    /**
     * Replaces the widget's current range with newStr, ending any selection. In split mode the
     * same absolute range in fileContent is replaced and the window end shrinks by the removed
     * length.
     */
    private void selectionReplace(String newStr) {
        int start = textView.getSelectionStart();
        int end = textView.getSelectionEnd();
        // The anchor is cleared before the edit so later position logic treats the state as no
        // selection.
        selection_start = -1;
        // Collapsing the caret first keeps the widget from holding a range over text that is about
        // to change.
        textView.setSelection(start);
        textView.setHighlightColor(Color.rgb(0, 0xCC, 0));

        Editable e = textView.getText();
        // May trigger the widget's edit callbacks, which set contentHasChanged as well.
        e.replace(start, end, newStr);
        if (isSplitDisplay) {
            fileContent.replace(displayStart + start, displayStart + end, newStr);
            // Every caller in this class passes an empty string, so only the removed length is
            // subtracted from displayEnd.
            displayEnd = displayEnd - (end - start);
        }
        contentHasChanged = true;
    }

    /**
     * Replaces oldStr at each given offset with newStr, then moves to the first offset and speaks
     * a confirmation. Offsets must be ascending and refer to the text before any replacement; a
     * running offset corrects each later one for length changes made so far.
     */
    private void contentReplace(String oldStr, String newStr, int... positions) {
        int offset = 0;
        // Trace: replacing ab by xyz at 3 and 10: first 3 to 5, then offset is +1 so the second is
        // 11 to 13.
        for (int i = 0; i < positions.length; i++) {
            int start = positions[i] + offset;
            int end = start + oldStr.length();
            // Split mode edits fileContent only; switchTo below rebuilds the window, so the widget
            // catches up there.
            if (isSplitDisplay) {
                fileContent.replace(start, end, newStr);
            } else {
                Editable e = textView.getText();
                e.replace(start, end, newStr);
            }
            // Adds the length difference after each replacement, so shorter replacements make
            // later offsets move back.
            offset += newStr.length() - oldStr.length();
        }
        contentHasChanged = true;
        // Goes to the first replaced position, which also refreshes the window in split mode.
        switchTo(positions[0]);
        SessionManager.getInstance().speakNowToEnd("已替换");
    }

    /**
     * Opens the extraction submenu. The chosen type picks a pattern, all matches in the whole text
     * become result items, and a result opens the URL action menu for it.
     */
    private void entreExtractContent(final MenuDialog menu) {
        menu.enter(new MenuFragment() {

            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdListItem(R.string.extract_tel, getString(R.string.extract_tel)));
                listItems.add(new CmdListItem(R.string.extract_url, getString(R.string.extract_url)));
                listItems.add(new CmdListItem(R.string.extract_email, getString(R.string.extract_email)));
                listItems.add(new CmdListItem(R.string.extract_id, getString(R.string.extract_id)));
                listItems.add(new CmdListItem(R.string.extract_bank_num, getString(R.string.extract_bank_num)));
            }

            @Override
            public void onCmdItemClicked(MenuDialog menuDialog, CmdListItem menuItem) {
                // Stays null for URLs and emails, whose patterns are used directly; for ID, bank
                // and phone numbers every match of the combined pattern is filtered by the type's
                // own pattern.
                String filterReg = null;
                // 默认同时匹配身份证号、银行卡号和电话号码，再按所选类型过滤
                String reg = "(([1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])\\d{3}[0-9xX])|([1-9]{1})(\\d{18}|\\d{15})|(((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})))";
                // The URL pattern also accepts bare domains ending in com or cn.
                if (menuItem.cmdStrId == R.string.extract_url) {
                    reg = "(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))";
                } else if (menuItem.cmdStrId == R.string.extract_email) {
                    reg = "[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+";
                } else if (menuItem.cmdStrId == R.string.extract_id) {
                    // The ID filter must match the whole candidate, since Pattern.matches is used.
                    filterReg = "[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])\\d{3}[0-9xX]";
                } else if (menuItem.cmdStrId == R.string.extract_bank_num) {
                    filterReg = "([1-9]{1})(\\d{18}|\\d{15})";
                } else if (menuItem.cmdStrId == R.string.extract_tel) {
                    filterReg = "((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})";
                }
                // The default pattern remains for the three numeric types; their filters then pick
                // the wanted kind.
                Pattern pat = Pattern.compile(reg);

                // Split mode searches fileContent, so matches outside the window are found too.
                Matcher mat = pat.matcher(isSplitDisplay ? fileContent : textView.getText());
                final List<CmdListItem> urlItems = new ArrayList<CmdListItem>();
                while (mat.find()) {
                    String c = mat.group();
                    // Matches, such as a long number matching several kinds, are kept only if the
                    // type's filter accepts the whole match.
                    if (filterReg == null || Pattern.matches(filterReg, c)) {
                        CmdListItem item = new CmdListItem();
                        // The item id is reused to hold the match offset in the searched text.
                        item.cmdStrId = mat.start();
                        item.cmdStr = c;
                        urlItems.add(item);
                    }
                }
                // Nothing found leaves the extraction menu open.
                if (urlItems.isEmpty()) {
                    Fusion.syncTTS("提取不到相关内容");
                    return;
                }

                // Results open a further level in the same dialog; back returns to the type list.
                menuDialog.enter(new MenuFragment() {

                    @Override
                    public String getPrompt() {
                        return "提取结果界面";
                    }

                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        listItems.addAll(urlItems);
                    }

                    @Override
                    public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                        String url = menuItem.cmdStr;
                        showUrlOpMenu(subMenu, url);
                    }
                });
            }

            @Override
            public String getPrompt() {
                return "提取内容界面";
            }
        });
    }

    /**
     * Opens the quick-edit submenu: find, replace and whole-text cleanups. Each cleanup rewrites
     * the whole text, marks it changed, returns to offset 0 and closes the dialog.
     */
    private void enterQuitEdit(final MenuDialog menu) {
        menu.enter(new MenuFragment() {

            @Override
            public String getPrompt() {
                return "快捷编辑界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdListItem(R.string.find, getString(R.string.find)));
                listItems.add(new CmdListItem(R.string.replace, getString(R.string.replace)));
                listItems.add(new CmdListItem(R.string.rm_spaces, getString(R.string.rm_spaces)));
                listItems.add(new CmdListItem(R.string.rm_headtail_spaces, getString(R.string.rm_headtail_spaces)));
                listItems.add(new CmdListItem(R.string.rm_excessive_wrap, getString(R.string.rm_excessive_wrap)));
                listItems.add(new CmdListItem(R.string.rm_all_wrap, getString(R.string.rm_all_wrap)));
                listItems.add(new CmdListItem(R.string.rm_words, getString(R.string.rm_words)));
                listItems.add(new CmdListItem(R.string.rm_punctuations, getString(R.string.rm_punctuations)));
            }

            @Override
            public void onCmdItemClicked(MenuDialog menuDialog, CmdListItem menuItem) {
                // Find and replace share one input flow; the flag tells it whether to ask for
                // replacement text.
                if (menuItem.cmdStrId == R.string.replace || menuItem.cmdStrId == R.string.find) {
                    boolean replaceFlag = menuItem.cmdStrId == R.string.replace;
                    findText(menuDialog, replaceFlag);
                } else if (menuItem.cmdStrId == R.string.rm_headtail_spaces) {
                    // Collapses spaces and full-width spaces around line breaks into a single
                    // newline, then trims them at both ends. For example two spaces, a, space, two
                    // newlines, two spaces, b and a full-width space become a, newline, b.
                    if (isSplitDisplay) {
                        // Runs of newlines are also collapsed by this pattern, since all of them
                        // match together.
                        Pattern extraSpacePattern = Pattern.compile("[ \u3000]*\\n+[ \u3000]*");
                        String str = extraSpacePattern.matcher(fileContent).replaceAll("\n");
                        int start = 0, end = str.length();
                        // 12288 is the full-width space; if the text is only spaces, start stays 0
                        // and end stays the length, so nothing is trimmed.
                        for (int i = 0; i < str.length(); i++) {
                            if (str.charAt(i) == ' ' || str.charAt(i) == 12288) {
                                continue;
                            } else {
                                start = i;
                                break;
                            }
                        }
                        for (int i = str.length() - 1; i >= 0; i--) {
                            if (str.charAt(i) == ' ' || str.charAt(i) == 12288) {
                                continue;
                            } else {
                                end = i + 1;
                                break;
                            }
                        }
                        // The trimmed text replaces all of fileContent, and the window restarts at
                        // 0.
                        str = str.substring(start, end);
                        fileContent.replace(0, fileContent.length(), str);
                        // The window is capped by the new length, which may now be under
                        // DISPLAY_PAGE_LEN while split mode stays on.
                        onDisplayChanged(0, Math.min(fileContent.length(), DISPLAY_PAGE_LEN));
                    } else {
                        CharSequence editStr = textView.getText();
                        Pattern extraSpacePattern = Pattern.compile("[ \u3000]*\\n+[ \u3000]*");
                        String str = extraSpacePattern.matcher(editStr).replaceAll("\n");
                        int start = 0, end = str.length();
                        for (int i = 0; i < str.length(); i++) {
                            if (str.charAt(i) == ' ' || str.charAt(i) == 12288) {
                                continue;
                            } else {
                                start = i;
                                break;
                            }
                        }
                        for (int i = str.length() - 1; i >= 0; i--) {
                            if (str.charAt(i) == ' ' || str.charAt(i) == 12288) {
                                continue;
                            } else {
                                end = i + 1;
                                break;
                            }
                        }
                        str = str.substring(start, end);
                        Editable e = textView.getText();
                        e.replace(0, e.length(), str);
                    }
                    // Set directly here in split mode, where the widget callback may not see the
                    // fileContent change.
                    contentHasChanged = true;
                    switchTo(0);
                    Fusion.syncTTS("已删除");
                    menuDialog.dismiss();

                } else if (menuItem.cmdStrId == R.string.rm_excessive_wrap) {
                    // Every run of newlines becomes one, removing blank lines but keeping line
                    // breaks.
                    if (isSplitDisplay) {
                        Pattern ptn = Pattern.compile("\\n+");
                        String str = ptn.matcher(fileContent).replaceAll("\n");
                        fileContent.replace(0, fileContent.length(), str);
                        onDisplayChanged(0, Math.min(fileContent.length(), DISPLAY_PAGE_LEN));
                    } else {
                        CharSequence editStr = textView.getText();
                        Pattern ptn = Pattern.compile("\\n+");
                        String str = ptn.matcher(editStr).replaceAll("\n");
                        Editable e = textView.getText();
                        e.replace(0, e.length(), str);
                    }
                    contentHasChanged = true;
                    switchTo(0);
                    Fusion.syncTTS("已删除");
                    menuDialog.dismiss();
                } else {
                    // The remaining items each delete every match of one pattern.
                    String reg;
                    if (menuItem.cmdStrId == R.string.rm_spaces) {
                        reg = "[ \u3000]";
                    } else if (menuItem.cmdStrId == R.string.rm_words) {
                        reg = "[a-zA-Z]";
                    } else if (menuItem.cmdStrId == R.string.rm_punctuations) {
                        // Removes Unicode punctuation plus several symbols outside that category,
                        // among them the full-width yuan sign.
                        reg = "[\\p{P}<>`~\\$\uffe5\\^=]";
                    } else if (menuItem.cmdStrId == R.string.rm_all_wrap) {
                        // Removes line breaks entirely, joining all lines.
                        reg = "\\n+";
                    } else {
                        // An unknown item does nothing and keeps the dialog open.
                        return;
                    }
                    if (isSplitDisplay) {
                        Pattern p = Pattern.compile(reg);
                        String str = p.matcher(fileContent).replaceAll("");
                        fileContent.replace(0, fileContent.length(), str);
                        onDisplayChanged(0, Math.min(fileContent.length(), DISPLAY_PAGE_LEN));
                    } else {
                        Pattern p = Pattern.compile(reg);
                        Editable editStr = textView.getText();
                        String str = p.matcher(editStr).replaceAll("");
                        Editable e = textView.getText();
                        e.replace(0, e.length(), str);
                    }
                    contentHasChanged = true;
                    switchTo(0);
                    Fusion.syncTTS("已删除");
                    menuDialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks for the search text, then for replace also the replacement, and opens the result list
     * in the given menu dialog. Back closes the inputs without confirmation.
     */
    private void findText(MenuDialog menu, final boolean isReplace) {
        InputDialog.setBackConfirm(false);


        InputDialog.openInput(ContentDetailEditor.this, "请输入查找的内容", null, null, InputType.TYPE_CLASS_TEXT, new Validator() {
            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                // Empty search text is rejected, so the result list never searches for an empty
                // string.
                if (!Fusion.isEmpty(s)) {
                    return null;
                } else {
                    return "输入内容不能为空";
                }
            }

            @Override
            public int getMaxLength() {
                return -1;
            }

            @Override
            public String getLimitString() {
                return "";
            }
        }, new IInputHandler() {

            @Override
            public void onInput(final String contentSearched) {
                // Find only lists matches; no replacement is asked for.
                if (!isReplace) {
                    enterFindAndReplaceFragment(menu, false, contentSearched, null);
                } else {
                    InputDialog.openInput(ContentDetailEditor.this, "请输入替换的内容", null, null, InputType.TYPE_CLASS_TEXT, new Validator() {
                        @Override
                        public boolean isMultiLine() {
                            return false;
                        }

                        @Override
                        public String isValid(String s) {
                            // Replacement equal to the search text is refused, as it would change
                            // nothing.
                            if (TextUtils.equals(s, contentSearched)) {
                                return "查找内容不能和替换内容一样";
                            }
                            return null;
                        }

                        @Override
                        public int getMaxLength() {
                            return -1;
                        }

                        @Override
                        public String getLimitString() {
                            return "";
                        }
                    }, new IInputHandler() {

                        @Override
                        public void onInput(String input) {
                            // An empty replacement means deletion.
                            final String contentReplace = input == null ? "" : input;
                            enterFindAndReplaceFragment(menu, true, contentSearched, contentReplace);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds one item per non-overlapping match in the whole text, labelled with its line and
     * column and described by surrounding context. Each item's id is the absolute match offset, so
     * later replacement and jumps use the same coordinates. The replacement argument is not used
     * here.
     */
    private List<CmdListItem> getFindAndReplaceListItems(boolean replace, String contentSearched, String contentReplace) {
        List<CmdListItem> mListItems = new ArrayList<CmdListItem>();
        List<Integer> posList = new ArrayList<Integer>();
        CharSequence editStr = textView.getText();
        // In split mode the field buffer is searched directly; otherwise the widget text is copied
        // so line scanning sees a fixed string.
        StringBuilder fileContent = isSplitDisplay ? this.fileContent : new StringBuilder(editStr);

        String searchStr = contentSearched;
        int from = 0;
        // Search resumes after each match, so matches never overlap: in aaaa searching aa finds 0
        // and 2.
        while (true) {
            int index = fileContent.indexOf(searchStr, from);
            if (index != -1) {
                posList.add(index);
                from = index + searchStr.length();
            } else {
                break;
            }
        }
        // Match length, used to bound the context after it.
        final int strLen = searchStr.length();
        int line = 1;
        int preLinePos = 0;
        int postLinePos = 0;

        // Line numbers are only computed when something was found.
        if (!posList.isEmpty()) {
            int totalLen = fileContent.length();
            Matcher matcher = Pattern.compile("\n").matcher(fileContent);
            // Each newline closes a line covering preLinePos up to just after the newline; every
            // match inside that range is labelled with the current line.
            while (matcher.find()) {
                postLinePos = matcher.end();
                Iterator<Integer> iterator = posList.iterator();
                while (iterator.hasNext()) {
                    Integer pos = iterator.next();
                    // All matches are checked for each line, so work grows with lines times
                    // matches.
                    if (pos >= preLinePos && pos < postLinePos) {
                        // 1-based column: a match at the first character of its line is column 1.
                        int relativePos = pos - preLinePos + 1;
                        // Context before the match: up to 20 characters, cut just after the
                        // nearest punctuation or newline.
                        int start = Math.max(0, pos - 20);
                        for (int i = pos - 1; i >= start; i--) {
                            if (fileContent.substring(i, i + 1).matches("[\\p{P}\\n]")) {
                                start = i + 1;
                                break;
                            }

                        }
                        // Context after: up to 20 characters, ending at and including the first
                        // punctuation or newline.
                        int end = Math.min(totalLen, pos + strLen + 20);
                        for (int i = pos + strLen; i < end; i++) {
                            if (fileContent.substring(i, i + 1).matches("[\\p{P}\\n]")) {
                                end = i + 1;
                                break;
                            }
                        }
                        // Empty when the match is at offset 0; otherwise at least the preceding
                        // character is included.
                        CharSequence front = pos == 0 ? "" : fileContent.subSequence(Math.max(0, Math.min(start, pos - 1)), pos);
                        // Empty at the text end; otherwise at least one following character is
                        // included.
                        CharSequence end2 = pos + strLen == totalLen ? "" : fileContent.subSequence(Math.min(totalLen - 1, pos + strLen), Math.min(totalLen, Math.max(pos + strLen + 1, end)));
                        // Spoken and shown as context; the match text itself sits between the two
                        // snippets.
                        final String content = front + searchStr + end2;
                        final int curLine = line;
                        // The offset is the item id; the label gives line and column and the
                        // context is the description.
                        mListItems.add(new CmdListItem(pos, "第" + line + "行" + "第" + relativePos + "字", content) {

                            @Override
                            protected String getDescription() {
                                // In replace mode the description shows whether this match is
                                // ticked.
                                return replace ? (cmdDes + (isMultiSelected() ? " [已选中]" : " [未选中]")) : cmdDes;
                            }

                            @Override
                            protected String getSpeakString() {
                                // The spoken form prefixes a speech tag and uses 航 for the line
                                // word.
                                return "[n2]" + "第" + curLine + "航" + "第" + relativePos + "字。" + getDescription();
                            }
                        });
                    }
                }
                // Advances to the next line after handling all matches of the current one.
                line++;
                preLinePos = postLinePos;
            }
            // 如果剩余还有一行
            if (postLinePos <= totalLen - 1) {
                // The last line, when the text does not end with a newline, is handled here with a
                // shorter context of 4 characters and punctuation-only cut points.
                Iterator<Integer> iterator = posList.iterator();
                while (iterator.hasNext()) {
                    Integer pos = iterator.next();
                    if (pos >= preLinePos && pos < totalLen) {
                        int relativePos = pos - preLinePos + 1;
                        // Only 4 characters of context on this line, and newlines are not cut
                        // points here since none remain.
                        int start = Math.max(0, pos - 4);
                        for (int i = pos - 1; i >= start; i--) {
                            if (fileContent.substring(i, i + 1).matches("\\p{P}")) {
                                start = i + 1;
                                break;
                            }

                        }
                        // Same 4-character limit after the match.
                        int end = Math.min(totalLen, pos + strLen + 4);
                        for (int i = pos + strLen; i < end; i++) {
                            if (fileContent.substring(i, i + 1).matches("\\p{P}")) {
                                end = i + 1;
                                break;
                            }
                        }
                        CharSequence front = pos == 0 ? "" : fileContent.subSequence(Math.max(0, Math.min(start, pos - 1)), pos);
                        CharSequence end2 = pos + strLen == totalLen ? "" : fileContent.subSequence(Math.min(totalLen - 1, pos + strLen), Math.min(totalLen, Math.max(pos + strLen + 1, end)));
                        final String content = front + searchStr + end2;
                        final int curLine = line;
                        mListItems.add(new CmdListItem(pos, "第" + line + "行" + "第" + relativePos + "字", content) {

                            @Override
                            protected String getDescription() {
                                return replace ? (cmdDes + (isMultiSelected() ? " [已选中]" : " [未选中]")) : cmdDes;
                            }

                            @Override
                            protected String getSpeakString() {
                                return "[n2]" + "第" + curLine + "航" + "第" + relativePos + "字。" + getDescription();
                            }
                        });
                    }
                }
            }
        }
        return mListItems;
    }

    /**
     * Opens the results list in the given menu. In find mode tapping an item jumps to it; in
     * replace mode taps tick items, a leading item ticks all, and a right fling confirms and
     * replaces the ticked matches.
     */
    private void enterFindAndReplaceFragment(MenuDialog menu, final boolean replace, final String searchString, final String replaceString) {
        final List<CmdListItem> mListItems = getFindAndReplaceListItems(replace, searchString, replaceString);
        final MenuDialog menuDialog = menu;
        // No matches keeps the current menu open and speaks the search text.
        if (mListItems.isEmpty()) {
            SessionManager.getInstance().speakNow("没有找到" + searchString);
            return;
        }
        // Announces the count before the list opens.
        SessionManager.getInstance().speakNowToEnd("共找到" + mListItems.size() + "条结果。");
        menu.enter(new MenuFragment() {

            // Id -1 marks the tick-all item apart from real matches, whose ids are offsets of 0 or
            // more.
            CmdListItem allSelItem = new CmdListItem(-1, "全部选中") {

                protected String getItem() {
                    return isMultiSelected() ? "取消全部选中" : "全部选中";
                }

                @Override
                protected String getSpeakString() {
                    return getItem();
                }
            };

            @Override
            public String getPrompt() {
                return replace ? "查找结果界面，选中要替换的内容，右滑替换" : "查找结果界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // The tick-all item is only shown in replace mode.
                if (replace) {
                    listItems.add(allSelItem);
                }
                listItems.addAll(mListItems);
            }

            @Override
            public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                // Tapping toggles the item; the tick-all item sets every match, and a single tick
                // keeps the tick-all item in step with whether all matches are now ticked.
                if (replace) {
                    boolean isSelected = !menuItem.isMultiSelected();
                    menuItem.setMultiSelected(isSelected);
                    // Tick-all also flips its own state above, so it shows cancel-all when ticked.
                    if (menuItem.cmdStrId == -1) {
                        for (int i = 0; i < mListItems.size(); i++) {
                            mListItems.get(i).setMultiSelected(isSelected);
                        }
                        SessionManager.getInstance().speakNow(isSelected ? "已全部选中" : "已取消全部选中");
                    } else {
                        SessionManager.getInstance().speakNow((isSelected ? "已选中" : "取消选中") + menuItem.cmdStr + "," + menuItem.cmdDes);
                        // Unticking any match clears tick-all; ticking the last unticked one sets
                        // it.
                        if (isSelected) {
                            boolean allSel = true;
                            for (int i = 0; i < mListItems.size(); i++) {
                                if (!mListItems.get(i).isMultiSelected()) {
                                    allSel = false;
                                    break;
                                }
                            }
                            allSelItem.setMultiSelected(allSel);
                        } else {
                            allSelItem.setMultiSelected(false);
                        }
                    }
                    subMenu.refresh();
                } else {
                    // Find mode: the item id is the absolute offset, so switchTo can page the
                    // window to it.
                    switchTo(menuItem.cmdStrId);
                    Fusion.syncTTS("已跳转");
                    subMenu.dismiss();
                }
            }

            // Gathers ticked match offsets in list order, which is ascending since items were
            // added in text order, as contentReplace requires.
            @Override
            public void onFlingRight() {
                if (replace) {
                    final List<Integer> toReplace = new ArrayList<Integer>();
                    for (int i = 0; i < mListItems.size(); i++) {
                        CmdListItem item = mListItems.get(i);
                        if (item.isMultiSelected()) {
                            toReplace.add(item.cmdStrId);
                        }
                    }
                    // Nothing ticked: the fling does nothing and the list stays.
                    if (!toReplace.isEmpty()) {

                        // Confirmation states how many matches will change.
                        ConfirmDialog.open(ContentDetailEditor.this, "确定要替换" + toReplace.size() + "处关键字吗?", new onResultListener() {

                            @Override
                            public void onResult(boolean ok) {
                                if (ok) {
                                    int[] poses = new int[toReplace.size()];
                                    for (int i = 0; i < poses.length; i++) {
                                        poses[i] = toReplace.get(i);
                                    }
                                    // Offsets still refer to the text when the list was built,
                                    // since nothing changed in between.
                                    contentReplace(searchString, replaceString, poses);
                                    menuDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Lists the split modes that are valid and, on choice, splits the whole text with that mode's
     * pattern and opens the split editor with the pieces.
     */
    private void enterSplitModeSelector(final MenuDialog menu) {
        MenuFragment fragment = new MenuFragment() {

            @Override
            public String getPrompt() {
                return "拆分编辑界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                List<SplitMode> mModes = mSplitManager.getSpiltModes();
                for (int i = 0; i < mModes.size(); i++) {
                    SplitMode mode = mModes.get(i);
                    // Item ids are positions in the mode list, so skipped invalid modes leave gaps
                    // but ids still index the list.
                    if (mode.isValid()) {
                        // Mode index 1 gets a fixed label with a separate spoken form using 航.
                        if (i == 1) {
                            listItems.add(new CmdListItem(i, "按行拆分") {

                                @Override
                                protected String getSpeakString() {
                                    return "按航拆分";
                                }
                            });
                        } else {
                            listItems.add(new CmdListItem(i, mode.getName() + "拆分"));
                        }
                    }

                }
            }

            @Override
            public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                int index = menuItem.cmdStrId;
                List<SplitMode> modes = mSplitManager.getSpiltModes();
                final SplitMode splitMode = modes.get(index);
                String reg = splitMode.getReg();
                // The chosen mode becomes current, so later navigation and the teleprompter use it
                // too.
                mSplitManager.setCurSplitMode(index);

                // Split mode splits the whole fileContent; offsets of the pieces are absolute.
                CharSequence str = isSplitDisplay ? fileContent : textView.getText();
                // Splitting is asynchronous; the pieces arrive as a list of items in the callback.
                mSplitManager.requestSplitItems(ContentDetailEditor.this, str, reg, new RefreshRequestHandler() {

                    @Override
                    public void onRefreshRequest(Object msg) {
                        // Each piece's id is its offset in the split text and its text is the item
                        // string.
                        final List<CmdListItem> splitItems = (List<CmdListItem>) msg;
                        enterSplitEdit(subMenu, splitItems);
                    }
                });
            }
        };
        // With no dialog a new menu dialog is created for the fragment; otherwise it is pushed
        // into the given dialog.
        if (menu == null) {
            new MenuDialog(ContentDetailEditor.this, fragment);
        } else {
            menu.enter(fragment);
        }
    }

    /**
     * Shows the split pieces. In single mode tapping a piece edits it in a dialog and writes the
     * change into the text. A long press switches to multi mode, where pieces are ticked and a
     * right fling keeps only the ticked pieces. A double right fling opens the teleprompter on the
     * pieces.
     */
    private void enterSplitEdit(final MenuDialog subMenu, final List<CmdListItem> splitItems) {
        MenuFragment fragment = new MenuFragment() {
            // Starts in single mode; each long press flips it and clears all ticks.
            boolean isMultipleChoice = false;

            @Override
            public String getPrompt() {
                return "拆分编辑界面";
            }

            // Id -1 distinguishes tick-all from pieces, whose ids are offsets.
            CmdListItem allSelItem = new CmdListItem(-1, "全部选中") {

                protected String getItem() {
                    return isMultiSelected() ? "取消全部选中" : "全部选中";
                }

                @Override
                protected String getSpeakString() {
                    return getItem();
                }
            };

            @Override
            public void fillListView(List<ListItem> listItems) {
                if (isMultipleChoice) {
                    listItems.add(allSelItem);
                }
                listItems.addAll(splitItems);
            }

            // Sets ticks on every piece and whether they can be ticked, matching the current mode.
            private void splitItemsAllSelected(boolean fag) {
                Iterator<CmdListItem> iter = splitItems.iterator();
                while (iter.hasNext()) {
                    CmdListItem item = iter.next();
                    item.setMultiSelected(fag);
                    item.setMultiSelectable(isMultipleChoice);
                }
            }

            @Override
            public void onCmdItemClicked(MenuDialog menu, final CmdListItem menuItem) {
                // Multi mode: toggle a tick, with the same tick-all bookkeeping as the find
                // results.
                if (isMultipleChoice) {
                    boolean isSelected = !menuItem.isMultiSelected();
                    menuItem.setMultiSelected(isSelected);
                    if (menuItem.cmdStrId == -1) {
                        splitItemsAllSelected(isSelected);
                        SessionManager.getInstance().speakNow(isSelected ? "已全部选中" : "已取消全部选中");
                    } else {
                        SessionManager.getInstance().speakNow((isSelected ? "已选中" : "取消选中") + menuItem.cmdStr + "," + menuItem.cmdDes);
                        if (isSelected) {
                            boolean allSel = true;
                            for (int i = 0; i < splitItems.size(); i++) {
                                if (!splitItems.get(i).isMultiSelected()) {
                                    allSel = false;
                                    break;
                                }
                            }
                            allSelItem.setMultiSelected(allSel);
                        } else {
                            allSelItem.setMultiSelected(false);
                        }
                    }
                    menu.refresh();
                } else {
                    // Back asks before discarding an edited piece.
                    InputDialog.setBackConfirm(true);
                    // The dialog starts with the piece text.
                    InputDialog.openInput(ContentDetailEditor.this, "", null, menuItem.cmdStr, InputType.TYPE_CLASS_TEXT, new Validator() {
                        @Override
                        public boolean isMultiLine() {
                            return true;
                        }

                        @Override
                        public String isValid(String s) {
                            return null;
                        }

                        @Override
                        public int getMaxLength() {
                            return -1;
                        }

                        @Override
                        public String getLimitString() {
                            return null;
                        }
                    }, new IInputHandler() {

                        // Writes the edited piece into the text at its offset, then shifts every
                        // later piece by the length change. For example a piece abc at 10 edited
                        // to abcde shifts pieces after 10 by +2.
                        @Override
                        public void onInput(String newStr) {
                            // The old text is needed to know how much to replace, before the item
                            // takes the new text.
                            String oldStr = menuItem.cmdStr;
                            menuItem.cmdStr = newStr;
                            // Replaces the old text at the piece offset, then jumps to it and
                            // speaks a confirmation.
                            contentReplace(oldStr, newStr, menuItem.cmdStrId); // 此处需要替换原内容
                            int delta = newStr.length() - oldStr.length(); // 获得delta
                            Iterator<CmdListItem> iter = splitItems.iterator();
                            while (iter.hasNext()) {
                                CmdListItem item = iter.next();
                                // Pieces at or before the edited one keep their offsets.
                                if (item.cmdStrId <= menuItem.cmdStrId) {
                                    continue;
                                }
                                item.cmdStrId = item.cmdStrId + delta;
                            }
                            menu.refresh();

                        }
                    });
                }
            }

            @Override
            public void onLongPress() {
                isMultipleChoice = !isMultipleChoice;
                // Ticks are cleared on every mode switch so no hidden ticks carry over.
                splitItemsAllSelected(false);
                Fusion.syncTTS(isMultipleChoice ? "切换为多选模式" : "退出多选模式");
                subMenu.refresh();
            }

            // In multi mode the right fling rebuilds the text from the ticked pieces, each
            // followed by a newline; in single mode it just closes the dialog.
            @Override
            public void onFlingRight() {
                if (isMultipleChoice) {
                    StringBuilder sb = new StringBuilder();
                    boolean hasSelected = false;
                    Iterator<CmdListItem> iter = splitItems.iterator();
                    while (iter.hasNext()) {
                        CmdListItem item = iter.next();
                        if (item.isMultiSelected()) {
                            hasSelected = true;
                            // Pieces are joined in list order, each ending in a newline, so the
                            // new text ends with one.
                            sb.append(item.cmdStr).append("\n");
                        }
                    }
                    if (hasSelected) {
                        // Split mode replaces the fileContent buffer and switchTo below rebuilds
                        // the window from it; otherwise the widget text is replaced directly.
                        if (isSplitDisplay) {
                            fileContent = sb;
                        } else {
                            textView.setText(sb);
                        }
                        // Marked changed explicitly because split mode bypasses the widget
                        // callbacks.
                        contentHasChanged = true;
                        switchTo(0);
                        subMenu.dismiss();
                    } else {
                        Fusion.syncTTS("您还未选中任何内容");
                    }
                } else {
                    subMenu.dismiss();

                }
            }

            // The teleprompter starts on these pieces, not a new split.
            @Override
            public void onDoubleFlingRight() {
                enterTeleprompter(splitItems);
                subMenu.dismiss();
            }
        };

        subMenu.enter(fragment);
    }

    /**
     * Opens the teleprompter. With no pieces given, the whole text is split with the current mode
     * and it starts at the first piece at or after the cursor, with request code 6 so its result
     * moves the cursor. Given pieces are passed as is.
     */
    private void enterTeleprompter(List<CmdListItem> splitItems) {
        if (SplitUtils.isEvalVersion()) {
            return;
        }
        // Null comes from the gesture and menu paths; the split editor passes its own pieces.
        if (splitItems == null) {
            CharSequence str = isSplitDisplay ? fileContent : textView.getText();
            String reg = mSplitManager.getCurSplitMode().getReg();
            mSplitManager.requestSplitItems(this, str, reg, new RefreshRequestHandler() {

                @Override
                public void onRefreshRequest(Object msg) {
                    List<CmdListItem> splitItems = (List<CmdListItem>) msg;
                    // Widget index of the moving end, compared with piece offsets.
                    int currentPos = getCurrentPos();
                    int index = -1;
                    for (int i = 0; i < splitItems.size(); i++) {
                        CmdListItem item = splitItems.get(i);
                        int start = item.cmdStrId;
                        int length = item.cmdStr.length();
                        int end = start + length;
                        // For a non-empty piece start < end always holds, so this picks the first
                        // piece starting at or after the cursor; empty pieces never match, and -1
                        // remains if none is found.
                        if (start >= currentPos && start < end) {
                            index = i;
                            break;
                        }
                    }
                    // Request code 6 is handled in onActivityResult by jumping to the returned
                    // focus index.
                    TeleprompterActivity.start(ContentDetailEditor.this, mSplitManager, splitItems, index, 6);
                    enterSettings = true;
                }
            });
        } else {
            // Pieces from the split editor start without a chosen index.
            TeleprompterActivity.start(ContentDetailEditor.this, mSplitManager, splitItems, -1, -1);
            enterSettings = true;
        }
    }

    /**
     * Stored in the session preferences under the key read below.
     */
    private void setDefaultBrowserPkgName(String name) {
        SessionManager.getInstance().PString("dm_default_browser", name);
    }

    /**
     * Falls back to the built-in browser package when the stored one is no longer installed.
     */
    private String getDefaultBrowserPkgName() {
        String pkgName = SessionManager.getInstance().GString("dm_default_browser", "com.elvator.browser");
        return Util.isAppInstalled(this, pkgName) ? pkgName : "com.elvator.browser";
    }

    /**
     * Falls back to a fixed label when the app name cannot be resolved.
     */
    private String getDefaultBrowserLabel() {
        String bw = Fusion.getApplicationName(this, getDefaultBrowserPkgName());
        return bw == null ? "点明浏览器" : bw;
    }

    /**
     * Opens actions for one string, classed by pattern as phone number, URL or email, which
     * decides the offered items. Copy, append copy and share are always offered. With no parent
     * dialog, as from the editor's long press, a new menu opens with an extra start-selection
     * item; from the extraction results it is pushed into that dialog.
     */
    private void showUrlOpMenu(MenuDialog subMenu, final String urlStr) {
        final boolean isCalled = subMenu == null;
        // Uses the same patterns as extraction, tested against the whole string.
        final boolean isTel = Pattern.matches("((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})", urlStr);
        final boolean isUrl = Pattern.matches("(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))", urlStr);
        final boolean isEmail = Pattern.matches("[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+", urlStr);
        MenuFragment fragment = new MenuFragment() {

            @Override
            public String getPrompt() {
                return "提取结果操作界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // The start-selection item only makes sense in the editor, so it appears only when
                // opened from there.
                if (isCalled) {
                    listItems.add(new CmdListItem(-1, getString(R.string.selection_start)));
                }
                if (isUrl) {
                    // The numeric ids of these items select the action in onCmdItemClicked.
                    listItems.add(new CommandListItem(3, getDefaultBrowserLabel() + "打开", urlStr));
                    listItems.add(new CommandListItem(8, "选择浏览器打开", urlStr));
                }
                if (isTel) {
                    listItems.add(new CommandListItem(2, "拨打电话", urlStr));
                    listItems.add(new CommandListItem(4, "发短信", urlStr));
                    // The friend-adding action is listed only on Android 7.0 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        listItems.add(new CommandListItem(5, "加微信好友", urlStr));
                    }
                    listItems.add(new CommandListItem(9, "添加联系人", urlStr));
                }
                if (isEmail) {
                    listItems.add(new CommandListItem(7, "发送邮件", urlStr));
                }
                listItems.add(new CommandListItem(0, "替换复制", urlStr));
                listItems.add(new CommandListItem(1, "追加复制", urlStr));

                listItems.add(new CommandListItem(6, "分享", urlStr));
            }

            @Override
            public void onCmdItemClicked(MenuDialog subSubMenu, CmdListItem menuItem) {
                switch (menuItem.cmdStrId) {
                    // Closing the menu first lets toggleSelection announce selection start without
                    // interruption.
                    case -1:
                        subSubMenu.dismiss();
                        toggleSelection();
                        break;
                    case 0:
                    case 1:

                        SplitUtils.copy(ContentDetailEditor.this, urlStr, menuItem.cmdStrId == 1);
                        break;
                    case 2:
                        // The phone app of the suite is used when installed; otherwise a standard
                        // call intent is tried, and failure is silent.
                        if (Util.isAppInstalled(ContentDetailEditor.this, "com.elvator.phonepackage")) {
                            final Intent intent = new Intent("com.elvator.phonepackage.makephonecall");
                            intent.putExtra("PhoneNumber", urlStr);
                            startActivity(intent);
                            return;
                        }
                        // ACTION_CALL needs call permission; a security or missing-app exception
                        // is swallowed.
                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + urlStr));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                    case 8:
                        // Strings not starting with http get an https scheme, so a bare domain
                        // opens securely.
                        Uri uri = !Pattern.matches("^http.+$", urlStr) ? Uri.parse("https://" + urlStr): Uri.parse(urlStr);
                        final String packageName = getDefaultBrowserPkgName();

                        final Intent webviewIntent = new Intent(
                                Intent.ACTION_VIEW, uri);
                        // The intent is reused for both the default browser and the chooser list
                        // below.
                        webviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Item 3 uses the default browser only, and speaks its absence instead of
                        // falling back.
                        if (menuItem.cmdStrId == 3) { // 使用默认浏览器打开
                            if (Util.isAppInstalled(ContentDetailEditor.this, packageName)) {
                                webviewIntent.setPackage(packageName);
                                startActivity(webviewIntent);
                            } else {
                                Fusion.syncTTS("您尚未安装" + getDefaultBrowserLabel());
                            }
                            break;
                        }
                        // 选择浏览器打开
                        MenuDialog.show(ContentDetailEditor.this, "浏览器选择界面", new MenuFragment() {

                            @Override
                            public String getPrompt() {
                                return "浏览器选择界面，选中一个浏览器，右滑可设为默认，点击直接使用对应浏览器打开。";
                            }

                            @Override
                            public void fillListView(List<ListItem> listItems) {
                                // Lists every activity that can view the URI, with label and icon,
                                // as BrowserItem entries.
                                PackageManager pm = getPackageManager();
                                // Used only if reading the MATCH_ALL field by reflection fails.
                                int defaultFlags = 64;
                                try {
                                    // MATCH_ALL is read by reflection, so older platforms without
                                    // it keep the fallback.
                                    defaultFlags = PackageManager.class.getDeclaredField("MATCH_ALL").getInt(null);
                                } catch (Throwable t) {
                                }
                                List<ResolveInfo> list = pm.queryIntentActivities(webviewIntent, defaultFlags);
                                for (ResolveInfo r : list) {
                                    CharSequence label = r.loadLabel(pm);
                                    Drawable icon = r.loadIcon(pm);
                                    String pkg = r.activityInfo.packageName;
                                    listItems.add(new BrowserItem(label, icon, pkg));
                                }
                            }

                            // Tapping a browser opens the URI in it directly.
                            @Override
                            public void onDataItemClicked(MenuDialog menu, ListItem listItem) {
                                BrowserItem item = (BrowserItem) listItem;
                                webviewIntent.setPackage(item.packageName);
                                startActivity(webviewIntent);
                            }

                            // A right fling offers to make the focused browser the default; it
                            // needs a focused item.
                            @Override
                            public void onFlingRight(ListItem listItem) {
                                if (listItem == null) {
                                    Fusion.syncTTS("请选中一个浏览器后再试！");
                                    return;
                                }
                                final BrowserItem browserItem = (BrowserItem) listItem;
                                ConfirmDialog.open(ContentDetailEditor.this, "是否确定将" + browserItem.label
                                                + "设为默认浏览器？确定后，下次可在链接操作界面直接点击浏览，及可使用默认浏览器打开。",
                                        new onResultListener() {
                                            @Override
                                            public void onResult(boolean ok) {
                                                if (ok) {
                                                    setDefaultBrowserPkgName(browserItem.packageName);
                                                    Fusion.syncTTS("设置成功");
                                                }
                                            }
                                        });
                            }

                        }, ContentDetailEditor.this);
                        break;
                    // Sending a message uses the phone app of the suite first, then a standard
                    // SENDTO intent.
                    case 4:
                        if (Util.isAppInstalled(ContentDetailEditor.this,
                                "com.elvator.phonepackage")) {
                            final Intent intent = new Intent("com.elvator.phonepackage.sendsms");
                            intent.putExtra("PhoneNumber", urlStr);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + urlStr));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                    // Passed to the session manager's shared function handler as the add-friend
                    // command.
                    case 5:
                        SessionManager.getInstance().handleSTFuntion("MM_ADD_FRIEND", urlStr, null);
                        break;
                    case 6:
                        shareText(urlStr);
                        break;
                    // Email goes through the system chooser with the address as recipient.
                    case 7:
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{urlStr});
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "选择邮件应用"));
                        break;
                    // Adding a contact needs the phone app at a version code above 4573; otherwise
                    // a newer install is requested.
                    case 9:
                        if (Util2.getAppVersionCode(ContentDetailEditor.this, "com.elvator.phonepackage") > 4573) {
                            InputDialog.openInput(ContentDetailEditor.this, "请输入联系人姓名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new IInputHandler() {

                                @Override
                                public void onInput(String input) {
                                    try {
                                        Intent intent = new Intent("com.elvator.action.addcontact");
                                        intent.setPackage("com.elvator.phonepackage");
                                        intent.putExtra("PhoneNumber", urlStr);
                                        intent.putExtra("name", input);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Fusion.syncTTS("请安装新版点明通讯后再试!");
                                    }
                                }
                            });
                        } else {
                            Fusion.syncTTS("请安装新版点明通讯后再试!");
                        }
                        break;
                }
            }
        };
        // Pushed into the caller's dialog or shown as a new one, whose dismiss re-announces the
        // title.
        if (subMenu != null) {
            subMenu.enter(fragment);
        } else {
            MenuDialog.show(ContentDetailEditor.this, "快捷操作菜单", fragment, ContentDetailEditor.this);
        }

    }

    /**
     * Moves the cursor to an absolute offset in the whole text. In split mode a new window is
     * centered on it and the offset made relative. For example in a 120000-character file, offset
     * 70000 shows 45000 to 95000 with the cursor at widget index 25000; offset 119000 shows 94000
     * to 120000 with cursor 25000.
     */
    private void switchTo(int pos) {
        if (isSplitDisplay) {
            // Clamped at 0, so offsets under 25000 put the window at the start and keep the offset
            // unchanged.
            int start = Math.max(0, pos - DISPLAY_PAGE_LEN / 2);
            int end = Math.min(fileContent.length(), start + DISPLAY_PAGE_LEN);
            this.onDisplayChanged(start, end);
            pos -= start;
        }
        // A one-character range highlights the target; the offset must be less than the widget
        // length for the range to be valid.
        textView.setSelection(pos, pos + 1);
    }

    /**
     * Decides how leaving works: it first ends typing mode, then returns the text for result
     * callers, then offers saving for new text or clipboard updates, and finally confirms saving
     * changed files or notes. Only when none applies does the screen close at once.
     */
    public void onBackPressed() {
        // Ignores presses within one second after leaving typing mode, so a quick double press
        // does not close the screen.
        if (Math.abs(SystemClock.elapsedRealtime() - BACK_TO_EXIT_EDIT_TIME) < 1000) {
            return;
        }

        // While typing, back only leaves typing mode by removing the input type.
        if (this.textView.isEditing()) {
            BACK_TO_EXIT_EDIT_TIME = SystemClock.elapsedRealtime();
            textView.setInputType(InputType.TYPE_NULL);
            return;
        }

        // Result callers get the text back with RESULT_OK; an exception falls through to the
        // normal path.
        if (requestResult) {
            try {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONTENTDETAIL, textView.getText().toString());
                this.setResult(RESULT_OK, intent);
                finish();
                return;
            } catch (Exception e) {
            }
        }
        // No file or note with unsaved changes: handle new text and clipboard content here.
        if (!((this.contentFile != null || this.noteId != -1) && contentHasChanged)) {
            // New text typed into an empty editor asks whether to save, then offers file or note;
            // declining closes the screen.
            if (this.contentDetailMode == 0 && !TextUtils.isEmpty(textView.getText())) {
                ConfirmDialog.open(ContentDetailEditor.this, "您已经对内容进行了修改，是否现在保存?", new onResultListener() {

                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            // The saves chosen here pass exit true, so the screen closes after
                            // saving.
                            MenuDialog.show(ContentDetailEditor.this, "请选择保存类型", new MenuFragment() {

                                @Override
                                public void fillListView(List<ListItem> listItems) {
                                    listItems.add(new CmdListItem(R.string.save_to_file, getString(R.string.save_to_file)));
                                    listItems.add(new CmdListItem(R.string.save_as_note, getString(R.string.save_as_note)));
                                }

                                @Override
                                public String getPrompt() {
                                    return "保存类型选择界面";
                                }

                                @Override
                                public void onCmdItemClicked(MenuDialog menu, CmdListItem menuItem) {
                                    // Listener cleared so closing the type menu does not announce
                                    // the title over the save flow.
                                    menu.setOnDismissListener(null);
                                    menu.dismiss();
                                    if (menuItem.cmdStrId == R.string.save_to_file) {
                                        saveAs(false, true);
                                    } else if (menuItem.cmdStrId == R.string.save_as_note) {
                                        // The notes app check speaks its own message and returns
                                        // when missing.
                                        if (!ToolBoxUtil.isNotepadInstall(ContentDetailEditor.this, 4120, true)) {
                                            return;
                                        }
                                        saveAs(true, true);
                                    }
                                }
                            }, ContentDetailEditor.this);
                        } else {
                            ContentDetailEditor.this.finish();
                        }
                    }
                });
                return;
            }

            // Clipboard content that was edited asks whether to update the clipboard; declining
            // closes the screen.
            if (this.contentDetailMode == 1 || this.contentDetailMode == 2) {
                if (!TextUtils.equals(originalContent, textView.getText())) {
                    ConfirmDialog dialog = new ConfirmDialog(this, "您对剪贴板内容进行了修改，是否更新？") {

                        @Override
                        protected String onOkText() {
                            return "更新";
                        }

                        @Override
                        public String optOkText() {
                            // Ordinary users see a plain label; others are told to swipe right.
                            return SingtonSettings.isForNormalUser() ? "更新" : "右划更新";
                        }
                    };
                    dialog.setOnResultListener(new onResultListener() {

                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                if (contentDetailMode == 1) {
                                    updateClipboard(true);
                                } else {
                                    updateCloudClipboard(true);
                                }
                            } else {
                                ContentDetailEditor.this.finish();
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
            }
            // Speaks a return cue before the default back behaviour closes the screen.
            Fusion.syncForceTTS("返回");
            super.onBackPressed();

            return;
        }

        // A file or note with changes must confirm: saving closes after success, declining closes
        // without saving.
        ConfirmDialog dialog = new ConfirmDialog(this, "当前内容已经被修改，确定保存吗？保存后，原有内容将被覆盖，不可撤销。") {

            @Override
            public String optCancelText() {
                return "左划放弃";
            }

            @Override
            public String optOkText() {
                return "右划保存";
            }
        };
        dialog.setOnResultListener(new onResultListener() {

            @Override
            public void onResult(boolean confirm) {
                // A file takes priority over a note, as in saveWarnning.
                if (confirm) {
                    if (contentFile != null) {
                        save(contentFile, false, true);
                    } else {// noteId != -1
                        saveNote(null, true);
                    }
                } else {
                    ContentDetailEditor.this.finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Handles results: 6 from the teleprompter moves the cursor, 2 from the file explorer opens
     * the picked file, 3 and 5 from the folder picker save the pending save-as name (5 then
     * closes), and 4 from the notes save screen stores the returned note id.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The teleprompter returns the focused offset; -1 means none.
            if (requestCode == 6) {
                int index = data.getIntExtra("focusIndex", -1);
                if (index != -1) {
                    switchTo(index);
                }
            } else if (requestCode == 2) {
                // The explorer returns the full path of the chosen file.
                String path = data.getStringExtra("FilePathName");
                File file = new File(path);

                // Text files open in a new editor after storing their folder for the next explorer
                // start; this screen then closes.
                if (path.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
                    // The folder is stored so the next file open starts there.
                    SessionManager.getInstance().PString("super_editor_last_folder", file.getParent());
                    start(ContentDetailEditor.this, file);
                    finish();
                } else {
                    // Other files go to a viewer in the speech host package, typed as PDF or
                    // otherwise as a Word document.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setPackage("com.elvator.phoneapp");
                        Uri uri;
                        // From Android 7.0 a file URI cannot be shared directly, so a FileProvider
                        // content URI with read permission is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android7.0及以上
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        intent.setDataAndType(uri, path.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ? "application/pdf" : "application/msword");
                        intent.putExtra("url", file.getAbsolutePath());
                        intent.putExtra("title", file.getName());
                        intent.putExtra("isLocal", true);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        SessionManager.getInstance().speakNow("请安装新版点明安卓后再试！");
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 3 || requestCode == 5) {
                // The folder picker returns the chosen folder; the file name comes from
                // saveAsFileName.
                String path = data.getStringExtra("FilePathName");
                if (path != null) {
                    // Set so the next onResume does not announce the title over the save result.
                    activityOnCreate = true;
                    File folder = new File(path);
                    if (folder.isDirectory()) {
                        // Overwrite is confirmed since the name may exist; request 5 came from the
                        // leave flow and closes after saving.
                        save(new File(folder, saveAsFileName), true, requestCode == 5);
                    } else {
                        Fusion.syncForceTTS("无法写入选择的目录");
                    }
                }
            } else if (requestCode == 4) {
                // The notes save screen returns the new note id so later saves update that note.
                int id = data.getIntExtra("noteId", -1);
                if (id != -1) {
                    noteId = id;
                }
            }
        }
    }

    /**
     * Translates text through a web service inside a progress dialog. The response body is scanned
     * for tgt fields whose values are joined; on success the result goes to the clipboard and is
     * spoken. An empty result speaks a failure.
     */
    private void startTranslation(final String content) {
        AsyncTaskDialog.open(this, null, "翻译", new IAsyncTask() {

            // 翻译服务地址可由系统属性 dmae.translate 改指（运行与测试指向本机）
            final String url = System.getProperty("dmae.translate", "http://fanyi.youdao.com/translate?&doctype=json&type=AUTO&i=");

            // Non-greedy match of each quoted tgt value; an escaped quote inside a value would end
            // it early.
            final Pattern RESULT_PATTERN = Pattern.compile("\"tgt\":\"(.+?)\"");

            // Set on the worker thread in doInBackground and read in onSuccess afterwards.
            private String result;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // The text is URL-encoded as UTF-8 and appended to the query.
                    HttpRequest request = HttpRequest.get(url + URLEncoder.encode(content, "UTF-8"));
                    request.connectTimeout(10000);
                    request.readTimeout(10000);
                    // Only a successful HTTP status is parsed; any other status or exception
                    // returns -1.
                    if (request.ok()) {
                        String body = request.body();
                        Matcher matcher = RESULT_PATTERN.matcher(body);
                        StringBuilder builder = new StringBuilder();
                        // Values of all tgt fields are joined without separators, one per
                        // translated segment.
                        while (matcher.find()) {
                            String content = matcher.group(1);
                            builder.append(content);
                        }
                        result = builder.toString();
                        return 200;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }

            // Id of the spoken result, used to restore the translate mode only after that
            // utterance ends.
            int uttId = -1;

            @Override
            public boolean onSuccess() {
                if (!TextUtils.isEmpty(result)) {
                    // Mode 1 is the default when none is stored.
                    final int translateMode = SessionManager.getInstance().GInt("translate_mode", 1);

                    Util2.setClipboardContent(result, ContentDetailEditor.this);
                    // In mode 0 the stored mode is set to 1 while the result is spoken, and
                    // restored to 0 when that utterance finishes.
                    if (translateMode == 0) {
                        SessionManager.getInstance().PInt("translate_mode", 1);
                        uttId = SessionManager.getInstance().speakNow(TextToSpeech.QUEUE_FLUSH, "。" + result, new IDmSpeakEndListener() {

                            @Override
                            public void onFinished(int utteranceId, int status) {
                                if (uttId == utteranceId) {
                                    SessionManager.getInstance().PInt("translate_mode", translateMode);
                                }
                            }
                        });
                    } else {
                        Fusion.syncTTS(result);
                    }
                } else {
                    Fusion.syncForceTTS("翻译失败");
                }
                // Returning true for both outcomes, as this dialog contract expects for handled
                // results.
                return true;
            }

            // Returns false on failure; the dialog handles that case.
            @Override
            public boolean onFail(int statusCode) {
                return false;
            }

            @Override
            public void onCanceled() {


            }
        });
    }

    /**
     * Shows the history of opened files. Tapping opens a file and closes this screen; a right
     * fling on a focused entry opens actions to open, browse its folder, remove it or clear all.
     */
    private void enterOpenHistoryManager(final MenuDialog menu) {
        final HistoryManager historyManager = getHistoryManager();

        // An empty history stays on the current menu with a spoken notice.
        if (historyManager.isEmpty()) {
            Fusion.syncTTS("没有打开历史记录");
            return;
        }
        menu.enter(new MenuFragment() {

            @Override
            public String getPrompt() {
                return "打开历史管理界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // Item ids are list positions, read again on tap, so the list must not change
                // between showing and tapping.
                List<String> histories = historyManager.getHistorys();
                for (int i = 0; i < histories.size(); i++) {
                    String path = histories.get(i);
                    File file = new File(path);
                    listItems.add(new CmdListItem(i, file.getName(), path));
                }
            }

            @Override
            public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                // The entry is read again from the manager by position.
                final String path = historyManager.getHistorys().get(menuItem.cmdStrId);
                File file = new File(path);
                if (file.exists()) {
                    // openFile reports success; only then is the menu closed and this screen
                    // finished.
                    if (historyManager.openFile(ContentDetailEditor.this, path)) {
                        subMenu.dismiss();
                        finish();
                    }
                } else {
                    Fusion.syncForceTTS("文件已被删除!");
                }
            }

            @Override
            public void onFlingRight() {
                // Reads the focused entry of the history list, since a fling has no tapped item.
                ListItem item = menu.mListView.getSelectedListItem();
                if (item != null) {
                    // The index is captured for the action submenu below.
                    final int curIndex = ((CmdListItem) item).cmdStrId;

                    menu.enter(new MenuFragment() {

                        @Override
                        public String getPrompt() {
                            return "历史操作界面";
                        }

                        @Override
                        public void fillListView(List<ListItem> listItems) {
                            listItems.add(new CmdListItem(1, "打开"));
                            listItems.add(new CmdListItem(2, "进入文件夹"));
                            listItems.add(new CmdListItem(3, "删除"));
                            listItems.add(new CmdListItem(4, "全部清空"));
                        }

                        @Override
                        public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                            // The path is looked up by the captured index when an action is
                            // chosen.
                            String path = historyManager.getHistorys().get(curIndex);
                            File file = new File(path);
                            if (menuItem.cmdStrId == 1) { // 打开
                                if (file.exists()) {
                                    if (historyManager.openFile(ContentDetailEditor.this, path)) {
                                        subMenu.dismiss();
                                        finish();
                                    }
                                } else {
                                    Fusion.syncForceTTS("文件已被删除!");
                                }
                            } else if (menuItem.cmdStrId == 2) { // 进入文件夹
                                // Opening the folder goes through the explorer with request code
                                // 2, like the file open command.
                                File folder = file.getParentFile();
                                if (folder.exists()) {
                                    Intent intent = new Intent(getApplication(), FileExplorer.class);
                                    intent.putExtra("TargetPath", folder.getAbsolutePath());
                                    intent.putExtra("InvokeType", 2);
                                    startActivityForResult(intent, 2);
                                } else {
                                    Fusion.syncForceTTS("文件夹已被删除!");
                                }
                            } else if (menuItem.cmdStrId == 3) { // 删除
                                removeOpenhistory(subMenu, historyManager, path);

                            } else if (menuItem.cmdStrId == 4) { // 全部清空
                                removeOpenhistory(subMenu, historyManager, null);
                            }
                        }
                    });
                } else {
                    Fusion.syncTTS("您还未选中任何文件历史");
                    return;
                }
            }
        });
    }

    /**
     * Confirms, then removes one path or clears all when path is null. It pops back one menu
     * level, and another when the history became empty, since the list would have nothing to show.
     */
    private void removeOpenhistory(final MenuDialog subMenu, final HistoryManager historyManager, final String path) {
        ConfirmDialog.open(ContentDetailEditor.this, path != null ? "确定要删除该条历史记录吗？" : "确定要清空所有文件历史吗？", new onResultListener() {

            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    if (path != null) {
                        historyManager.remove(path);
                    } else {
                        historyManager.clear();
                    }
                    // Leaves the action submenu back to the history list.
                    subMenu.onBackPressed();
                    // An empty history also leaves the history list.
                    if (historyManager.isEmpty()) {
                        subMenu.onBackPressed();
                    }
                    Fusion.syncForceTTS(path != null ? "已删除" : "已清空");
                }
            }
        });
    }

    /**
     * Asks for a file name or note title. An empty input uses SplitManager's default title;
     * otherwise characters not allowed in file names are removed. Notes are saved at once; files
     * go to the default notes folder or a picked folder. exits closes the screen after saving.
     */
    private void saveAs(final boolean isNote, final boolean exits) {
        String str = isNote ? "标题" : "文件名";
        // The prompt says an empty input takes up to the first 70 characters of the text as the
        // name.
        InputDialog notepadFileDialog = new InputDialog(ContentDetailEditor.this, "请输入" + str + "，如果不输入，将截取文本内容最长前70个字作为" + str + "。") {

            // Back announces a return, closes the dialog and re-announces the screen title.
            @Override
            public void onBackPressed() {
                Fusion.syncForceTTS("返回");
                dismiss();
                reportEnterString();
            }
        };
        // No cancel button; back is the only way out.
        notepadFileDialog.setCancelText(null);
        notepadFileDialog.setInput("");
        notepadFileDialog.setValidator(new Validator() {
            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                return null;
            }

            // Value passed to the dialog's length setting.
            @Override
            public int getMaxLength() {
                return 0;

            }

            @Override
            public String getLimitString() {
                return null;
            }
        });

        notepadFileDialog.setInputType(InputType.TYPE_CLASS_TEXT);
        notepadFileDialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean ok1) {
                if (ok1) {
                    // Read when the dialog reports its result, after the user pressed OK.
                    String notaName = notepadFileDialog.getInput();
                    if (TextUtils.isEmpty(notaName)) {
                        notaName = mSplitManager.getDefaultTitle(textView);
                    } else {
                        // 过滤文件名中的特殊字符，避免创建文件失败
                        notaName = notaName.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
                    }
                    // Empty after filtering, or 85 characters or more, is refused.
                    if (TextUtils.isEmpty(notaName) || notaName.length() >= 85) {
                        SessionManager.getInstance().speakNowToEnd("保存失败，" + str + "不合法！");
                        return;
                    }

                    if (isNote) {
                        saveNote(notaName, exits);
                    } else {
                        // Kept in the field so the folder-picker result can still use it.
                        saveAsFileName = notaName + ".txt";
                        MenuDialog.show(ContentDetailEditor.this, "保存位置选择界面", new MenuFragment() {

                            @Override
                            public String getPrompt() {
                                return "保存位置选择界面";
                            }

                            @Override
                            public void fillListView(List<ListItem> listItems) {
                                listItems.add(new CmdListItem(0, "保存到默认目录：默认目录为根目录下的点明记事目录"));
                                listItems.add(new CmdListItem(1, "选择目录保存"));
                            }

                            @Override
                            public void onCmdItemClicked(MenuDialog subMenu, CmdListItem menuItem) {
                                // Listener cleared so the title is not spoken over the save
                                // result.
                                subMenu.setOnDismissListener(null);
                                subMenu.dismiss();
                                if (menuItem.cmdStrId == 0) {
                                    // The default folder is the notes directory under the external
                                    // storage root.
                                    File dir = Util.getExternalStorageDirectory(ContentDetailEditor.this);
                                    save(new File(dir, "点明记事/" + saveAsFileName), true, exits);
                                } else if (menuItem.cmdStrId == 1) {
                                    // Request 5 when leaving, so onActivityResult closes the
                                    // screen after saving; otherwise 3.
                                    Intent intent = new Intent(ContentDetailEditor.this, DirectorySelector.class);
                                    ContentDetailEditor.this.startActivityForResult(intent, exits ? 5 : 3);
                                }
                            }
                        }, ContentDetailEditor.this);

                    }
                }
            }
        });
        notepadFileDialog.show();
    }

    /**
     * Saves the widget text as a note through the notes content provider: updates the linked note
     * or inserts a new one and stores its id. When the provider call fails, the note is passed to
     * an external notes save screen instead. nota is the title for a new note, or null to update
     * only content and modified time.
     */
    private void saveNote(String nota, boolean finish) {
        CharSequence editStr = textView.getText();

        // The provider URI comes from the notes table helper.
        Uri uri = NoteTable.getContentUri(this);
        ContentResolver cr = getContentResolver();
        ContentValues note = new ContentValues();
        // Seconds since the epoch, stored as int.
        int date = (int) (new Date().getTime() / 1000);
        // Title, category, creation time and the deletion flag are only set when creating, so
        // updates keep them.
        if (nota != null) {
            note.put("category", "未分组");
            note.put("cdate", date);
            note.put("title", nota);
            note.put("del", 0);
        }
        // The widget text is stored; in split mode that is only the window, though save_as_note
        // refuses texts over 50000.
        note.put("content", editStr.toString());
        note.put("mdate", date);

        try {
            // Update by id when linked, otherwise insert and take the new id from the last path
            // segment.
            if (noteId != -1) {
                cr.update(uri, note, "id=" + noteId, null);
            } else {
                uri = cr.insert(uri, note);
                noteId = Integer.valueOf(uri.getLastPathSegment());
            }
            // The editor now acts as a note editor: changes clear and clipboard prompts stop.
            contentHasChanged = false;
            contentDetailMode = -1;
            // On finish the confirmation is spoken after finish(), which still lets the speech
            // play.
            if (finish) {
                finish();
                Fusion.syncForceTTS("已保存" + ",");
            } else {
                mEnterString = "记事编辑器界面";
                Fusion.syncForceTTS("已保存" + "," + mEnterString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: the notes app saves it; the toolbox app is tried before the standalone
            // notes app.
            try {

                Intent intent = new Intent();
                if (Util.isAppInstalled(this, "com.elvator.toolbox")) {
                    intent.setClassName("com.elvator.toolbox", "com.elvator.notepad.NoteSaveActivity");
                } else {
                    intent.setClassName("com.elvator.notepad", "com.elvator.notepad.NoteSaveActivity");
                }
                // The whole ContentValues is passed, since it is Parcelable, with the current id,
                // -1 for new.
                intent.putExtra("note", note);
                intent.putExtra("id", noteId);
                // Request 4 returns the assigned note id to onActivityResult.
                startActivityForResult(intent, 4);
                contentHasChanged = false;
                contentDetailMode = -1;
                if (finish) {
                    finish();
                } else {
                    mEnterString = "记事编辑器界面";
                    Fusion.syncForceTTS("已保存" + ",");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // Both routes failed; the user is asked to allow the notes app to start.
                Fusion.syncTTS("保存失败，请在设置中允许点明记事自启动后再试!");
            }
        }
    }

    /**
     * Uploads the widget text to the cloud clipboard as a new clip, signed over the request
     * headers. Split mode and texts over 5000 characters are refused.
     */
    private void saveCloudClipboard() {
        if (isSplitDisplay || textView.getText().length() > 5000) {
            Fusion.syncTTS("同步失败，内容超出长度，云剪贴板最大长度为5000字!");
            return;
        }

        // Posts with a progress dialog; the response code decides success.
        AsyncPostDialog dialog = new AsyncPostDialog(ContentDetailEditor.this, null, "同步到云剪贴板");
        dialog.setHeader("content", textView.getText().toString());
        dialog.setHeader("type", "CLIP");
        dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
        dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
        // The signature is computed over the headers set so far, so it must be added last.
        dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));
        // The endpoint can be overridden by a system property.
        dialog.request(System.getProperty("dmae.cloudclip", "http://cloud.example:8080/dmcloud/api/cloud/addorupdateclip.do"), new AsyncPostDialog.IAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                // Returning false leaves success handling to the dialog itself.
                return false;
            }

            // The JSON body is parsed and its code is returned as the status.
            @Override
            public int handleResponse(String postResponseMsg) throws Exception {
                ApiResponse response = JSON.parseObject(postResponseMsg, ApiResponse.class);
                return response.getCode();
            }

            @Override
            public boolean onFail() {
                return false;
            }
        });

    }

    /**
     * Writes the edited clip back. Type 0 updates the local clips provider by id; other types post
     * to the cloud with length caps. On success the text becomes the new original and is returned
     * as the result, closing the screen when exit is true.
     */
    private void updateCloudClipboard(final boolean exit) {
        final String editContent = textView.getText().toString();

        // Type 0 is updated in the local provider by row id.
        if (clipboardType == 0) {
            ContentValues values = new ContentValues();
            values.put("content", editContent);
            Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
            // Returns the number of rows changed; 0 means the clip was not found and nothing is
            // reported.
            int count = getContentResolver().update(uri, values, "id=" + clipboardId, null);
            // Only on a real update does the original text change and the result get set.
            if (count > 0) {
                this.originalContent = editContent;
                Fusion.syncForceTTS("更新成功");

                // The edited text is also returned to the caller.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONTENTDETAIL, editContent);
                this.setResult(RESULT_OK, intent);
                if (exit) {
                    finish();
                }
            }
        } else {
            int contentLength = editContent.length();
            // Type 2 allows 5000 characters and type 1 allows 300; other types are not capped.
            if (clipboardType == 2 && contentLength > 5000) {
                Fusion.syncTTS("同步失败，内容超出长度，云剪贴板最大长度为5000字!");
                return;
            } else if (clipboardType == 1 && contentLength > 300) {
                Fusion.syncTTS("同步失败，内容超出长度，云短语最大长度为300字!");
                return;
            }
            // Same request as saveCloudClipboard but with the clip id and a type field, so the
            // existing entry is updated.
            AsyncPostDialog dialog = new AsyncPostDialog(ContentDetailEditor.this, null, "更新");
            dialog.setHeader("content", editContent);
            dialog.setHeader("id", String.valueOf(this.clipboardId));
            // Type 1 is sent as SENTENCE, others as CLIP.
            dialog.setHeader("type", clipboardType == 1 ? "SENTENCE" : "CLIP");
            dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
            dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));

            // The signature covers all headers set above, so it is computed last.
            dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));

            dialog.request(System.getProperty("dmae.cloudclip", "http://cloud.example:8080/dmcloud/api/cloud/addorupdateclip.do"), new AsyncPostDialog.IAsyncPostTask() {

                // Runs after a successful response; the screen closes only when exit is true.
                @Override
                public boolean onSuccess() {
                    originalContent = editContent;
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CONTENTDETAIL, editContent);
                    setResult(RESULT_OK, intent);
                    if (exit) {
                        finish();
                    }
                    // Returning false leaves the dialog's own success handling in place.
                    return false;
                }

                @Override
                public int handleResponse(String postResponseMsg) throws Exception {
                    ApiResponse response = JSON.parseObject(postResponseMsg, ApiResponse.class);
                    return response.getCode();
                }

                @Override
                public boolean onFail() {
                    return false;
                }
            });
        }
    }

    /**
     * Replaces the local clipboard entry: rows whose content equals the original text are deleted,
     * then the edited text is put on the system clipboard. exit closes the screen afterwards.
     */
    private void updateClipboard(boolean exit) {
        try {
            Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
            // A failed delete is only logged; the clipboard is still updated.
            getContentResolver().delete(uri, "content=?", new String[]{originalContent});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored as the new original so later back presses do not prompt again.
        String editContent = textView.getText().toString();
        Util2.setClipboardContent(editContent, this);
        Fusion.syncForceTTS("更新成功。");
        this.originalContent = editContent;
        if (exit) {
            finish();
        }
    }

    /**
     * Every key down goes to the observer first for tap and long-press detection, then to default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mKeyEventObserver.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The soft right key leaves typing mode, then the event goes to the observer and default
     * handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()) {
            this.textView.setInputType(InputType.TYPE_NULL); // 退出编辑状态
        }
        mKeyEventObserver.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Registers the bound speech service with SessionManager, and clears it on disconnect. The
     * split manager is rebuilt on connect because it reads settings that may need the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // On disconnect the service is cleared against the current context stored in Util.
        public void onServiceDisconnected(ComponentName className) {
            SessionManager.getInstance().setSpeakService(null, Util.currentContext, mConnection);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            ISpeakService mService = ISpeakService.Stub.asInterface(service);
            SessionManager.getInstance().setSpeakService(mService, ContentDetailEditor.this, mConnection);
            // Rebuilt so the settings it reads are current.
            mSplitManager = new SplitManager(false);
        }
    };

    /**
     * Called when a menu dialog closes with this activity as listener; the screen title is spoken
     * again.
     */
    public void onDismiss(DialogInterface dialog) {
        reportEnterString();
    }

    /**
     * Speaks the screen title without interrupting current speech. Text after the first occurrence
     * of 界面 is cut off and the cut title is stored.
     */
    private void reportEnterString() {
        if (mEnterString != null) {
            int index = mEnterString.indexOf("界面");
            // Only cut when 界面 does not start the string; for example a title with extra text
            // after 界面 keeps everything up to and including 界面.
            if (index > 0) {
                mEnterString = mEnterString.substring(0, index + 2);
            }
        }
        SessionManager.getInstance().speakNowNoInterruptCurrent(mEnterString);
    }

    /**
     * The file-operation service bound in onCreate is unbound here.
     */
    protected void onDestroy() {
        this.unbindService(fileOperationConnection);
        super.onDestroy();
    }

    /**
     * Menu entry for one installed browser, listing its label and icon and keeping its package
     * name for launching.
     */
    private class BrowserItem extends ListItem {
        private final Drawable icon;
        private final String label;
        private final String packageName;

        /**
         * The label is turned into a String once so display and speech use the same text.
         */
        private BrowserItem(CharSequence label, Drawable icon, String packageName) {
            super();
            this.label = label.toString();
            this.icon = icon;
            this.packageName = packageName;
        }

        @Override
        protected String getItem() {
            return label;
        }

        @Override
        protected String getSpeakString() {
            return label;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

    }

    /**
     * Opens the editor on a string with the given screen title; no result is returned.
     */
    public static void start(Context context, String content, String enterString) {
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTDETAIL, content);
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, enterString);
        context.startActivity(intent);
    }

    /**
     * Opens a file with the document editor title.
     */
    public static void start(Context context, File file) {
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTFILE, file.getAbsolutePath());
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, "文档编辑器界面");
        context.startActivity(intent);
    }

    /**
     * Adds a content URI with type dm, so loadText can copy from it when the file path cannot be
     * read.
     */
    public static void start(Context context, File file, Uri uri) {
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTFILE, file.getAbsolutePath());
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, "文档编辑器界面");
        intent.setDataAndType(uri, "dm");
        context.startActivity(intent);
    }

    /**
     * Opens a file with a caller-chosen screen title.
     */
    public static void start(Context context, File file, String enterString) {
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTFILE, file.getAbsolutePath());
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, enterString);
        context.startActivity(intent);
    }

    /**
     * Opens note content linked to a note id; saves update that note through the provider.
     */
    public static void start(Activity activity, int noteId, String content, int requestCode) {
        Intent intent = new Intent(activity, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTDETAIL, content);
        intent.putExtra(ContentDetailEditor.EXTRA_NOTE_ID, noteId);
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, "记事编辑器界面");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The edited text is returned to the caller with RESULT_OK on back, without save prompts.
     */
    public static void start(Activity activity, String content, int requestCode, String enterString) {
        Intent intent = new Intent(activity, ContentDetailEditor.class);
        intent.putExtra(ContentDetailEditor.EXTRA_CONTENTDETAIL, content);
        intent.putExtra(ContentDetailEditor.EXTRA_REQUEST_RESULT, true);
        intent.putExtra(ContentDetailEditor.EXTRA_ENTERSTRING, enterString);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens clipboard content; the type extra makes onCreate choose mode 2, and updates use the id
     * and type.
     */
    public static void start(Activity activity, int id, int type, String content, int requestCode) {
        Intent intent = new Intent(activity, ContentDetailEditor.class);
        intent.putExtra(EXTRA_CONTENTDETAIL, content);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_CLIPBOARD_TYPE, type);
        intent.putExtra(EXTRA_ENTERSTRING, "剪贴板编辑器界面");
        activity.startActivityForResult(intent, requestCode);
    }
}

/*
 * Shows text passed in the intent as a spoken reader. Arrow keys or finger swipes move a cursor by
 * character or by line, and each move speaks the character, the line, or a phone number, email
 * address or URL found around the cursor. Inline pinyin tags like "[=abc2]" are stripped for
 * display and stored in pinyinAnnotationMap, so spoken text puts each tagged character back with
 * its tag. currentPos, currentLine, the token range minPos..maxPos and the copy anchor clipStart
 * are shared by the key listener, the touch listener and the popup menu. A long press, or a held
 * center key, calls setClipContent, which either opens a menu for the token or sets and then
 * copies a range. SinglePressCheckHandler times taps and long presses, and a receiver drops queued
 * speech when a call starts or rings.
 */
package com.elvator.common;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity reading the text, an optional entry prompt, a text size and a leave flag from the
 * intent extras named by the constants below.
 */
public class ContentDetailView extends TouchFormActivity {
    /**
     * Extra keys read in onCreate and initTextView; TextSize is read as an int with -1 meaning not
     * given, and QuitOnUserHintLeave defaults to false.
     */
    public static final String SET_INTENT_ENTERSTRING	= "EnterString";
    public static final String SET_INTENT_CONTENTDETAIL	= "ContentDetail";
    public static final String SET_INTENT_TEXTSIZE		= "TextSize";
    public static final String SET_INTENT_QUITONUSERHINTLEAVE		= "QuitOnUserHintLeave";

    /**
     * Command ids stored in CmdListItem.cmdStrId and dispatched by the switch in
     * showPopupMenu(List); the id, not the item's position, decides the action. URL_OPTS marks
     * items built from the text view's link spans.
     */
    static final int REPLACE_COPY 		= 0;
    static final int APPEND_COPY		= 1;
    static final int CANCEL_SELECTION	= 2;
    static final int CANCEL				= 3;
    static final int SPECIAL_REPLACE_COPY 		= 4;
    static final int SPECIAL_APPEND_COPY		= 5;
    static final int SELECTION_START			= 6;
    static final int PHONE_CALL = 7;
    static final int EMAIL_SEND = 8;
    static final int URL_OPEN = 9;
    static final int SPECIAL_CANCEL		= 10;
    static final int SEND_SMS = 11;
    static final int URL_OPTS = 12;
    static final int REPLACE_COPY_ALL			= 13;

    /**
     * Inclusive bounds of the token detected at the cursor, paired with maxPos; both are reset to
     * 0 when nothing matches, so maxPos - minPos > 0 is how the code tests for a token.
     */
    private int minPos;
    /**
     * Current finger position on this move event; pressedX/pressedY are the reference point, moved
     * to the current point after each cursor step so the next step is measured from there.
     */
    private int currentX, currentY;
    private int pressedX, pressedY;
    /**
     * Red marks a copy selection or anchor, green marks the cursor or a detected token.
     */
    private static final int SELECTION_COLOR = 0xffff0000;
    private static final int HIGHLIGHT_COLOR = 0xff00cc00;
    /**
     * One reusable span per colour, so changeColor can detach the previous mark by identity before
     * attaching the new one; at most one mark is on the text at a time.
     */
    private final BackgroundColorSpan selectionSpan = new BackgroundColorSpan(SELECTION_COLOR);
    private final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(HIGHLIGHT_COLOR);

    /**
     * Maps a Han character to its full tagged match, for example a character mapped to that
     * character followed by "[=abc2]". Filled once in onCreate and read whenever a character or
     * range is spoken.
     */
    private Map<Character, String> pinyinAnnotationMap = new HashMap<Character, String>();

    /**
     * originalContentDetail keeps the pinyin tags; contentDetail has them removed, and every
     * position and line offset in this class indexes into contentDetail.
     */
    String originalContentDetail = null;
    String contentDetail = null;
    int contentLength = 0;

    protected ContentTextView textView = null;
    protected LinearLayout linearLayout = null;

    /**
     * Text size from the intent, stored as float; -1 means the layout's own size is kept.
     */
    float testSize = -1;

    /**
     * Upper inclusive end of the token range. It stays 0 together with minPos when the cursor is
     * not on a token.
     */
    private int maxPos = 0;
    private int currentPos;
    /**
     * Per-touch axis locks: once a touch has stepped by line, horizontal moves are ignored until
     * the finger lifts, and the reverse.
     */
    private boolean onNextLine = false;
    private boolean onNextPos = false;
    /**
     * One-shot guards for boundary announcements. The first step past the first or last character,
     * or past the first or last line, speaks once; later steps stay silent until a horizontal key
     * or a finger lift resets the flags.
     */
    private boolean reportLineStartEnd = true;
    private boolean reportLastStartLine = true;
    /**
     * True once a long press has triggered setClipContent in the current touch, shared by the move
     * handler and the timer handler so only one of them fires.
     */
    private boolean isLongPress = false;
    /**
     * Index of the layout line holding the cursor, used as the base for up/down steps.
     */
    private int currentLine = 0;

    /**
     * Taps seen in the current double-tap window: 0 means none pending, 1 means a single-tap timer
     * is running.
     */
    private int mClickCount = 0;

    /**
     * Returns "" instead of throwing when start is outside 0..length; start equal to length also
     * gives "".
     */
    private String getSubString(String string, int start) {
        if (start >= 0 && start <= string.length()) {
            return string.substring(start);
        }
        return "";
    }

    /**
     * Each bound is checked only against 0..length, so callers must keep start <= end.
     */
    private String getSubString(String string, int start, int end) {
        if (start >= 0 && start <= string.length() && end >= 0 && end <= string.length()) {
            return string.substring(start, end);
        }
        return "";
    }

    /**
     * maxPos is inclusive, hence the +1. For example minPos 3 and maxPos 13 give 11 characters;
     * with both at 0 this returns the first character.
     */
    private String getSelectedText() {
        return getSubString(contentDetail, minPos, maxPos + 1);
    }

    /**
     * Works for either order of anchor and end, since the user may move the cursor left of the
     * anchor. clipStart 8 with clipEnd 3 returns characters 3 through 8.
     */
    private String getMarkedText() {
        return getSubString(contentDetail, Math.min(clipStart, clipEnd), Math.max(clipStart, clipEnd) + 1);
    }

    /**
     * Speaks the return prompt through to the end before closing the activity.
     */
    protected void onFlingLeft() {
        SessionManager.getInstance().speakNowToEnd("返回");
        finish();
    }

    /**
     * Reads aloud from the cursor to the end of the text, with pinyin tags put back for any tagged
     * character.
     */
    protected void onFlingRight() {
        if (contentDetail != null) {
            String str = getSubString(contentDetail, currentPos);
            if (str.length() > 0) {
                if (!pinyinAnnotationMap.isEmpty()) {
                    String annotated = str;
                    for (int i = 0; i < str.length(); i++) {
                        // The indexOf check limits each distinct tagged character to one pass.
                        // That pass's replaceAll then replaces every occurrence at once, so a
                        // character that appears twice is not tagged twice. The character is used
                        // as a regex, which is fine because map keys are only Han characters.
                        if (pinyinAnnotationMap.containsKey(str.charAt(i)) && str.indexOf(str.charAt(i)) == i) {
                            annotated = annotated.replaceAll(str.charAt(i) + "", pinyinAnnotationMap.get(str.charAt(i)));
                        }
                    }
                    str = annotated;
                }

                SessionManager.getInstance().speakNow(str);
            }
        }
    }

    /**
     * Closes the activity when the user leaves it (for example by pressing Home), but only if the
     * caller asked for that through QuitOnUserHintLeave.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    	if (mQuitOnUserHintLeave) {
    		finish();
    	}
    }

    /**
     * Read from the intent in onCreate; false keeps the activity open in the background.
     */
    private boolean mQuitOnUserHintLeave = false;

    /**
     * Order matters: the receiver is registered before the empty-content check, so onDestroy
     * always has something to unregister. Views are looked up only after the text is known to be
     * non-empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail_view);

        // Stop pending speech when a call comes in or goes out.
        IntentFilter filter = new IntentFilter();
        mCustomBroadcastReceiver = new PhoneCallReceiver();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(mCustomBroadcastReceiver, filter);

        Intent intent = getIntent();

        // The entry prompt is spoken to the end, and it also prefixes the help text; when absent,
        // a string resource takes its place.
        mEnterString = intent.getStringExtra(SET_INTENT_ENTERSTRING);
        mContextHelpString = (mEnterString == null?getString(R.string.contentdetailview_w):mEnterString) + getString(R.string.content_detail_view_help);

        if (mEnterString != null) SessionManager.getInstance().speakNowToEnd(mEnterString);

        mQuitOnUserHintLeave = intent.getBooleanExtra(SET_INTENT_QUITONUSERHINTLEAVE, false);

        originalContentDetail = intent.getStringExtra(SET_INTENT_CONTENTDETAIL);
        // Strips tags made of "[=", one to six letters, a tone digit 1 to 4 and "]". For example
        // "行[=hang2]走" becomes "行走".
        contentDetail = originalContentDetail == null ? null
                : originalContentDetail.replaceAll("\\[=[A-Za-z]{1,6}[1-4]\\]", "");
        // Null or empty content is announced and the activity closes before any view is bound, so
        // textView stays null on this path.
        if (contentDetail == null || contentDetail.length() <= 0) {
            SessionManager.getInstance().speakNow(getString(R.string.empty_content));
            finish();
            return;
        }

        // The count is of the stripped text. "行[=hang2]走" is spoken with its tag, then the count
        // 2.
        String countText = ",共" + contentDetail.length() + "个字符";

        SessionManager.getInstance().speakNow(originalContentDetail + countText);

        // Must read the tagged original, since contentDetail no longer contains the tags.
        markAllPinyinAnnotation(originalContentDetail);
        linearLayout = (LinearLayout) findViewById(R.id.linearlayout);
        linearLayout.setOnKeyListener(onKeyListener);
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);

        textView = (ContentTextView) findViewById(R.id.text);
        // initTextView must run before initContentDisplay, which places spans and selection on the
        // text view.
        initTextView();

        initContentDisplay();
    }

    /**
     * Binds the text and routes all input: the text view is not focusable, so keys reach
     * onKeyListener on the layout, and touches and hovers reach onTouchListener.
     */
    protected void initTextView() {
        textView.setCursorVisible(true);
        // Linkify.ALL gives the text URL spans for web, mail and phone links, which the two-finger
        // menu reads through getUrls.
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setClickable(false);
        textView.setText(contentDetail);

        // getIntExtra default -1 converts to -1f, so setTextSize runs only when the caller passed
        // a size.
        testSize = getIntent().getIntExtra(SET_INTENT_TEXTSIZE, -1);
        if (testSize != -1) {
            textView.setTextSize(testSize);
        }

        textView.setOnTouchListener(onTouchListener);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);

        // Hover listeners exist from API level 14.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            textView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    // With touch exploration on, a single finger produces hover events instead of
                    // touches. They are converted so the same gesture logic runs, and the
                    // converted copy is recycled after use.
                    if (SessionManager.getInstance().isTouchExplorationEnabled()) {
                        // If touch exploration is enabled,
                        // treat the hover event as an touch event.
                        MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
                        boolean ret = onTouchListener.onTouch(v, touchEvent);
                        touchEvent.recycle();
                        return ret;
                    }
                    // With touch exploration off, hover events are consumed and do nothing.
                    return true;
                }
            });
        }
    }

    /**
     * Sets up the initial cursor at currentPos (0 on first call), highlights it, and detects a
     * token starting there. Unlike toNextPosAction it scans only forward and speaks nothing.
     */
    protected void initContentDisplay()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        contentLength = contentDetail.length();

        if(contentLength <= 0)
            return;

        // The cursor is highlighted first so it shows even when no token is found.
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);

        char c = contentDetail.charAt(currentPos);

        // Whitespace, control and non-ASCII characters cannot start a token; minPos and maxPos
        // then keep their previous values.
        if(c <= ' ' || c >= 127)
            return;

        //Grab the subSentence containing currentPos if currentPos's character is printable.
        minPos = currentPos;

        maxPos = minPos + 1;
        while( maxPos < contentLength && contentDetail.charAt(maxPos) > ' ' && contentDetail.charAt(maxPos) < 127)
            maxPos++;
        maxPos--;
        while(maxPos != currentPos && isSpecialCharacter(contentDetail.charAt(maxPos))) maxPos--;

        // For example "13912345678 ok" at position 0 gives the 11 digits, which match the mobile
        // pattern and turn green.
        String sentence = getSelectedText();
        if (isPhoneNumber(sentence) || isEmailAddress(sentence) || isURL(sentence)) {
            changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
        } else if (c < '1' || c > '9') {
            minPos = maxPos = 0;
        } else {
            // Retries as a spaced number: digits 1 to 9 and single spaces are collected, and a
            // second space in a row ends the scan. "139 1234 5678" is then collected and matches
            // the area-code pattern.
            minPos = currentPos;
            maxPos = currentPos + 1;
            boolean flag = false;
            while (maxPos < contentLength
                    && ((contentDetail.charAt(maxPos) >= '1'
                    && contentDetail.charAt(maxPos) <= '9')
                    || contentDetail.charAt(maxPos) == ' ')) {
                // flag remembers that the previous character was a space, so two spaces in a row
                // stop the scan.
                if (contentDetail.charAt(maxPos) == ' ') {
                    if (flag) {
                        break;
                    }
                    flag = true;
                } else {
                    flag = false;
                }
                maxPos++;
            }
            // maxPos stopped one past the run, so it steps back to the last collected character.
            maxPos--;
            if (isPhoneNumber(getSelectedText())) {
                changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
            } else {
                minPos = maxPos = 0;
            }
        }
    }

    /**
     * Runs after each horizontal step. It highlights the cursor, finds the token around it in both
     * directions, then speaks either the whole token or the single character, followed by
     * vibration and a sound effect.
     */
    private void toNextPosAction() {
        if(contentLength <= 0)
            return;

        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);

        char c = contentDetail.charAt(currentPos);

        // A cursor on whitespace or a non-ASCII character clears the token, so the character alone
        // is spoken.
        if(c <= ' ' || c >= 127) {
            minPos = maxPos = 0;
        } else {
            if (currentPos >= 0) {
                // Walks left while characters are printable ASCII, stopping at -1 or a separator,
                // then steps right onto the first character of the run.
                minPos = currentPos - 1;
                while (minPos != -1 && contentDetail.charAt(minPos) > ' ' && contentDetail.charAt(minPos) < 127)
                    minPos--;
                // Leading punctuation is then skipped up to the cursor, except '(', so "(010)1234"
                // keeps its bracket.
                minPos++;
                while (minPos < contentLength && minPos != currentPos && isSpecialCharacter(contentDetail.charAt(minPos)) && contentDetail.charAt(minPos) != '(') minPos++;

                // Same forward scan and trailing-punctuation trim as in initContentDisplay.
                maxPos = currentPos + 1;
                while (maxPos < contentLength && contentDetail.charAt(maxPos) > ' ' && contentDetail.charAt(maxPos) < 127)
                    maxPos++;
                maxPos--;
                while (maxPos != currentPos && isSpecialCharacter(contentDetail.charAt(maxPos)))
                    maxPos--;

                // Any pattern match keeps the range and turns it green.
                String str = getSelectedText();
                if (isPhoneNumber(str) || isEmailAddress(str) || isURL(str)) {
                    changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
                } else  if (c < '1' || c > '9') {
                    minPos = maxPos = 0;
                } else {
                    // Spaced-number retry in both directions, using the same two-spaces stop rule
                    // on each side.
                    minPos = currentPos - 1;
                    boolean flag = false;
                    while (minPos != -1
                            && ((contentDetail.charAt(minPos) >= '1'
                            && contentDetail.charAt(minPos) <= '9')
                            || contentDetail.charAt(minPos) == ' ')) {
                        if (contentDetail.charAt(minPos) == ' ') {
                            if (flag) {
                                break;
                            }
                            flag = true;
                        } else {
                            flag = false;
                        }
                        minPos--;
                    }
                    // minPos stopped one before the run, so it moves back onto its first
                    // character.
                    minPos++;
                    maxPos = currentPos + 1;
                    flag = false;
                    while (maxPos < contentLength
                            && ((contentDetail.charAt(maxPos) >= '1'
                            && contentDetail.charAt(maxPos) <= '9')
                            || contentDetail.charAt(maxPos) == ' ')) {
                        if (contentDetail.charAt(maxPos) == ' ') {
                            if (flag) {
                                break;
                            }
                            flag = true;
                        } else {
                            flag = false;
                        }
                        maxPos++;
                    }
                    maxPos--;
                    if (isPhoneNumber(getSelectedText())) {
                        changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
                    } else {
                        minPos = maxPos = 0;
                    }
                }
            }
        }

        // The whole token is spoken only when the cursor is on its first or last character. With
        // an address at 4..10, positions 4 and 10 speak it in full and position 7 speaks one
        // character.
        if((minPos != maxPos) && ((currentPos == minPos) || (currentPos == maxPos))) {
            String sentence = getSelectedText();
            if(sentence.length() > 0) {
                SessionManager.getInstance().speakNow(sentence);
            }
        } else {
            // A tagged character is spoken with its pinyin tag; other characters use the speak
            // string Util gives for this view.
            if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
                SessionManager.getInstance().speakNow(pinyinAnnotationMap
                        .get(contentDetail.charAt(currentPos)));
            } else {
                SessionManager.getInstance().speakNow(
                        Util.getCharacterSpeakStrInContentDetailView(contentDetail.charAt(currentPos)));
            }
        }

        // Vibration and the line-switch effect follow every character step, whether or not a token
        // was found.
        Util.notifyVibrate(mContext);
        Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
    }

    /**
     * Runs after each vertical step. It speaks the whole current line with pinyin tags put back,
     * then highlights the cursor and re-detects the token the same way as toNextPosAction, without
     * speaking it.
     */
    private void toNextLineAction() {
        String text = getSubString(contentDetail,
                getLineStart(currentLine), getLineEnd(currentLine) + 1);
        // Same one-pass-per-distinct-character tag restoring as onFlingRight.
        if (!pinyinAnnotationMap.isEmpty()) {
            String annotated = text;
            for (int i = 0; i < text.length(); i++) {
                if (pinyinAnnotationMap.containsKey(text.charAt(i)) && text.indexOf(text.charAt(i)) == i) {
                    annotated = annotated.replaceAll(text.charAt(i) + "", pinyinAnnotationMap.get(text.charAt(i)));
                }
            }
            text = annotated;
        }

        SessionManager.getInstance().speakNow(text);
        Util.notifyVibrate(mContext);
        Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

        // Highlighting comes after the speech call here, unlike toNextPosAction, but the resulting
        // marks are the same.
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);

        char c = contentDetail.charAt(currentPos);


        // Whitespace or a non-ASCII character under the cursor clears the token.
        if(c <= ' ' || c >= 127) {
            minPos = maxPos = 0;
        } else {
            if (currentPos >= 0) {
                // Backward scan to the start of the printable run, then forward past leading
                // punctuation other than '('.
                minPos = currentPos - 1;
                while (minPos != -1 && contentDetail.charAt(minPos) > ' ' && contentDetail.charAt(minPos) < 127)
                    minPos--;
                minPos++;
                while (minPos < contentLength
                        && minPos != currentPos
                        && isSpecialCharacter(contentDetail.charAt(minPos))
                        && contentDetail.charAt(minPos) != '(') minPos++;

                // Forward scan to the end of the printable run; the inclusive end then steps back
                // over trailing punctuation.
                maxPos = currentPos + 1;
                while (maxPos < contentLength
                        && contentDetail.charAt(maxPos) != 0
                        && contentDetail.charAt(maxPos) > ' '
                        && contentDetail.charAt(maxPos) < 127)
                    maxPos++;
                maxPos--;
                while (maxPos != currentPos && isSpecialCharacter(contentDetail.charAt(maxPos)))
                    maxPos--;

                // Any pattern match keeps the range and turns it green.
                String str = getSelectedText();
                if (isPhoneNumber(str) || isEmailAddress(str) || isURL(str)) {
                    changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
                } else if (c < '1' || c > '9') {
                    minPos = maxPos = 0;
                } else {
                    minPos = currentPos - 1;
                    boolean flag = false;
                    while (minPos != -1
                            && ((contentDetail.charAt(minPos) >= '1'
                            && contentDetail.charAt(minPos) <= '9')
                            || contentDetail.charAt(minPos) == ' ')) {
                        if (contentDetail.charAt(minPos) == ' ') {
                            if (flag) {
                                break;
                            }
                            flag = true;
                        } else {
                            flag = false;
                        }
                        minPos--;
                    }
                    minPos++;
                    maxPos = currentPos + 1;
                    flag = false;
                    while (maxPos < contentLength
                            && ((contentDetail.charAt(maxPos) >= '1'
                            && contentDetail.charAt(maxPos) <= '9')
                            || contentDetail.charAt(maxPos) == ' ')) {
                        if (contentDetail.charAt(maxPos) == ' ') {
                            if (flag) {
                                break;
                            }
                            flag = true;
                        } else {
                            flag = false;
                        }
                        maxPos++;
                    }
                    maxPos--;
                    if (isPhoneNumber(getSelectedText())) {
                        changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
                    } else {
                        minPos = maxPos = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the target line, currentLine plus direction, clamped to 0..lineCount-1, or -1 when
     * direction is 0. A swipe shorter than 80 px divides to 0, so a 60 px swipe returns -1 and is
     * ignored.
     */
    private int getNextLine(int direction) {
        int lineCount = textView.getLayout().getLineCount();
        int lineNo = -1;
        // direction may be larger than 1 from a swipe; 170 px down gives 2 lines.
        if(direction != 0) {
            lineNo = currentLine + direction;
            if(direction > 0) {
                // Past the last line the target is clamped. The first time only, the cursor is
                // moved here to the matching column on the edge line and that character is spoken.
                // The caller then sees an unchanged line and does nothing more.
                if(lineNo > lineCount - 1) {
                    lineNo = lineCount - 1;
                    // reportLastStartLine is reset by left/right keys and finger lifts, but not by
                    // up/down keys, so repeated Down presses on the last line speak only once.
                    if(reportLastStartLine) {
                        reportLastStartLine = false;

                        // currentPos is assigned directly here, so the column mapping uses the old
                        // cursor before it changes.
                        currentPos = getNextLinePosition(lineNo);
                        if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
                            SessionManager.getInstance().speakNow(pinyinAnnotationMap
                                    .get(contentDetail.charAt(currentPos)));
                        } else {
                            SessionManager.getInstance().speakNow(
                                    Util.getCharacterSpeakStrInContentDetailView(contentDetail.charAt(currentPos)));
                        }
                    }
                }
            } else {
                // Same once-only clamp and announcement at the first line.
                if(lineNo < 0) {
                    lineNo = 0;
                    if(reportLastStartLine) {
                        reportLastStartLine = false;
                        currentPos = getNextLinePosition(lineNo);
                        if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
                            SessionManager.getInstance().speakNow(pinyinAnnotationMap
                                    .get(contentDetail.charAt(currentPos)));
                        } else {
                            SessionManager.getInstance().speakNow(
                                    Util.getCharacterSpeakStrInContentDetailView(contentDetail.charAt(currentPos)));
                        }
                    }
                }
            }
        }
        // Callers compare the result with currentLine and act only when it differs.
        return lineNo;
    }

    /**
     *  prev/next char
     * @param direction -1 for left, 1 for right
     * @return new position
     */
    private int getNextPos(int direction) {
        // Returns -1 when direction is 0; the touch caller tests for that, and keys always pass 1
        // or -1.
        int pos = -1;
        if(direction != 0) {
        	pos = currentPos + direction;
            if(direction > 0) {
            	// isFromLineStart starts true, so the first Right press from position 0 computes 0
            	// + 1 - 1 = 0. The first character is then spoken before the cursor moves on. The
            	// key handler lets this through with its wasAtStart check.
            	if (isFromLineStart) {
            		pos--;
                    isFromLineStart = false;
                }
                // Clamps at the last index and, once per reset, speaks the end notice with the
                // character count. It then sets isFromLineEnd so the next Left step lands back on
                // the last character.
                if(pos > contentDetail.length() - 1) {
                    pos = contentDetail.length() - 1;
                    if(reportLineStartEnd) {
                        reportLineStartEnd = false;
                        SessionManager.getInstance().speakNow("已到航尾,共" + contentDetail.length() + "个字符");
                        isFromLineEnd = true;
                    }
                }
            } else {
            	// Mirrors the start case: after the end notice, the first Left step stays on the
            	// last character and speaks it.
            	if (isFromLineEnd) {
            		pos++;
            		isFromLineEnd = false;
            	}
                if(pos < 0) {
                    pos = 0;
                    if(reportLineStartEnd) {
                        reportLineStartEnd = false;
                        SessionManager.getInstance().speakNow("已到航首");
                        isFromLineStart = true;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Edge markers used by getNextPos; each is cleared by the first step away from its edge.
     */
    private boolean isFromLineStart = true;
    private boolean isFromLineEnd = false;

    /**
     * Clamped into 0..length-1, so an empty last line still maps to a valid index.
     */
    private int getLineStart(int line) {
        return Math.max(Math.min(contentDetail.length() - 1, textView.getLayout().getLineStart(line)), 0);
    }

    /**
     * Layout line ends are exclusive, so -1 makes the end inclusive; it is also capped at the last
     * index. toNextLineAction adds the 1 back for substring.
     */
    private int getLineEnd(int line) {
        return Math.min(textView.getLayout().getLineEnd(line) - 1, contentDetail.length() - 1);
    }

    /**
     * Keeps the column: it takes the pixel x of the current cursor and finds the offset nearest
     * that x on the target line. Callers must call it before changing currentPos.
     */
    private int getNextLinePosition(int line) {
        float x = textView.getLayout().getPrimaryHorizontal(currentPos);
        return Math.min(textView.getLayout().getOffsetForHorizontal(line, x), contentDetail.length() - 1);
    }

    /**
     * Copy anchor and end as text positions; -1 means no anchor is set.
     */
    private int clipStart 	= -1;
    private int clipEnd 	= -1;

    /**
     * Called on a long press or a held center key. Without an anchor, it anchors at the cursor and
     * either opens the token menu or marks the anchor red. With an anchor already set, it opens
     * the copy menu.
     */
    private void setClipContent() {

        Util.notifyVibrate(mContext);
        Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

        // clipStart is set even when a token menu opens. The menu's copy, start-point or cancel
        // actions then reset or reuse it.
        if(clipStart == -1) {
            clipStart = currentPos;
            // A token that is neither a phone number nor an email address can only be a URL, so
            // the else branch gets the URL menu.
            if (maxPos - minPos > 0) {
                String str = getSelectedText();
                if (isPhoneNumber(str)) {
                    showPopupMenu(phoneMenuItems);
                } else if (isEmailAddress(str)) {
                    showPopupMenu(emailMenuItems);
                } else {
                    showPopupMenu(urlMenuItems);
                }
            } else {
                changeColor(SELECTION_COLOR, currentPos, currentPos + 1);
                SessionManager.getInstance().speakNow("设为复制起始点");
            }
        } else {
            // Second call: the anchor exists, so the menu offers to copy the range from the anchor
            // to the cursor.
            showPopupMenu(normalMenuItems);
        }
    }

    /**
     * Pending tap and long-press timers are dropped so they cannot speak or open a menu while the
     * activity is paused.
     */
    @Override
    protected void onPause() {
        mSinglePressCheckHandler.cancelLongClickCheck();
        mSinglePressCheckHandler.cancelSingleClickCheck();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        SessionManager.getInstance().speakNowToEnd("返回");
        super.onBackPressed();
    }

    /**
     * Used for a single tap or a short center-key press on the character under the cursor.
     */
    private void explainCharacter(char c) {
        String character = Util.getSymbolSpeakName(c, true, true, true);
        // Characters that have a symbol name are spoken directly. Others are sent to the speech
        // service as the "speakNowWithExplanation" extra, with a vibration.
        if (character != null) {
            SessionManager.getInstance().speakNow(character);
        } else {
            Intent intent = SessionManager.getIntentOfSpeakService();
            intent.putExtra("speakNowWithExplanation", String.valueOf(c));
            startService(intent);
            Util.notifyVibrate(mContext);
        }
    }

    /**
     * Handles keys for the focused layout. Arrows move the cursor and speak. A short center/enter
     * press explains the character, and a held one opens the selection flow through
     * setClipContent.
     */
    protected final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A held key delivers repeated down events. The tenth one calls setClipContent
                // once, and centerKeyWorked blocks both later repeats and the explanation on key
                // up.
                if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
                    if (!centerKeyWorked) {
                        centerKeyPressCount++;
                        if (centerKeyPressCount >= 10) {
                            centerKeyWorked = true;
                            setClipContent();
                        }
                    }
                    return true;
                }

                // Horizontal steps move only when the position changed, or when an edge marker
                // calls for a repeat of the edge character.
                if (keyCode == getLeftKeyCode()) {
                    boolean wasAtEnd = isFromLineEnd;
                    int pos = getNextPos(-1);
                    if (pos != currentPos || wasAtEnd) {
                        currentPos = pos;
                        toNextPosAction();
                    }
                    // Each horizontal key re-arms both edge announcements.
                    reportLastStartLine = true;
                    reportLineStartEnd = true;
                } else if (keyCode == getRightKeyCode()) {
                    boolean wasAtStart = isFromLineStart;
                    int pos = getNextPos(1);
                    if (pos != currentPos || wasAtStart) {
                        currentPos = pos;
                        toNextPosAction();
                    }
                    reportLastStartLine = true;
                    reportLineStartEnd = true;
                } else if (keyCode == getUpKeyCode()) {
                    // Vertical steps move only when getNextLine returned a different line; the
                    // column is mapped before currentPos and currentLine are updated.
                    int line = getNextLine(-1);
                    if (line != currentLine) {
                        currentPos = getNextLinePosition(line);
                        currentLine = line;
                        toNextLineAction();
                    }
                } else if (keyCode == getDownKeyCode()) {
                    int line = getNextLine(1);
                    if (line != currentLine) {
                        currentPos = getNextLinePosition(line);
                        currentLine = line;
                        toNextLineAction();
                    }
                }

                // With an anchor set, the red selection is redrawn after each key, replacing the
                // green cursor mark from the move. If the cursor is still on the anchor and a
                // token exists, the token is marked; otherwise the inclusive span from anchor to
                // cursor is marked.
                if (clipStart != -1) {
                    if (clipStart == currentPos && maxPos - minPos > 0) {
                        changeColor(SELECTION_COLOR, minPos, maxPos + 1);
                    } else {
                        changeColor(SELECTION_COLOR,
                                Math.min(clipStart, currentPos), Math.max(clipStart, currentPos) + 1);
                    }
                }

                // Any down event of another key ends a center-key hold count.
                centerKeyWorked = false;
                centerKeyPressCount = 0;
            } else if(event.getAction() == KeyEvent.ACTION_UP) {
                boolean keyworked = false;
                if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
                    if (centerKeyWorked) {
                        centerKeyWorked = false;
                    } else {
                        explainCharacter(contentDetail.charAt(currentPos));
                    }
                    centerKeyPressCount = 0;
                    return true;
                } else if (keyCode == getLeftKeyCode()
                        || keyCode == getRightKeyCode()
                        || keyCode == getUpKeyCode()
                        || keyCode == getDownKeyCode()) {
                    // Only arrow key ups are reported as handled; other keys return false.
                    keyworked = true;
                }
                centerKeyWorked = false;

                if (clipStart != -1) {
                    if(clipStart == currentPos && (maxPos - minPos > 0)) {
                        changeColor(SELECTION_COLOR, minPos, maxPos + 1);
                    } else
                    {
                        changeColor(SELECTION_COLOR, Math.min(clipStart, currentPos), Math.max(clipStart, currentPos) + 1);
                    }
                }

                // Down events for keys other than center/enter fall through to the final return
                // false.
                return keyworked;
            }
            return false;
        }
    };

    /**
     * Clears queued speech when an outgoing call starts or the phone starts ringing; other phone
     * states are ignored.
     */
    private class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                SessionManager.getInstance().clearRemainSpeakItems();
            } else if (action.equals("android.intent.action.PHONE_STATE")) {
                // TelephonyManager.EXTRA_STATE carries the new call state as a string.
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state == null) {
                    return;
                }
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    SessionManager.getInstance().clearRemainSpeakItems();
                }
            }
        }
    }

    /**
     * Set when a held center key has fired setClipContent, and cleared by the next key event.
     */
    private boolean centerKeyWorked = false;
	
	/**
	 * Count of repeated center/enter down events in the current hold, reset to 0 by any other key
	 * down and by the key up.
	 */
	private int centerKeyPressCount = 0;

    /**
     * Each Han character in U+4E00..U+9FA5 followed directly by a tag is recorded. A later tag for
     * the same character overwrites an earlier one. "长[=chang2]…长[=zhang3]" maps 长 to
     * "长[=zhang3]", and every spoken 长 uses that form.
     */
    private void markAllPinyinAnnotation(String mContentDetail) {
        Pattern pattern = Pattern.compile(
                "[\u4e00-\u9fa5]\\[=[A-Za-z]{1,6}[1-4]\\]");
        Matcher matcher = pattern.matcher(mContentDetail);
        while(matcher.find()) {
            String pinyin = matcher.group();
            pinyinAnnotationMap.put(pinyin.charAt(0), pinyin);
        }
    }

    /**
     * Moves the text view's selection to start..end and replaces any existing mark with one span
     * of the given colour. end is exclusive, so callers pass an inclusive end plus 1.
     */
    private void changeColor(int color, int start, int end)
    {
        textView.setSelection(start, end);

        textView.getText().removeSpan(selectionSpan);
        textView.getText().removeSpan(highlightSpan);

        if (color == HIGHLIGHT_COLOR) {
            textView.getText().setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            textView.getText().setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * True if any one of three patterns matches the whole string. The patterns are compiled on
     * every call.
     */
    private boolean isPhoneNumber(String src) {
        Pattern pattern1 = Pattern.compile("^(1[3-9][0-9])\\d{8}$");
        // Optional 3 to 4 digit area code in optional brackets, then 3 to 4 digits and 4 to 5
        // digits with optional dash or space separators. "(010) 1234-5678" matches.
        Pattern pattern2 = Pattern.compile("^(\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5})$");
        // A bare run of 5 or 6 digits also counts.
        Pattern pattern3 = Pattern.compile("^\\d{5,6}$");
        Matcher matcher1 = pattern1.matcher(src);
        Matcher matcher2 = pattern2.matcher(src);
        Matcher matcher3 = pattern3.matcher(src);

        if (matcher1.matches() || matcher2.matches() || matcher3.matches()) {
            return true;
        }
        return false;
    }

    private boolean isEmailAddress(String src) {
        Pattern pattern = Pattern.compile("^([\\w-])+@([\\w-])+((\\.[\\w-]{2,3}){1,3})$");
        Matcher matcher = pattern.matcher(src);

        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    private boolean isURL(String src) {
        Pattern pattern = Pattern.compile("^(http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?$");
        Matcher matcher = pattern.matcher(src);

        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    public boolean isSpecialCharacter(char c)
    {
        // Holds the ASCII punctuation marks; the token scans trim these from the ends of a run.
        String str = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        int j = str.indexOf(c);
        return j >= 0;
    }

    /**
     * onCreate registers the receiver before its early return for empty content, so it is
     * registered whenever this runs.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mCustomBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Turns one-finger gestures into cursor moves, selection and speech. Move events step by
     * character or by line, and lift events classify the whole gesture through Util.getGesture.
     */
    final View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Motion events the inherited handler claims skip all handling below.
            if (commonMotionEventHandled(event)) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new gesture record that addForGesture extends on later events.
                    prepareForGesture(event);

                    // The press point is the origin for the first step's distance.
                    pressedX = (int) event.getX();
                    // gesture codes come from Util.getGesture. On lift, a back gesture calls
                    // onFlingLeft, a go gesture onFlingRight, taps are counted and a two-finger tap
                    // opens the link menu. During a move, a long press starts a selection once per
                    // touch.
                    pressedY = (int) event.getY();

                    // Start checking whether user touches for too long.
                    mSinglePressCheckHandler.startLongClickCheck();
                    break;
                // Each move event is recorded before the gesture and distances are computed.
                case MotionEvent.ACTION_MOVE:
                    addForGesture(event, false);

                    currentX = (int) event.getX();
                    currentY = (int) event.getY();

                    int moveGesture = Util.getGesture(points, point2s);

                    // Moving 2 px or more from the first recorded point cancels the long-press
                    // timer, so a drag never opens the selection flow by timeout.
                    if ((Math.abs(points.get(0).getX() - currentX) >= 2)
                            || (Math.abs(points.get(0).getY() - currentY) >= 2)) {
                        mSinglePressCheckHandler.cancelLongClickCheck();
                    }

                    // A long press detected during a move calls setClipContent once per touch. The
                    // isLongPress check also blocks it after the timer has already fired.
                    if (moveGesture == Util.GESTURE_LONG_PRESS) {
                        if (isLongPress) {
                            return true;
                        }

                        isLongPress = true;

                        if (moveGesture == Util.GESTURE_LONG_PRESS) {
                            setClipContent();
                        }
                    }

                    // Horizontal-dominant moves over 50 px step by whole 80 px units, with integer
                    // division toward zero. -170 px gives -2 characters; 60 px gives 0, so
                    // getNextPos returns -1 and nothing happens.
                    if(Math.abs(currentY - pressedY) < Math.abs(currentX - pressedX) && Math.abs(currentX - pressedX) > 50)
                    {
                        if(onNextLine)
                            return true;
                        onNextPos = true;
                        // A multi-character step speaks only the final character, because
                        // toNextPosAction runs once.
                        int pos = getNextPos((currentX - pressedX) / 80);
                        if(pos != -1 && pos != currentPos) {
                            currentPos = pos;
                            toNextPosAction();
                            // Resetting the origin after each step means a long drag keeps
                            // stepping every further 80 px.
                            pressedX = currentX;
                        }
                    } else if(Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX) && Math.abs(currentY - pressedY) > 50)
                    {
                        // Vertical-dominant moves step by lines on the same 80 px scale, blocked
                        // for this touch once a horizontal step has happened.
                        if(onNextPos)
                            return true;
                        onNextLine = true;
                        int line = getNextLine((currentY - pressedY) / 80);
                        if(line != -1 && line != currentLine) {
                            currentPos = getNextLinePosition(line);
                            currentLine = line;
                            toNextLineAction();
                            // The origin resets only after a real line change, so an ignored short
                            // move keeps building from the old point.
                            pressedY = currentY;
                        }
                    }

                    // Same red selection redraw as the key handler.
                    if (clipStart != -1) {
                        if(clipStart == currentPos && (maxPos - minPos > 0)) {
                            changeColor(SELECTION_COLOR, minPos, maxPos + 1);
                        } else
                        {
                            changeColor(SELECTION_COLOR, Math.min(clipStart, currentPos), Math.max(clipStart, currentPos) + 1);
                        }
                    }
                    break;
                // On lift the full gesture is classified: backward and forward flings, taps, and
                // two-finger taps.
                case MotionEvent.ACTION_UP:
                    // The finger is lifted, so no long press is pending any more.
                    mSinglePressCheckHandler.cancelLongClickCheck();

                    addForGesture(event, true);

                    int gesture = Util.getGesture(points, point2s);

                    if(gesture == Util.GESTURE_BACK){
                        onFlingLeft();
                    } else if(gesture == Util.GESTURE_GO){
                        onFlingRight();
                    } else if(gesture == Util.GESTURE_TAP){
                        // A first tap, not following a long press, starts a 500 ms timer. If no
                        // second tap comes, the handler explains the character under the cursor.
                        if (mClickCount == 0 && !isLongPress) {
                            mSinglePressCheckHandler.startSingleClickCheck();
                            mClickCount++;
                        } else if (mClickCount >= 1) {
                            // A second tap within the window cancels the explanation. It speaks
                            // the token, a notice that nothing is selected, or the
                            // anchor-to-cursor range with tags put back.
                            mSinglePressCheckHandler.cancelSingleClickCheck();
                            mClickCount = 0;

                            // Without an anchor, the token is what gets spoken; maxPos - minPos >
                            // 0 tells whether one exists.
                            if (clipStart == -1) {
                                if (maxPos - minPos > 0) {
                                    SessionManager.getInstance()
                                            .speakNow(
                                                    getSelectedText());
                                } else {
                                    SessionManager.getInstance().speakNow("您没有选择任何内容");
                                }
                            } else {
                                // Inclusive range between anchor and cursor in either order.
                                String str = getSubString(contentDetail,
                                        Math.min(clipStart, currentPos), Math.max(clipStart, currentPos) + 1);
                                if (!pinyinAnnotationMap.isEmpty()) {
                                    String annotated = str;
                                    for (int i = 0; i < str.length(); i++) {
                                        if (pinyinAnnotationMap.containsKey(str.charAt(i)) && str.indexOf(str.charAt(i)) == i) {
                                            annotated = annotated.replaceAll(str.charAt(i) + "", pinyinAnnotationMap.get(str.charAt(i)));
                                        }
                                    }
                                    str = annotated;
                                }
                                SessionManager.getInstance().speakNow("您已选中:" + str);
                            }
                        }
                    } else if (gesture == Util.GESTURE_TWO_FINGER_TAP) {
                        // showPopupMenu() with no argument builds the menu from the text view's
                        // link spans rather than the detected token.
                        if (mSinglePressCheckHandler
                                .hasMessages(gesture)) {
                            showPopupMenu();
                        } else {
                            // The gesture code itself is used as the message "what". handleMessage
                            // ignores it, because only 1 and 2 are handled there. It only marks
                            // that one two-finger tap came within the last 1000 ms, so a second one
                            // inside that window opens the link menu.
                            mSinglePressCheckHandler.sendEmptyMessageDelayed(
                                    gesture, 1000);
                        }
                    }

                    // Every lift re-arms the per-touch locks, the edge announcements and the
                    // long-press guard for the next touch.
                    onNextPos = false;
                    onNextLine = false;
                    reportLineStartEnd = true;
                    reportLastStartLine = true;
                    isLongPress = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Created as a field, so it runs on the thread that builds the activity. It delivers the tap
     * and long-press timeouts that onTouchListener starts and onPause cancels.
     */
    class SinglePressCheckHandler extends Handler {
        private static final int SINGLE_PRESS_TIMEOUT_MSG = 1;

        private static final int LONG_PRESS_TIMEOUT_MSG = 2;

        /**
         * A second tap must come within 500 ms. A press held still for 1000 ms counts as a long
         * press.
         */
        private static final long SINGLE_PRESS_TIMEOUT = 500;

        private static final long LONG_PRESS_TIMEOUT = 1000;

        /**
         * Message codes other than these two, such as the two-finger marker, are only kept in the
         * queue so hasMessages can see them.
         */
        @Override
        public void handleMessage(Message message) {
            if (message.what == SINGLE_PRESS_TIMEOUT_MSG) {
                mClickCount = 0;
                explainCharacter(contentDetail.charAt(currentPos));
            } else if (message.what == LONG_PRESS_TIMEOUT_MSG) {
                // Skipped if the move handler already triggered the long press in this touch.
                if (isLongPress) {
                    return;
                }
                isLongPress = true;
                setClipContent();
            }
        }

        /**
         * Each start adds a new delayed message; the cancel methods remove every pending message
         * of that code.
         */
        public void startSingleClickCheck() {
            sendMessageDelayed(obtainMessage(SINGLE_PRESS_TIMEOUT_MSG),
                    SINGLE_PRESS_TIMEOUT);
        }

        public void cancelSingleClickCheck() {
            removeMessages(SINGLE_PRESS_TIMEOUT_MSG);
        }

        public void startLongClickCheck() {
            sendMessageDelayed(obtainMessage(LONG_PRESS_TIMEOUT_MSG),
                    LONG_PRESS_TIMEOUT);
        }

        public void cancelLongClickCheck() {
            removeMessages(LONG_PRESS_TIMEOUT_MSG);
        }
    }

    /**
     * One handler per activity instance, shared by the touch listener and onPause.
     */
    private SinglePressCheckHandler mSinglePressCheckHandler = new SinglePressCheckHandler();

    /**
     * Assigned and registered in onCreate, unregistered in onDestroy.
     */
    private PhoneCallReceiver mCustomBroadcastReceiver = null;

    /**
     * Static menu lists filled once per class load. The ArrayList sizes are only initial
     * capacities, and the add order is the display order.
     */
    public static final List<CmdListItem> normalMenuItems = new ArrayList<CmdListItem>(4);
    public static final List<CmdListItem> phoneMenuItems = new ArrayList<CmdListItem>(6);
    public static final List<CmdListItem> emailMenuItems = new ArrayList<CmdListItem>(5);
    public static final List<CmdListItem> urlMenuItems = new ArrayList<CmdListItem>(5);

    static {
        // Copy menu shown once an anchor exists. The plain copy items act on the anchor-to-cursor
        // range, and copy-all takes the whole text without tags.
        normalMenuItems.add(new CmdListItem(REPLACE_COPY, "替换复制所选内容"));
        normalMenuItems.add(new CmdListItem(APPEND_COPY, "追加复制所选内容"));
        normalMenuItems.add(new CmdListItem(CANCEL_SELECTION, "取消选择"));
        normalMenuItems.add(new CmdListItem(REPLACE_COPY_ALL, "全部复制"));
        normalMenuItems.add(new CmdListItem(CANCEL, "取消"));

        // Token menus: the SPECIAL copy items act on the detected token through getSelectedText,
        // and SELECTION_START turns the cursor into a plain range anchor.
        phoneMenuItems.add(new CmdListItem(PHONE_CALL, "拨打电话"));
        phoneMenuItems.add(new CmdListItem(SEND_SMS, "发送短信"));
        phoneMenuItems.add(new CmdListItem(SPECIAL_REPLACE_COPY, "替换复制电话号码"));
        phoneMenuItems.add(new CmdListItem(SPECIAL_APPEND_COPY, "追加复制电话号码"));
        phoneMenuItems.add(new CmdListItem(SELECTION_START, "设为起始点"));
        phoneMenuItems.add(new CmdListItem(SPECIAL_CANCEL, "取消"));

        emailMenuItems.add(new CmdListItem(EMAIL_SEND, "发送邮件"));
        emailMenuItems.add(new CmdListItem(SPECIAL_REPLACE_COPY, "替换复制邮件地址"));
        emailMenuItems.add(new CmdListItem(SPECIAL_APPEND_COPY, "追加复制邮件地址"));
        emailMenuItems.add(new CmdListItem(SELECTION_START, "设为起始点"));
        emailMenuItems.add(new CmdListItem(SPECIAL_CANCEL, "取消"));

        urlMenuItems.add(new CmdListItem(URL_OPEN, "浏览网页"));
        urlMenuItems.add(new CmdListItem(SPECIAL_REPLACE_COPY, "替换复制网页地址"));
        urlMenuItems.add(new CmdListItem(SPECIAL_APPEND_COPY, "追加复制网页地址"));
        urlMenuItems.add(new CmdListItem(SELECTION_START, "设为起始点"));
        urlMenuItems.add(new CmdListItem(SPECIAL_CANCEL, "取消"));
    }

    /**
     * Builds a menu with one item per link span found by Linkify. Mail links are left out, so only
     * web and phone links appear.
     */
    private void showPopupMenu() {
        URLSpan[] urls = textView.getUrls();
        List<CmdListItem> menuItems = new ArrayList<CmdListItem>();
        if (urls != null) {
            for (URLSpan url : urls) {
                String mUrl = url.getURL();
                // The URL string keeps its scheme in cmdStr, and the switch in showPopupMenu(List)
                // tests that scheme to choose dialing or browsing.
                if (!mUrl.startsWith("mailto:")) {
                    menuItems.add(new CmdListItem(URL_OPTS, mUrl) {
                        @Override
                        protected String getItem() {
                            // The first "tel:" or "mailto:" prefix is dropped for display and
                            // speech, so "tel:13912345678" is read as the bare number.
                            return cmdStr.replaceFirst("((tel)|(mailto)):", "");
                        }

                        @Override
                        protected String getSpeakString() {
                            return getItem();
                        }
                    });
                }
            }
        }

        // An empty result is announced instead of opening an empty dialog.
        if (menuItems.isEmpty()) {
            SessionManager.getInstance().speakNow("没有找到链接或电话号码");
        } else {
            showPopupMenu(menuItems);
        }
    }

    /**
     * Shows the list in a full-screen dialog and runs the chosen command. The dialog is dismissed
     * after every click, including unknown ids.
     */
    private void showPopupMenu(final List<CmdListItem> mItemList) {
        SessionManager.getInstance().speakNow("快捷操作列表");
        final Dialog dlg = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        dlg.setContentView(R.layout.list);
        CommonGestureListView listView = (CommonGestureListView) dlg
                .findViewById(R.id.list);

        // Only the two known list themes restyle the list; any other value keeps the layout's own
        // look.
        int listThemeNo = ListTouchFormActivity.getListTheme(this);
        if (listThemeNo == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            listView.setBackgroundResource(R.color.common_list_bg);
            listView.setDivider(getResources().getDrawable(R.color.common_list_divider));
            listView.setDividerHeight(1);
        } else if (listThemeNo == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            listView.setBackgroundResource(R.color.common_list_bg_2);
            listView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
            listView.setDividerHeight(1);
        }

        // The list handles its own gestures here, not those of a TouchFormActivity.
        listView.setExtendsTouchFormActivity(false);
        listView.setItemsData(mItemList);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list adapter holds the same list, so position indexes both.
                CmdListItem it = mItemList.get(position);
                switch (it.cmdStrId) {
                    case REPLACE_COPY:
                        ReplaceCopy(mContext);
                        break;
                    case APPEND_COPY:
                        AppendCopy(mContext);
                        break;
                    case CANCEL_SELECTION:
                        CancelSelection(mContext);
                        break;
                    case SPECIAL_REPLACE_COPY:
                        SpecialReplaceCopy(mContext);
                        break;
                    case SPECIAL_APPEND_COPY:
                        SpecialAppendCopy(mContext);
                        break;
                    case CANCEL:
                        Cancel(mContext);
                        break;
                    case SPECIAL_CANCEL:
                        SpecialCancel(mContext);
                        break;
                    case SELECTION_START:
                        SetStartPoint(mContext);
                        break;
                    case PHONE_CALL:
                        PhoneCall(mContext);
                        break;
                    case SEND_SMS:
                        SendSms(mContext);
                        break;
                    case EMAIL_SEND:
                        EmailSend(mContext);
                        break;
                    case URL_OPEN:
                        URLOpen(mContext);
                        break;
                    case URL_OPTS:
                        String mURL = it.cmdStr;
                        // For a phone link, a particular installed phone app gets the stripped
                        // number through Util.makePhoneCall; otherwise the system dialer receives
                        // the full tel: URI.
                        if (mURL.startsWith("tel:")) {
                            String phoneNumber = it.getItem();
                            if (Util.isAppInstalled(mContext, "com.elvator.phonepackage")) {
                                Util.makePhoneCall(mContext, phoneNumber);
                            }  else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(mURL));
                                startActivity(intent);
                            }
                        } else {
                            // Other links open in a particular installed browser package when
                            // present; otherwise a chooser is shown.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
                            if (Util.isAppInstalled(mContext, "com.elvator.browser")) {
                                intent.setPackage("com.elvator.browser");
                                startActivity(intent);
                            } else {
                                startActivity(Intent.createChooser(intent, "请选择浏览应用"));
                            }
                        }
                        break;
                    // Copies the tag-free text, not originalContentDetail.
                    case REPLACE_COPY_ALL:
                        Util2.setClipboardContent(contentDetail, ContentDetailView.this);
                        SessionManager.getInstance().speakNow("已复制");
                        break;
                    default:
                        break;
                }
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    public void ReplaceCopy(final Context context){
        // Copies the inclusive range from clipStart to the cursor. This is reached only from
        // normalMenuItems, which setClipContent shows only once clipStart is set.
        clipEnd = currentPos;
        // The result is an inclusive range: anchor 8 and cursor 3 copy characters 3 through 8, six
        // characters, and the spoken count says 6.
        String str = getMarkedText();

        Util2.setClipboardContent(str, context);

        SessionManager.getInstance().speakNow("已复制:" + Util.getSimpleSentenceSpeakString(str) + " 共" + str.length() + "个字符");

        // Clearing both ends and restoring the green cursor mark ends the selection, so the next
        // long press starts a new anchor.
        clipStart = -1;
        clipEnd = -1;
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
    }

    /**
     * Same range as ReplaceCopy, but appended to the clipboard rather than replacing it.
     */
    public void AppendCopy(final Context context){
        clipEnd = currentPos;
        String str = getMarkedText();

        Util2.appendClipboardContent(str, context);

        SessionManager.getInstance().speakNow("已追加复制:" + Util.getSimpleSentenceSpeakString(str) + " 共" + str.length() + "个字符");

        clipStart = -1;
        clipEnd = -1;
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
    }

    /**
     * Copies the detected token, not an anchor range. It also clears the anchor that
     * setClipContent set before showing the token menu.
     */
    public void SpecialReplaceCopy(final Context context){
        String str = getSelectedText();

        Util2.setClipboardContent(str, context);

        SessionManager.getInstance().speakNow("已复制:" + Util.getSimpleSentenceSpeakString(str) + " 共" + str.length() + "个字符");

        clipStart = -1;
        clipEnd = -1;
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
    }

    /**
     * Token counterpart of AppendCopy: appends the token and clears the anchor.
     */
    public void SpecialAppendCopy(final Context context){
        String str = getSelectedText();

        Util2.appendClipboardContent(str, context);

        SessionManager.getInstance().speakNow("已追加复制:" + Util.getSimpleSentenceSpeakString(str) + " 共" + str.length() + "个字符");

        clipStart = -1;
        clipEnd = -1;
        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
    }

    /**
     * Drops the anchor and the red mark, returning to plain cursor highlighting.
     */
    public void CancelSelection(final Context context){
        clipStart = -1;
        clipEnd = -1;

        changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);

        SessionManager.getInstance().speakNow("已取消选择");
    }

    /**
     * Only speaks: the anchor and the red selection stay, so the user can keep moving and choose a
     * copy later.
     */
    public void Cancel(final Context context){
        SessionManager.getInstance().speakNow("已取消");
    }

    /**
     * Clears the anchor set when the token menu opened. The mark on screen is left as it is.
     */
    public void SpecialCancel(final Context context){
        SessionManager.getInstance().speakNow("已取消");
        clipStart = -1;
    }

    /**
     * Starts a plain range at the cursor instead of using the token, marking the anchor red for
     * the next long press.
     */
    public void SetStartPoint(final Context context){
        clipStart = currentPos;

        changeColor(SELECTION_COLOR, currentPos, currentPos + 1);
    }

    /**
     * Passes the token text, spaces or brackets included, to Util as the number to call.
     */
    public void PhoneCall(final Context context) {
        String str = getSelectedText();
        Util.makePhoneCall(context, str);
    }

    /**
     * Same token text, given to Util as the SMS recipient.
     */
    public void SendSms(final Context context) {
        String str = getSelectedText();
        Util.sendSms(context, str);
    }

    /**
     * Opens a mail composer chooser with the detected address as the only recipient.
     */
    public void EmailSend(final Context context) {
        String str = getSelectedText();

        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // This MIME type offers only apps that handle email.
        email.setType("message/rfc822");
        //设置目标地址
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { str });
        startActivity(Intent.createChooser(email, "请选择邮件应用"));
    }

    /**
     * The token is parsed as the URI and offered through an app chooser.
     */
    public void URLOpen(final Context context) {
        String str = getSelectedText();

        startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse(str)), "请选择浏览应用"));
    }

}

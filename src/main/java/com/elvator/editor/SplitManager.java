/*
 * Holds the editor's four splitting schemes and its current choice, and uses the current scheme to
 * cut a TextView's text into segments. The constructor builds each scheme from DEFAULT_MODES,
 * replacing the separator and enabled flag with values stored under keys suffixed by the scheme's
 * index. It then restores the current index. segmentAt underlies finding, reading and stepping
 * between segments, while requestSplitItems lists all segments for a given pattern. Display and
 * teleprompter settings are read from and written to SessionManager on every call rather than
 * cached.
 */
package com.elvator.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.elvator.common.CmdListItem;
import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment.RefreshRequestHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 超级编辑器的拆分方案与设置（隐藏空行、提词器间隔、字体大小），保存在 SessionManager 中。
 * 文本按当前方案的拆分符号分段：每段到一个拆分符号为止（含该符号）。
 */
public class SplitManager {
    /**
     * 提词器的独立语音设置，经 SessionManager 读写。
     */
    public static InVoicePreference inVoicePreference = new InVoicePreference((SharedPreferences) null);

    /**
     * The stored key is this prefix plus the scheme's index in DEFAULT_MODES, so reordering that
     * array would attach saved values to a different scheme.
     */
    private static final String KEY_MODE_SEPERATOR = "dm_editor_split_seperator_";
    private static final String KEY_MODE_VALID = "dm_editor_split_valid_";
    private static final String KEY_CUR_MODE = "dm_editor_split_mode";
    private static final String KEY_SKIP_EMPTY_LINE = "dm_editor_skip_empty_line";
    private static final String KEY_TELEPROMPTER_DELAY = "dm_editor_teleprompter_delay";
    private static final String KEY_TEXT_SIZE = "dm_editor_text_size";

    /**
     * 名称、缺省拆分符号、缺省是否启用；下标1为按行拆分。
     */
    private static final String[][] DEFAULT_MODES = {
            {"默认", "，,、。.！!？?；;：:\n", "1"},
            {"按行", "\n", "1"},
            {"按句", "。.！!？?；;\n", "1"},
            {"自定义", "，。\n", "0"},
    };

    private final List<SplitMode> modes = new ArrayList<>();
    private int curMode;

    /**
     * forSettings 为 false 时（编辑器、提词器），当前方案若已在设置中停用，改用第一个启用的方案。
     */
    public SplitManager(boolean forSettings) {
        SessionManager sm = SessionManager.getInstance();
        for (int i = 0; i < DEFAULT_MODES.length; i++) {
            String[] mode = DEFAULT_MODES[i];
            modes.add(new SplitMode(mode[0], sm.GString(KEY_MODE_SEPERATOR + i, mode[1]), sm.GBool(KEY_MODE_VALID + i, "1".equals(mode[2]))));
        }
        // A stored index outside 0..3 is clamped; for example, 9 becomes 3 and -2 becomes 0.
        curMode = Math.max(0, Math.min(modes.size() - 1, sm.GInt(KEY_CUR_MODE, 0)));
        // If no scheme is enabled, the stored index is kept as it is.
        if (!forSettings && !modes.get(curMode).isValid()) {
            for (int i = 0; i < modes.size(); i++) {
                if (modes.get(i).isValid()) {
                    curMode = i;
                    break;
                }
            }
        }
    }

    public List<SplitMode> getSpiltModes() {
        return modes;
    }

    /**
     * Only separators and enabled flags are written; the current index is stored separately by
     * setCurSplitMode.
     */
    public void saveSpiltModes() {
        SessionManager sm = SessionManager.getInstance();
        for (int i = 0; i < modes.size(); i++) {
            sm.PString(KEY_MODE_SEPERATOR + i, modes.get(i).getSeperator());
            sm.PBool(KEY_MODE_VALID + i, modes.get(i).isValid());
        }
    }

    public SplitMode getCurSplitMode() {
        return modes.get(curMode);
    }

    public void setCurSplitMode(int index) {
        curMode = index;
        SessionManager.getInstance().PInt(KEY_CUR_MODE, index);
    }

    /**
     * 按 dir 的方向切换到下一个启用的方案，并朗读方案名。
     */
    public void switchSplitMode(int dir) {
        int index = curMode;
        for (int i = 0; i < modes.size(); i++) {
            // Adding modes.size() keeps the index non-negative when stepping back; for example,
            // from 0 with dir -1 gives (0 - 1 + 4) % 4 = 3. After at most modes.size() steps the
            // loop is back at curMode, which it keeps when no other scheme is enabled.
            index = (index + (dir > 0 ? 1 : -1) + modes.size()) % modes.size();
            if (modes.get(index).isValid()) {
                break;
            }
        }
        setCurSplitMode(index);
        Fusion.syncForceTTS(getCurSplitMode().getSpeakString());
    }

    /**
     * pos 所在段的 [开头, 结尾)；pos 不在文本内时为 {-1, -1}。
     */
    public int[] getCurrentSentenceLoc(TextView textView, int pos) {
        CharSequence text = textView.getText();
        // Unlike navigateWithSplitMode, a position at the end of the text is not clamped here.
        if (pos < 0 || pos >= text.length()) {
            return new int[]{-1, -1};
        }
        return segmentAt(text, pos);
    }

    public CharSequence getCurrentSentence(TextView textView, int pos) {
        int[] loc = getCurrentSentenceLoc(textView, pos);
        return loc[0] == -1 ? "" : textView.getText().subSequence(loc[0], loc[1]);
    }

    /**
     * pos 所在段的下一段（dir > 0）或上一段（dir < 0）；没有时为 {-1, -1}。
     */
    public int[] navigateWithSplitMode(TextView textView, int pos, int dir) {
        CharSequence text = textView.getText();
        if (text.length() == 0) {
            return new int[]{-1, -1};
        }
        // The position is clamped into the text, so a cursor at the very end counts as being in
        // the last segment.
        int[] cur = segmentAt(text, Math.max(0, Math.min(pos, text.length() - 1)));
        if (dir > 0) {
            // cur[1] is the first character of the following segment.
            return cur[1] >= text.length() ? new int[]{-1, -1} : segmentAt(text, cur[1]);
        }
        // cur[0] - 1 is the last character of the preceding segment.
        return cur[0] == 0 ? new int[]{-1, -1} : segmentAt(text, cur[0] - 1);
    }

    private int[] segmentAt(CharSequence text, int pos) {
        // The pattern is rebuilt and the text scanned from the start on each call. For "ab，cd。"
        // with the default scheme and pos 3, the first match ends at 3, which is not past pos, so
        // start becomes 3. The next match ends at 6, giving {3, 6}.
        Matcher m = Pattern.compile(getCurSplitMode().getReg()).matcher(text);
        int start = 0;
        while (m.find()) {
            if (m.end() > pos) {
                return new int[]{start, m.end()};
            }
            start = m.end();
        }
        // Text after the last separator forms a final segment that ends at the text's end.
        return new int[]{start, text.length()};
    }

    /**
     * pos 所在的网址、邮箱、身份证号、银行卡号或电话号码的 [开头, 结尾)；没有时为 {-1, -1}。
     */
    public int[] getUrlLoc(TextView textView, int pos) {
        Matcher m = Pattern.compile(SplitUtils.allUriReg).matcher(textView.getText());
        // Matches come in order, so the scan stops at the first one that starts after pos.
        while (m.find() && m.start() <= pos) {
            if (pos < m.end()) {
                return new int[]{m.start(), m.end()};
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * 第一个非空行，最长70个字。
     */
    public String getDefaultTitle(TextView textView) {
        String text = textView.getText().toString().trim();
        int index = text.indexOf('\n');
        if (index != -1) {
            // Only the first line is kept; because the whole text was trimmed first, leading blank
            // lines are skipped.
            text = text.substring(0, index).trim();
        }
        return text.length() > 70 ? text.substring(0, 70) : text;
    }

    /**
     * 隐藏空行开启时，只含空白的段落被跳过。
     */
    public boolean shouldBeSkip(String line) {
        return isSkipEmptyLine() && line.trim().isEmpty();
    }

    /**
     * 按 reg 拆分 str，交给 handler 一个 CmdListItem 列表：cmdStr 为段落文字，cmdStrId 为它的起始位置。
     */
    public void requestSplitItems(Context context, CharSequence str, String reg, RefreshRequestHandler handler) {
        List<CmdListItem> items = new ArrayList<>();
        Matcher m = Pattern.compile(reg).matcher(str);
        int start = 0;
        // Each separator stays at the end of its segment. For "a\n\nb" split on "\n" the segments
        // are "a\n" at 0, "\n" at 2 and "b" at 3. The lone "\n" is dropped when hiding empty lines
        // is on, and empty text gives an empty list.
        while (start < str.length()) {
            int end = m.find() ? m.end() : str.length();
            String segment = str.subSequence(start, end).toString();
            if (!shouldBeSkip(segment)) {
                items.add(new CmdListItem(start, segment));
            }
            start = end;
        }
        // The handler is called on the calling thread, before this method returns.
        handler.onRefreshRequest(items);
    }

    public boolean isSkipEmptyLine() {
        return SessionManager.getInstance().GBool(KEY_SKIP_EMPTY_LINE, true);
    }

    public void toggleSkipEmptyLine() {
        SessionManager.getInstance().PBool(KEY_SKIP_EMPTY_LINE, !isSkipEmptyLine());
    }

    /**
     * 提词器自动跟读时两段之间的间隔等级（0到30），每级300毫秒。
     */
    public int getTeleprompterDelayLevel() {
        // Default level 5, which getTeleprompterDelay turns into 1500 milliseconds.
        return SessionManager.getInstance().GInt(KEY_TELEPROMPTER_DELAY, 5);
    }

    public void setTeleprompterDelayLevel(int level) {
        SessionManager.getInstance().PInt(KEY_TELEPROMPTER_DELAY, level);
    }

    public int getTeleprompterDelay() {
        return getTeleprompterDelayLevel() * 300;
    }

    public String getTeleprompterDelayDes(int level) {
        if (level == 0) {
            return "不间隔";
        }
        // For example, level 5 gives "间隔1.5秒" and level 10 gives "间隔3秒", because the "0.#" pattern
        // drops a zero fraction.
        return "间隔" + new DecimalFormat("0.#").format(level * 0.3) + "秒";
    }

    public int getTextSize() {
        // Defaults to 14 when no size has been stored.
        return SessionManager.getInstance().GInt(KEY_TEXT_SIZE, 14);
    }

    public void setTextSize(int textSize) {
        SessionManager.getInstance().PInt(KEY_TEXT_SIZE, textSize);
    }
}

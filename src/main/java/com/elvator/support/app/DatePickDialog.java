/*
 * Full-screen date picker whose year, month and day are changed by vertical swipes and spoken
 * aloud as they change. The screen width is split into thirds: a swipe in the left third moves the
 * year, in the middle the month, and in the right the day. Years are clamped to 1900–2050, months
 * wrap within the year, and days wrap within the current month's length. Each change is written
 * back to one Calendar in a fixed order that avoids rolling into the next month. refreshDate
 * updates the three switchers, getDate returns the result, and a tap speaks the full date.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.Util2;
import com.elvator.support.R;
import com.elvator.support.text.Formatter;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期选择框
 */
public class DatePickDialog extends FullScreenDialog {
    private TextSwitcher mYearSwitcher;
    private TextSwitcher mMonthSwitcher;
    private TextSwitcher mDaySwitcher;

    /**
     * Holds the selected date; getDate reads it.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final String promptText;
    /**
     * Applied in onCreate through Calendar.setTime, which throws on null.
     */
    private final Date defaultValue;
    /**
     * Screen width in pixels, read in onCreate and used to split swipes into thirds.
     */
    private int Width = 0;

    public DatePickDialog(Context context, String promptText, Date defaultValue) {
        super(context);
        this.promptText = promptText;
        this.defaultValue = defaultValue;
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public void refreshDate(boolean speak) {
        mYearSwitcher.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so 1 is added for display.
        mMonthSwitcher.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        mDaySwitcher.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        if (speak) {
            SessionManager.getInstance().speakNow(Formatter.formatDate(calendar.getTimeInMillis()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_date);

        mYearSwitcher = (TextSwitcher) findViewById(R.id.year);
        // The dialog itself supplies the views for each switcher.
        mYearSwitcher.setFactory(this);

        mMonthSwitcher = (TextSwitcher) findViewById(R.id.month);
        mMonthSwitcher.setFactory(this);

        mDaySwitcher = (TextSwitcher) findViewById(R.id.day);
        mDaySwitcher.setFactory(this);

        // The default date is applied and spoken each time the dialog is created.
        calendar.setTime(defaultValue);
        refreshDate(true);
        compatIceCream(R.id.RelativeLayout);

        Width = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onScrollUp(int x) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // With a width of 1080, x up to 360 changes the year, 361–720 the month, and above 720 the
        // day.
        if (x <= Width / 3) {
            // Stays at 2050 once it is reached.
            year = year >= 2050 ? 2050 : year + 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(year + "年");
        } else if (x > Width / 3 && x <= Width * 2 / 3) {
            // December wraps to January without changing the year.
            month = month == 11 ? 0 : month + 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(month + 1 + "月");
        } else if (x > Width * 2 / 3) {
            // After the month's last day the day goes back to 1, within the same month.
            day = day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : day + 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(day + "日");
        }

        // 先把日设为1，避免改年、月时因当月天数不足而跳到下个月
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Jan 31 swiped up in the middle becomes February: the day is set to 1 first, so the month
        // becomes Feb 1 and not early March.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        // 如果改过之后，日期大于当月天数，自动调整到当月最后一天
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            // Continuing that example in a non-leap year, day 31 exceeds 28 and becomes Feb 28.
            day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Not spoken again, as the changed field was announced above.
        refreshDate(false);
    }

    @Override
    public void onScrollDown(int x) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (x <= Width / 3) {
            // Stays at 1900 once it is reached.
            year = year <= 1900 ? 1900 : year - 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(year + "年");
        } else if (x > Width / 3 && x <= Width * 2 / 3) {
            // January wraps to December without changing the year.
            month = month == 0 ? 11 : month - 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(month + 1 + "月");
        } else if (x > Width * 2 / 3) {
            // From day 1 it goes to the current month's last day, e.g. March 1 becomes March 31.
            day = day == 1 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day - 1;
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            SessionManager.getInstance().speakNow(day + "日");
        }

        // 先把日设为1，避免改年、月时因当月天数不足而跳到下个月
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        // 如果改过之后，日期大于当月天数，自动调整到当月最后一天
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        refreshDate(false);
    }

    /**
     * 提示语
     */
    public String optPromptText() {
        // Adds the swipe instructions to the caller's prompt.
        return promptText + "上下滑动,左侧选择年份,中间选择月份,右侧选择日期";
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Speaks the full selected date on any single tap.
        SessionManager.getInstance().speakNow(Formatter.formatDate(calendar.getTimeInMillis()));
        return false;
    }

    /**
     * 左边按钮
     */
    public String optCancelText() {
        // Fixed swipe label, with no user-mode variant.
        return "左滑取消";
    }

    /**
     * 右边按钮
     */
    public String optOkText() {
        return "右滑确认";
    }

}

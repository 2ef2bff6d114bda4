package com.elvator.dmaudioeditor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric, which does the host's part: it builds AEApplication and MainActivity as Android
 * does, with the screen reader's speak service (the stand-in) bound, prints the home list, then moves to its first
 * row with the down arrow; the stand-in prints what it is asked to speak.
 * Run with: mvn -q test -Dtest=StartApp (the name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Screens.besideScreenReader();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + home.getCurrentFragment().getPromptText());
        List<ListItem> rows = home.getListItems();
        for (int i = 0; i < rows.size(); i++) {
            System.out.println((i + 1) + ". " + rows.get(i).getCommonSpeakString(home));
        }
        System.out.println("== down arrow:");
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

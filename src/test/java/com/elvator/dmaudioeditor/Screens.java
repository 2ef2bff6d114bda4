package com.elvator.dmaudioeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.phoneapp.SpeakServiceForApp;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Drives the spoken list screens in tests: what was spoken, list rows, input and confirm dialogs. */
public final class Screens {
    /** Texts the stand-in speak service was asked to speak. */
    public static final List<String> SPOKEN = new CopyOnWriteArrayList<>();
    private static PrintStream out;

    /** Lets activities bind the screen reader's stand-in speak service, and records what it prints. */
    public static void listen() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                SessionManager.getIntentOfSpeakService(),
                new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"),
                new SpeakServiceForApp().onBind(null));
        SPOKEN.clear();
        if (out == null) {
            out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
                @Override public void write(int b) {
                    if (b != '\n') { line.write(b); return; }
                    String l = new String(line.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                    line.reset();
                    out.println(l);
                    if (l.startsWith("[speak ")) SPOKEN.add(l.substring(l.indexOf("] ") + 2));
                    else if (!SPOKEN.isEmpty() && !l.startsWith("[")) // a text spoken over several lines
                        SPOKEN.set(SPOKEN.size() - 1, SPOKEN.get(SPOKEN.size() - 1) + "\n" + l);
                }
            }, true, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Installs the screen reader's package too, so the app runs as it does beside it (not in normal-user mode). */
    public static void besideScreenReader() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.elvator.phoneapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        listen();
    }

    public static boolean spoke(String text) {
        return SPOKEN.stream().anyMatch(s -> s.contains(text));
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; spoken: " + SPOKEN);
            Thread.sleep(20);
        }
    }

    /** Index of the row with this command/menu id, or of the first data row whose text contains id's text; -1 if none. */
    public static int row(CommonListActivity a, int id) {
        List<ListItem> items = a.getListItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            ListItem it = items.get(i);
            if (it instanceof CmdListItem && ((CmdListItem) it).cmdStrId == id) return i;
            if (it instanceof MenuItem && ((MenuItem) it).menuId == id) return i;
        }
        return -1;
    }

    /** Clicks a row as the list view does. */
    public static void click(CommonListActivity a, int index) {
        a.getCurrentFragment().onItemClick(null, null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open input dialog and confirms it (right fling). */
    public static void input(String text) {
        FullScreenDialog d = (FullScreenDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.name)).setText(text);
        d.onFlingRight();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the open confirm dialog (right fling). */
    public static void confirm() {
        ((FullScreenDialog) ShadowDialog.getLatestDialog()).onFlingRight();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

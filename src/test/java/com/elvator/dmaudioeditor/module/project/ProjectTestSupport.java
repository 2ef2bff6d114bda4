/*
 * Shared helpers for project tests run under Robolectric: they make audio files with the sox
 * command and read properties of results back with ffprobe. They start each screen from the intent
 * the previous screen sent, and drive list screens by row, selection, key and touch. openEditor
 * records every editor controller in a static list, so tearDown can finish the ones still alive
 * and empty the list. setUp grants external storage read and write permissions and calls
 * Screens.listen before a test drives screens. Every external command goes through run, which
 * fails the test on a nonzero exit code.
 */
package com.elvator.dmaudioeditor.module.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.support.ui.CommonListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** Audio made with sox, ffprobe on results, and the editor opened as its callers open it. */
final class ProjectTestSupport {
    private ProjectTestSupport() {
    }

    /**
     * Static, so it outlives a single test in the JVM; only tearDown empties it.
     */
    private static final List<ActivityController<AudioEditorActivity>> EDITORS = new java.util.ArrayList<>();

    /** Leaves every editor still open, as the user would (it saves and releases the project). */
    static void tearDown() {
        for (ActivityController<AudioEditorActivity> c : EDITORS) {
            // A test may already have closed an editor itself, so only controllers whose activity
            // is not yet destroyed are taken through pause, stop and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Clearing keeps one test's controllers from being driven again by the next test's
        // tearDown.
        EDITORS.clear();
    }

    static void setUp() {
        Screens.listen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A sine tone made by sox in the Music folder. */
    static File tone(String name, double seconds, int rate, int channels) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The result of mkdirs is ignored because it is also false when the folder already exists.
        dir.mkdirs();
        File f = new File(dir, name);
        // With -n sox reads no input; synth generates a 440 Hz sine for the given seconds at the
        // given rate and channel count, at half volume, and the output format follows the file
        // name's extension.
        run("sox", "-n", "-r", String.valueOf(rate), "-c", String.valueOf(channels), f.getPath(), "synth", String.valueOf(seconds), "sine", "440", "vol", "0.5");
        return f;
    }

    /** ffprobe's value of one stream/format entry, e.g. "stream=sample_rate" or "format=duration". */
    static String probe(File f, String entry) throws Exception {
        // Format entries describe the whole file, so no stream is selected; any other entry is
        // read from the first audio stream, e.g. "stream=sample_rate" on a 44100 Hz tone gives
        // "44100" (csv=p=0 prints bare values, trim drops the newline).
        String section = entry.startsWith("format") ? "" : "a:0";
        return run(section.isEmpty() ? new String[]{"ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", f.getPath()}
                : new String[]{"ffprobe", "-v", "error", "-select_streams", section, "-show_entries", entry, "-of", "csv=p=0", f.getPath()}).trim();
    }

    static String run(String... cmd) throws Exception {
        // Stderr is merged into stdout so one stream carries all output; it is read to the end
        // before waitFor, so the process cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The captured output is the assertion message, so a failing command shows its own error
        // text.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Opens the editor as WorksMainFragment and the home row do: AudioEditorActivity.startActivity. */
    static ActivityController<AudioEditorActivity> openEditor(String projectName) {
        // A freshly set-up home screen acts as the caller, so the intent tested is the one the app
        // builds itself.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioEditorActivity.startActivity(home, projectName);
        ActivityController<AudioEditorActivity> c = startNext(home, AudioEditorActivity.class);
        EDITORS.add(c);
        return c;
    }

    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        // Each call consumes one intent from the shadow's queue of started activities, so
        // consecutive calls see consecutive starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        // Idling the main looper runs work the new screen posted during setup before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static int find(CommonListActivity a, Predicate<ListItem> p) {
        List<ListItem> items = a.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (p.test(items.get(i))) return i;
        }
        // Unlike a -1 result, the failure names the fragment on screen, which tells which list was
        // searched.
        throw new AssertionError("no such row in " + a.getCurrentFragment().getClass().getSimpleName());
    }

    /** Whether a row's title or description shows the text. */
    static boolean shows(CommonListActivity a, String text) {
        // Title and description are joined with a space, so a null part reads as "null" and text
        // across the join can also match.
        return a.getListItems().stream().anyMatch(it -> (it.getCommonTitle() + " " + it.getCommonDescription()).contains(text));
    }

    /** Moves the list's selection to a row, as the finger resting on it does. */
    static void select(CommonListActivity a, int index) {
        a.mListView.setSelectedPosition(index);
    }

    /** Answers the SelectorWidgetActivity the host just started: raises the value by steps (down key) and confirms. */
    static void selector(Activity host, int steps) {
        // Consumes the next startActivityForResult intent; the selector is built from that same
        // intent so it gets the host's extras.
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no selector started", sent);
        ActivityController<com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity> c =
                Robolectric.buildActivity(com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity.class, sent.intent).setup();
        // Zero steps sends no key and confirms the starting value; a negative count sends DPAD_UP
        // instead, e.g. -2 sends two up keys.
        for (int i = 0; i < Math.abs(steps); i++) {
            int key = steps > 0 ? android.view.KeyEvent.KEYCODE_DPAD_DOWN : android.view.KeyEvent.KEYCODE_DPAD_UP;
            c.get().onKeyUp(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        }
        c.get().onKeyUp(android.view.KeyEvent.KEYCODE_DPAD_CENTER, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        // The selector's result code and intent, read from its shadow, are handed back to the host
        // as if the selector had finished, which reaches the host's onActivityResult.
        shadowOf(host).receiveResult(sent.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger stroke to the right across the view (a right fling). */
    static void flingRight(android.view.View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // All events share down time t at y 200; x goes from 20 to 270 in ten 25-pixel moves 10 ms
        // apart, so the stroke covers 250 pixels in 110 ms.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 200, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 20 + i * 25, 200, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, 270, 200, 0));
        // Idling 400 ms of looper time lets delayed callbacks the gesture posted run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    static int titled(CommonListActivity a, String text) {
        // String.valueOf turns a null title into "null" rather than throwing; no match fails
        // inside find.
        return find(a, it -> String.valueOf(it.getCommonTitle()).contains(text));
    }

    /** A tone stored as an exported work of the type, with its record in the export history. */
    static File work(String name, com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType type) throws Exception {
        File work = new File(com.elvator.dmaudioeditor.utils.FileUtils.getExportFileFolder(), name);
        // The tone is made in the Music folder and then moved; a false from renameTo means the
        // file never reached the export folder.
        if (!tone(name, 2, 44100, 1).renameTo(work)) throw new AssertionError("no " + work);
        // The export service reports through a callback, so an AtomicBoolean carries the flag from
        // whatever thread runs it.
        java.util.concurrent.atomic.AtomicBoolean stored = new java.util.concurrent.atomic.AtomicBoolean();
        com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService.insertExport(type, work, info -> stored.set(true));
        com.elvator.dmaudioeditor.Screens.until(stored::get, "the record stored");
        return work;
    }

    /** Home list → 我的作品 → a category row. */
    static com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity myWorks(int category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's projects-manager row is clicked, and startNext then expects
        // ProjectManagerActivity to be the screen it started.
        com.elvator.dmaudioeditor.Screens.click(main, com.elvator.dmaudioeditor.Screens.row(main, com.elvator.dmaudioeditor.R.string.home_projects_manager));
        com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity m = startNext(main, com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity.class).get();
        // category is handed to Screens.row in the same way as the string id used on the home
        // screen.
        com.elvator.dmaudioeditor.Screens.click(m, com.elvator.dmaudioeditor.Screens.row(m, category));
        return m;
    }
}

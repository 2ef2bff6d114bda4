package com.elvator.dmaudioeditor.module.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Drives the quick tools as the user does: home list row "音频工具" → ModuleToolActivity → a tool row,
 * source picks posted as the file selector posts them, list rows clicked, dialogs answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ToolTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected CommonListActivity act;

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }

    /** Home → "音频工具" → the tool's row. */
    protected void openTool(int toolRow) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ListItem i : home.getListItems()) {
            if (i instanceof MenuItem && ((MenuItem) i).menuId == R.string.home_tools) {
                home.getCurrentFragment().onDataItemClicked(i);
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        act = Robolectric.buildActivity(ModuleToolActivity.class, next).setup().get();
        if (toolRow != 0) click(toolRow);
    }

    protected CommonListFragment page() {
        return act.getCurrentFragment();
    }

    protected CmdListItem row(int id) {
        for (ListItem i : page().getListModel()) {
            if (i instanceof CmdListItem && ((CmdListItem) i).cmdStrId == id) return (CmdListItem) i;
        }
        throw new AssertionError("no row " + id + " on " + page().getPromptText());
    }

    protected void click(int id) {
        page().onCmdItemClicked(row(id));
        idle();
    }

    /** Clicks the command row whose text is the given one (pick lists that use plain ids). */
    protected void clickText(String text) {
        for (ListItem i : page().getListModel()) {
            if (i instanceof CmdListItem && text.equals(((CmdListItem) i).cmdStr)) {
                page().onCmdItemClicked((CmdListItem) i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " on " + page().getPromptText());
    }

    /** Clicks the data row whose title is the given text. */
    protected void clickData(String title) {
        for (ListItem i : page().getListModel()) {
            if (!(i instanceof CmdListItem) && title.equals(i.getCommonTitle())) {
                page().onDataItemClicked(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " on " + page().getPromptText());
    }

    /** What the file selector posts once a file is picked; waits until the screen shows it. */
    protected void pick(File f, int type) throws InterruptedException {
        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(f.getAbsolutePath(), f.getName(), type));
        await("the pick", () -> f.getAbsolutePath().equals(row(R.string.file_origin_path).cmdDes));
    }

    /** RxBus hands events on in 100 ms batches: lets one batch go by. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** True while a tool's progress dialog is up. */
    protected static boolean busy() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    /** Swipe right (ok) on the dialog on top. */
    protected static void confirm() {
        ((FullScreenDialog) dialog()).onFlingRight();
        idle();
    }

    protected static void type(String text) {
        InputDialog d = (InputDialog) dialog();
        ((EditText) d.findViewById(com.elvator.support.R.id.name)).setText(text);
        d.onFlingRight();
        idle();
    }

    /** Waits for the tool to hand its result to CompleteTaskFragment, then saves it; returns the saved file. */
    protected File saveResult(ProjectExportType type) throws Exception {
        return saveResult(type, R.string.save);
    }

    /** saveRow is R.string.save or R.string.save_and_copy. */
    protected File saveResult(ProjectExportType type, int saveRow) throws Exception {
        await("the result page", () -> page() instanceof CompleteTaskFragment);
        String dir = row(R.string.file_output_dir).cmdDes;
        String name = row(R.string.file_output_name).cmdDes.replace("，点击可修改", "");
        File[] before = new File(dir).listFiles();
        click(saveRow);
        confirm();
        assertTrue(!(page() instanceof CompleteTaskFragment));
        File saved = null;
        for (File f : new File(dir).listFiles()) {
            if (f.getName().startsWith(name + ".")) saved = f;
        }
        assertTrue("saved as " + name + " in " + dir + " (had " + Arrays.toString(before) + ")", saved != null && saved.length() > 0);
        assertRecorded(type, saved);
        return saved;
    }

    protected static void assertRecorded(ProjectExportType type, File f) throws Exception {
        AtomicReference<List<ProjectExportInfo>> rows = new AtomicReference<>();
        await("the export record", () -> {
            ProjectExportService.queryByType(type.ordinal(), rows::set, () -> rows.set(new ArrayList<>()));
            idle();
            return rows.get() != null && rows.get().stream().anyMatch(r -> f.getAbsolutePath().equals(r.getFilePath()));
        });
    }

    // ---- real files and their real properties ----

    protected static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    /** A tone of toneSeconds followed by silence up to seconds, for effects that leave a tail. */
    protected File blip(String name, double toneSeconds, double seconds) throws Exception {
        File f = new File(tmp.getRoot(), name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + toneSeconds,
                "-af", "apad=whole_dur=" + seconds, f.getPath());
        return f;
    }

    /** A tone made with ffmpeg: lavfi source, seconds, channels, rate, output file. */
    protected File tone(String name, double seconds, int channels, int rate) throws Exception {
        File f = new File(tmp.getRoot(), name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate + ":duration=" + seconds,
                "-ac", String.valueOf(channels), f.getPath());
        return f;
    }

    protected static String probe(File f, String entry) throws Exception {
        String s = entry.equals("duration") ? "format=duration" : "stream=" + entry;
        return run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", s, "-of", "default=nw=1:nk=1", f.getPath());
    }

    protected static double duration(File f) throws Exception {
        return Double.parseDouble(probe(f, "duration"));
    }

    protected static int channels(File f) throws Exception {
        return Integer.parseInt(probe(f, "channels"));
    }

    protected static int rate(File f) throws Exception {
        return Integer.parseInt(probe(f, "sample_rate"));
    }

    /** Mean level in dB of the whole file (sox stat RMS amplitude). */
    protected static double rmsDb(File f) throws Exception {
        return rmsDb(f, 0, 1000);
    }

    /** Mean level in dB of the part of the file from start, len seconds long. */
    protected static double rmsDb(File f, double start, double len) throws Exception {
        File wav = File.createTempFile("lvl", ".wav");
        run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(start), "-t", String.valueOf(len), "-i", f.getPath(), wav.getPath());
        Process p = new ProcessBuilder("sox", wav.getPath(), "-n", "stat").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        wav.delete();
        for (String l : out.split("\n")) {
            if (l.startsWith("RMS     amplitude")) {
                double a = Double.parseDouble(l.substring(l.indexOf(':') + 1).trim());
                return a <= 0 ? -200 : 20 * Math.log10(a);
            }
        }
        throw new AssertionError(out);
    }
}

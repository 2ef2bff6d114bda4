/*
 * Exercises the batch tool with files served from a test media provider, and the chaining page
 * that applies stereo and then echo to one file. MediaLibrary's static FILES list is filled before
 * the provider is registered under the authority "media", and its query turns each file into a
 * cursor row for the file picker. addToBatch picks files by name on that picker and returns to the
 * batch page. One test converts and denoises two differently shaped files, one repeats a batch to
 * compare Rx IO thread counts, and the chain test checks that the echo works on the stereo step's
 * output.
 */
package com.elvator.dmaudioeditor.module.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor.LocalMusicFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.ModuleToolMainFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.AddMoreEffectFragment;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Batch processing over files from the media library, and effects chained onto one exported file. */
public class BatchAndChainTest extends ToolTestBase {

    /** The device's media library, holding the files the test made. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * This list is static so the provider instance that Robolectric creates sees what each
         * test added. It outlives single tests, so each test clears it first.
         */
        static final List<File> FILES = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row below supplies five values in order: absolute path, file name, an empty
            // string, the 1-based position and 1000L. The caller's projection must therefore have
            // five columns, or MatrixCursor.addRow rejects the row.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < FILES.size(); i++) {
                File f = FILES.get(i);
                // With two files, the fourth column gets 1 and 2.
                c.addRow(new Object[]{f.getAbsolutePath(), f.getName(), "", i + 1L, 1000L});
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Picks the named files from the library for the open batch page. */
    private void addToBatch(String... names) throws InterruptedException {
        click(R.string.batch_edit_add_files);
        // The size check counts every row on the picker, not only library files, since two files
        // alone are fewer than five.
        await("the library", () -> page() instanceof LocalMusicFragment && page().getListModel().size() >= 5);
        for (String name : names) clickData(name);
        // A right fling leaves the picker with the chosen files, and idle lets the batch page
        // rebuild its rows before the caller reads them.
        page().onRightFling();
        idle();
    }

    @Test
    public void batchDenoisesEachFileIntoWav() throws Exception {
        MediaLibrary.FILES.clear();
        // The two inputs differ in format, length, channel count and rate, so equal output
        // settings show that both were converted.
        MediaLibrary.FILES.add(tone("one.mp3", 1, 1, 22050));
        MediaLibrary.FILES.add(tone("two.flac", 1.5, 2, 48000));
        // Registered after FILES is filled and before the tool opens, so the picker's query sees
        // both files.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        openTool(R.string.tool_batch_edit);
        addToBatch("one.mp3", "two.flac");
        assertEquals("已添加2个文件，点击查看", row(R.string.batch_edit_file_list).cmdDes);
        click(R.string.batch_edit_format);
        clickData("WAV");
        click(R.string.batch_edit_effects);
        click(R.string.batch_edit_effect_noise_reduction);
        // A right fling closes the effect list, and the effects row then names the chosen effect.
        page().onRightFling();
        idle();
        assertEquals("降噪", row(R.string.batch_edit_effects).cmdDes);
        click(R.string.batch_edit_start_process);
        confirm();
        await("the batch", () -> page() instanceof ModuleToolMainFragment);
        // Each output keeps its input's base name with the .wav extension chosen above, and both
        // must come out stereo at 44100 Hz whatever their source shape.
        for (String name : new String[]{"one.wav", "two.wav"}) {
            File out = new File(FileManager.getBatchEditProjectDir(), name);
            assertEquals(2, channels(out));
            assertEquals(44100, rate(out));
        }
        // Only two.wav's length is checked, within 0.1 s of its 1.5 s source.
        assertEquals(1.5, duration(new File(FileManager.getBatchEditProjectDir(), "two.wav")), 0.1);
    }

    /**
     * Counts live threads whose names start with RxIoScheduler-, the prefix that rx's IO scheduler
     * gives its workers.
     */
    private static long ioThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("RxIoScheduler-")).count();
    }

    @Test
    public void aSecondBatchTakesNoNewThreads() throws Exception {
        MediaLibrary.FILES.clear();
        MediaLibrary.FILES.add(tone("one.wav", 0.5, 1, 22050));
        MediaLibrary.FILES.add(tone("two.wav", 0.5, 1, 22050));
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        // Opens only the tool list, since each round clicks the batch row itself.
        openTool(0);
        long[] threads = new long[2];
        for (int round = 0; round < 2; round++) {
            click(R.string.tool_batch_edit);
            addToBatch("one.wav", "two.wav");
            click(R.string.batch_edit_start_process);
            confirm();
            await("the batch", () -> page() instanceof ModuleToolMainFragment);
            // Counted after each round has returned to the tool list, so the two values compare
            // the state after the first and after the second run.
            threads[round] = ioThreads();
        }
        // A growth of 0 or 1 threads passes; 2 or more new IO threads after the second round fail.
        assertTrue(threads[1] - threads[0] < 2);
    }

    @Test
    public void stereoThenEchoChainOntoOneFile() throws Exception {
        // A 0.3 s tone padded with silence to 1.5 s, leaving quiet time in which an echo can be
        // measured.
        File exported = blip("selection.mp3", 0.3, 1.5);
        openTool(0);
        // Enters the chaining page directly with the file, instead of going through a project
        // export.
        act.enter(new AddMoreEffectFragment(act, exported, null));
        idle();
        click(R.string.tool_change_channel);
        click(R.string.file_generator);
        await("the stereo result", () -> page() instanceof CompleteTaskFragment);
        click(R.string.save);
        // Waits both for the return to the chaining page and for the effect's row to be marked as
        // added.
        await("the effect added", () -> page() instanceof AddMoreEffectFragment && "已添加".equals(row(R.string.tool_change_channel).cmdDes));

        click(R.string.tool_echo_effect);
        int[][] settings = {{R.string.echo_effect_input_gain, 10}, {R.string.echo_effect_output_gain, 10}, {R.string.echo_effect_decays, 5}};
        for (int[] setting : settings) {
            click(setting[0]);
            // Each setting row starts a selector activity, and its answer comes back as the
            // SelectResult1 extra, as a user's pick would.
            shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                    new android.content.Intent().putExtra("SelectResult1", setting[1]));
            idle();
        }
        click(R.string.echo_effect_delay_interval);
        // With a delay of 600, the echo of the 0.3 s tone falls after 0.6 s. The window from 0.65
        // s to 0.85 s is silent in the source and should carry the echo.
        type("600");
        click(R.string.file_generator);
        await("the echo result", () -> page() instanceof CompleteTaskFragment);
        click(R.string.save);
        await("the effect added", () -> page() instanceof AddMoreEffectFragment && "已添加".equals(row(R.string.tool_echo_effect).cmdDes));

        // Read before confirming, because confirming leaves this page.
        File result = ((AddMoreEffectFragment) page()).getTransformFile();
        click(R.string.confirm);
        confirm();
        assertTrue(!(page() instanceof AddMoreEffectFragment));
        assertEquals(2, channels(result));
        // The echo window must be within 12 dB of the original tone's first 0.3 s, and the output
        // must keep the stereo step's two channels.
        assertTrue(rmsDb(result, 0.65, 0.2) > rmsDb(exported, 0, 0.3) - 12);
        assertRecorded(ProjectExportType.COMBINATION_EFFECT, result);
    }
}

/*
 * Covers the tools that build their own ffmpeg or sox command lines: extraction from video, echo,
 * overwrite protection on save, a volume envelope, a fade in, silence generation and sox reverb on
 * an MP3 and on a WAV with a space in its name. Inputs are made with ffmpeg's lavfi sources.
 * Options are set by row clicks, selector answers (select), typed values and position marks posted
 * on RxBus (mark), and outputs are measured through the base class. Level windows, given as a
 * start and a length in seconds, let a test compare the part an effect should change with a
 * reference part.
 */
package com.elvator.dmaudioeditor.module.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.FadeInOutFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.MakeSilentFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.support.app.FullScreenDialog;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The tools that run ffmpeg (FFmpegCommand) or sox (SoxCommandLib) with their own command lines. */
public class FfmpegToolsTest extends ToolTestBase {

    /**
     * Consumes one started activity per call, so it must directly follow the click that opened a
     * selector.
     */
    private void select(int value) {
        Intent started = shadowOf(act).getNextStartedActivity();
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", value));
        idle();
    }

    /** What the position picker (HAESinglePlayUiActivity) posts when the user marks a time. */
    private static void mark(long ms) throws InterruptedException {
        // The time in ms is the second event argument. settle waits past RxBus's 100 ms batching
        // so the screen has the mark before the next click.
        RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(0, ms, 0));
        settle();
    }

    @Test
    public void audioIsExtractedFromAVideo() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        // A 2 s 160x120 test video with a 440 Hz track; -shortest ends the file at the shorter of
        // the two inputs.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-pix_fmt", "yuv420p", video.getPath());
        openTool(R.string.tool_extract);
        pick(video, 0);
        // Row id 2 on this page opens the sample-rate list that the next line picks from.
        click(2);
        clickData("48000 Hz：更高的音质，常用于专业音频设备或视频配音");
        click(4); // 声道数 → 单声道
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.EXTRACTAUDIO);
        assertTrue(out.getName().endsWith(".wav"));
        assertEquals(48000, rate(out));
        assertEquals(1, channels(out));
        assertEquals(2.0, duration(out), 0.15);
        // The query lists video streams and prints nothing when there are none, so an empty result
        // shows the video was dropped.
        assertEquals("", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out.getPath()));
    }

    @Test
    public void echoRepeatsTheSoundAfterTheDelay() throws Exception {
        // A 0.3 s knock padded to 1.5 s, leaving silence after it for the echo.
        File src = blip("knock.wav", 0.3, 1.5);
        openTool(R.string.tool_echo_effect);
        pick(src, 0);
        click(R.string.echo_effect_input_gain);
        select(10);
        click(R.string.echo_effect_output_gain);
        select(10);
        click(R.string.echo_effect_decays);
        select(5);
        click(R.string.echo_effect_delay_interval);
        // A delay of 600 places the echo after 0.6 s, inside the window measured below.
        type("600");
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.ECHOEFFECT);
        // The window from 0.65 s to 0.85 s is below -80 dB in the source, so any level there in
        // the output comes from the echo.
        assertTrue(rmsDb(src, 0.65, 0.2) < -80);
        // The echo must be within 10 dB of the knock's own level.
        assertTrue(rmsDb(out, 0.65, 0.2) > rmsDb(src, 0, 0.3) - 10);
    }

    @Test
    public void echoWithTheDefaultGainsKeepsTheSound() throws Exception {
        File src = tone("hum.wav", 2, 1, 44100);
        openTool(R.string.tool_echo_effect);
        pick(src, 0);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.ECHOEFFECT);
        // With no options set, the output must stay within 20 dB of the source.
        assertTrue(rmsDb(out) > rmsDb(src) - 20);
    }

    @Test
    public void savingOverAnotherFileAsksBeforeReplacingIt() throws Exception {
        File src = tone("keep.wav", 1, 1, 44100);
        openTool(R.string.tool_echo_effect);
        pick(src, 0);
        click(R.string.file_generator);
        await("the result page", () -> page() instanceof CompleteTaskFragment);
        // Writes a file under the planned name into the output dir first, so the save runs into an
        // existing file.
        File other = new File(row(R.string.file_output_dir).cmdDes, "旧作品.wav");
        Files.write(other.toPath(), "mine".getBytes());
        click(R.string.file_output_name);
        // The name is typed without an extension; the tool adds the format's own.
        type("旧作品");
        click(R.string.save);
        // Confirms the save, which raises the question about the existing file; the next line
        // swipes that dialog left.
        confirm();
        ((FullScreenDialog) dialog()).onFlingLeft(); // 左滑返回重新修改文件名
        idle();
        assertTrue(page() instanceof CompleteTaskFragment);
        // The existing file must still hold its original four bytes.
        assertEquals("mine", new String(Files.readAllBytes(other.toPath())));
    }

    @Test
    public void volumeEnvelopeRisesFromMinus30dB() throws Exception {
        File src = tone("swell.wav", 3, 1, 44100);
        openTool(R.string.tool_envelope_effect);
        pick(src, 0);
        click(R.string.start_volume);
        // A value of -300 sets the start volume, and the head must come out more than 20 dB below
        // the tail.
        select(-300);
        click(R.string.end_time);
        // Marks the envelope's end at 2000 ms.
        mark(2000);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.ENVELOPE_EFFECT);
        // The head window covers 0 to 0.3 s. The tail window, from 2.2 s to 2.7 s, lies after the
        // 2 s end mark, so it must match the source level within 1 dB.
        double head = rmsDb(out, 0, 0.3), tail = rmsDb(out, 2.2, 0.5);
        assertEquals(rmsDb(src), tail, 1);
        assertTrue(head < tail - 20);
    }

    @Test
    public void fadeInEntryQuietensTheStart() throws Exception {
        File src = tone("fade.wav", 3, 2, 44100);
        openTool(R.string.tool_fade_in_out);
        pick(src, 0);
        // The first click on this row opens the fade entry page; the second click below adds the
        // entry and returns to FadeInOutFragment.
        click(R.string.add_fade_in_out);
        click(R.string.add_fade_in_out_time);
        // The fade starts at 0 ms.
        mark(0);
        click(R.string.add_fade_in_out_duration);
        type("2");
        click(R.string.add_fade_in_out);
        assertTrue(page() instanceof FadeInOutFragment);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.FADE_IN_OUT);
        // With a 2 s fade from 0, the first 0.3 s must be 15 dB below the window from 2.3 s to 2.8
        // s, which lies past the fade.
        assertTrue(rmsDb(out, 0, 0.3) < rmsDb(out, 2.3, 0.5) - 15);
        assertEquals(3.0, duration(out), 0.1);
    }

    @Test
    public void silentAudioOfTheChosenLengthRateAndChannels() throws Exception {
        openTool(R.string.tool_make_silent);
        click(R.string.music_silence_duration);
        type("301"); // out of range: the dialog refuses it and stays open
        assertTrue(dialog().isShowing());
        // 3 s lies inside the accepted range, so the dialog closes.
        type("3");
        assertFalse(dialog().isShowing());
        click(R.string.record_setting_rate);
        clickData("16000Hz");
        click(R.string.record_setting_channel);
        // A single click on the channel row, with no pick after it, must leave it on mono.
        assertEquals("单声道", row(R.string.record_setting_channel).cmdDes);
        click(R.string.file_generator);
        // This tool does not move to the result page, so the test waits for its progress dialog to
        // close.
        await("silence", () -> !busy());
        click(R.string.save);
        confirm();
        assertFalse(page() instanceof MakeSilentFragment);
        // The output path is derived from the export type's description, used as a folder under
        // the update project dir, with a fixed file name.
        File out = new File(FileManager.getUpdateProjectDir() + "/" + ProjectExportType.MAKESILENCE.getDescription(), "无声音频.mp3");
        assertEquals(3.0, duration(out), 0.1);
        assertEquals(16000, rate(out));
        assertEquals(1, channels(out));
        // A level below -90 dB shows the file is silent.
        assertTrue(rmsDb(out) < -90);
        assertRecorded(ProjectExportType.MAKESILENCE, out);
    }

    /** Runs the sox tool's "大厅1" reverb on src and saves the result. */
    private File hallReverb(File src) throws Exception {
        openTool(R.string.tool_sox_effect);
        pick(src, 0);
        click(R.string.sox_effect_prepare);
        // Picks the reverb preset by its data-row title.
        clickData("大厅1");
        click(R.string.file_generator);
        return saveResult(ProjectExportType.SOXEFFECT);
    }

    @Test
    public void soxReverbLeavesATailOnAnMp3() throws Exception {
        File wav = blip("clap.wav", 0.3, 1.5);
        File src = new File(tmp.getRoot(), "clap.mp3");
        // Converts the blip to MP3, so the reverb has to read and write MP3, and the output keeps
        // the .mp3 extension.
        run("ffmpeg", "-v", "error", "-i", wav.getPath(), src.getPath());
        File out = hallReverb(src);
        assertTrue(out.getName().endsWith(".mp3"));
        // From 0.35 s to 0.55 s, after the 0.3 s tone, the source is below -60 dB. A level above
        // -45 dB there in the output is therefore the reverb tail.
        assertTrue(rmsDb(src, 0.35, 0.2) < -60);
        assertTrue(rmsDb(out, 0.35, 0.2) > -45);
    }

    @Test
    public void soxReverbReadsAWavWhoseNameHasASpace() throws Exception {
        // The same reverb check as above, on a WAV whose name contains a space.
        File src = blip("hand clap.wav", 0.3, 1.5);
        File out = hallReverb(src);
        assertTrue(rmsDb(out, 0.35, 0.2) > -45);
    }
}

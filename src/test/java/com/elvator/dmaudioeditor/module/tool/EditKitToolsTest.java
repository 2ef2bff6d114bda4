/*
 * Runs the editing-kit tools from the tool list on generated 440 Hz tones or white noise, then
 * checks the saved files with ffprobe and sox for format, rate, channels, length, level and pitch.
 * Each test opens a tool and posts a source pick. It sets options by clicking rows, answering
 * selector activities through select, or choosing data rows, then generates and saves through the
 * base class, which also checks the export record. frequency gives a rough pitch, so the speed and
 * voice tests can tell a pitch change from a length change.
 */
package com.elvator.dmaudioeditor.module.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.SeparationCompleteFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.SeparationFragment;
import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption;
import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;

import org.junit.Test;

import java.io.File;

/** The tools that run through the audio editor kit (its stand-in hands the work to ffmpeg). */
public class EditKitToolsTest extends ToolTestBase {

    /** Rough frequency of the file's tone, as sox stat measures it. */
    private static int frequency(File f) throws Exception {
        // The temp copy is downmixed to one channel so that sox reports one frequency for the
        // whole file.
        File wav = File.createTempFile("frq", ".wav");
        run("ffmpeg", "-v", "error", "-y", "-i", f.getPath(), "-ac", "1", wav.getPath());
        // Runs through sh so that 2>&1 merges the stat report, which sox writes to stderr, into
        // the output read here.
        String out = run("sh", "-c", "sox " + wav.getPath() + " -n stat 2>&1");
        // The temp file is deleted before parsing, so a failed parse leaves nothing behind.
        wav.delete();
        for (String l : out.split("\n")) {
            // Takes the number after the colon on the rough frequency line; a line ending in 440
            // gives 440.
            if (l.startsWith("Rough   frequency")) return Integer.parseInt(l.substring(l.indexOf(':') + 1).trim());
        }
        // With no such line, sox did not report, and its whole output becomes the failure message.
        throw new AssertionError(out);
    }

    /** Answers the SelectorWidgetActivity the screen just started, as the user's pick comes back. */
    private void select(int value) {
        // Must follow the click that started the selector; otherwise the next started activity is
        // a different one or null.
        Intent started = shadowOf(act).getNextStartedActivity();
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", value));
        idle();
    }

    @Test
    public void formatConversionWritesTheChosenFormatRateAndChannels() throws Exception {
        // A 2 s stereo 44100 Hz MP3, so each chosen format, rate and channel setting differs from
        // the source.
        File src = tone("song.mp3", 2, 2, 44100);
        openTool(R.string.tool_transform);
        pick(src, 0);
        click(R.string.file_suffix);
        // The suffix list's rows match on their text, so clickText is used here instead of
        // clickData.
        clickText("WAV");
        click(R.string.record_setting_rate);
        clickData("16000Hz");
        click(R.string.record_setting_channel);
        clickData("单声道");
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.TRANSFORMAUDIO);
        assertTrue(out.getName().endsWith(".wav"));
        // ffprobe names 16-bit little-endian PCM pcm_s16le, the usual codec of a WAV file.
        assertEquals("pcm_s16le", probe(out, "codec_name"));
        assertEquals(16000, rate(out));
        assertEquals(1, channels(out));
        assertEquals(2.0, duration(out), 0.1);
    }

    @Test
    public void monoBecomesStereoPreviewedThenSavedAndCopied() throws Exception {
        File src = tone("voice.wav", 1.5, 1, 22050);
        openTool(R.string.tool_change_channel);
        pick(src, 0);
        click(R.string.file_generator);
        await("the result page", () -> page() instanceof CompleteTaskFragment);
        click(R.string.record_play);
        // Playing the result starts the single-play activity rather than playing in place.
        assertEquals(HAESinglePlayUiActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Save and copy also puts the file in the audio manager's copy list, and the first entry
        // there must be this file.
        File out = saveResult(ProjectExportType.CHANGECHANNELAUDIO, R.string.save_and_copy);
        assertEquals(out.getAbsolutePath(), HAEAudioManager.getInstance().getCopyHaeAudioAssets().get(0).getPath());
        assertEquals(2, channels(out));
        assertEquals(22050, rate(out));
        assertEquals(1.5, duration(out), 0.1);
    }

    @Test
    public void doubleSpeedHalvesTheLength() throws Exception {
        File src = tone("talk.wav", 4, 1, 44100);
        openTool(R.string.tool_change_speed_pitch);
        pick(src, 0);
        click(R.string.file_audio_speed);
        // A selector value of 20 shows as speed 2.0, so the row displays the value divided by 10.
        select(20);
        assertEquals("2.0", row(R.string.file_audio_speed).cmdDes);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.CHANGESPEED);
        // A 4 s source at double speed gives 2 s within 0.2 s, while the pitch stays within 15 Hz
        // of 440. The speed change therefore keeps the pitch.
        assertEquals(2.0, duration(out), 0.2);
        assertEquals(440, frequency(out), 15);
    }

    @Test
    public void malePresetLowersThePitch() throws Exception {
        File src = tone("a.wav", 2, 1, 44100);
        openTool(R.string.tool_change_voice_normal);
        pick(src, 0);
        click(R.string.file_change_voice_type);
        // click matches cmdStrId, so this list's rows use each voice type's ordinal as their id.
        click(VoiceTypeCommon.MALE.ordinal());
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.CHANGEVOICE);
        // 330 Hz is three quarters of the 440 Hz source, so the pitch fell while the length stayed
        // 2 s.
        assertEquals(330, frequency(out), 20);
        assertEquals(2.0, duration(out), 0.1);
    }

    @Test
    public void cartoonVoiceRaisesThePitch() throws Exception {
        File src = tone("b.wav", 2, 1, 44100);
        openTool(R.string.tool_change_voice_single);
        pick(src, 0);
        click(R.string.file_change_voice_type);
        click(ChangeVoiceOption.VoiceType.CARTOON.ordinal());
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.CHANGESINGLE);
        // 748 Hz is 1.7 times the 440 Hz source, accepted within 30 Hz.
        assertEquals(748, frequency(out), 30);
    }

    @Test
    public void earpieceEnvironmentGivesMonoAndSoundFieldGivesStereo() throws Exception {
        // A stereo source, so a single-channel output shows that the earpiece environment mixed it
        // down.
        File src = tone("c.wav", 1, 2, 44100);
        openTool(R.string.tool_append_environment);
        pick(src, 0);
        click(R.string.file_environment);
        click(1); // 听筒
        click(R.string.file_generator);
        File phone = saveResult(ProjectExportType.APPENDENVIRONMENT);
        assertEquals(1, channels(phone));

        // A mono source this time, so two output channels can only come from the sound field.
        File mono = tone("d.wav", 1, 1, 44100);
        openTool(R.string.tool_append_sound_field);
        pick(mono, 0);
        click(R.string.file_sound_field);
        click(0); // 宽广
        click(R.string.file_generator);
        File wide = saveResult(ProjectExportType.APPENDSOUNDFIELD);
        assertEquals(2, channels(wide));
        assertEquals(1.0, duration(wide), 0.1);
    }

    @Test
    public void equalizerPresetThenA500HzBoostRaisesTheLevel() throws Exception {
        File src = tone("e.wav", 2, 1, 44100);
        openTool(R.string.tool_append_equalizer);
        pick(src, 0);
        click(R.string.sox_effect_prepare);
        // The preset is applied first, and the 500 Hz boost below is set on top of it.
        clickData("摇滚");
        assertEquals("摇滚", row(R.string.sox_effect_prepare).cmdDes);
        click(R.string.equalizer_500);
        // A selector value of 10 shows as 10 dB on the row.
        select(10);
        assertEquals("10分贝", row(R.string.equalizer_500).cmdDes);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.APPENDEQUALIZER);
        // The whole output must be more than 3 dB louder than the source.
        assertTrue(rmsDb(out) > rmsDb(src) + 3);
    }

    @Test
    public void noiseReductionLowersTheNoiseFloor() throws Exception {
        File src = new File(tmp.getRoot(), "hiss.wav");
        // White noise at amplitude 0.05 for 2 s; the output must be at least 6 dB quieter and keep
        // its length within 0.1 s.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anoisesrc=color=white:amplitude=0.05:duration=2", src.getPath());
        openTool(R.string.tool_reduce_noise);
        pick(src, 0);
        click(R.string.file_generator);
        File out = saveResult(ProjectExportType.NOISEREDUCTION);
        assertTrue(rmsDb(out) < rmsDb(src) - 6);
        assertEquals(2.0, duration(out), 0.1);
    }

    @Test
    public void separationGivesOneFilePerChosenSource() throws Exception {
        File src = tone("mix.wav", 1.5, 2, 44100);
        openTool(R.string.tool_separation);
        pick(src, 0);
        click(R.string.file_separation_type);
        // Source rows also use ordinals as ids, and clicking each one toggles it into the choice
        // before the right fling leaves the list.
        click(SeparationFragment.SeparationSourceType.BASS.ordinal());
        click(SeparationFragment.SeparationSourceType.VOCALS.ordinal());
        page().onRightFling();
        idle();
        assertEquals("贝斯、人声", row(R.string.file_separation_type).cmdDes);
        click(R.string.file_generator);
        await("the stems", () -> page() instanceof SeparationCompleteFragment);
        // One result row appears for each chosen source, two here.
        assertEquals(2, page().getListModel().size());
        // Choosing the bass row opens the ordinary result page for that one file, which saveResult
        // then saves.
        clickData("贝斯");
        assertTrue(page() instanceof CompleteTaskFragment);
        File bass = saveResult(ProjectExportType.SEPARATION);
        assertEquals(1.5, duration(bass), 0.1);
        assertTrue(rmsDb(bass) < rmsDb(src) - 10); // 440 Hz lies above the bass band
    }
}

/*
 * Robolectric tests of recording: started from the tools list with background music, from an
 * editor lane with accompaniment playing, and through the post-recording screen's echo tool and
 * save-as-WAV. Further cases cover a denied microphone permission and a take stopped when its
 * screen is closed or created again. setUp resets the player singleton and installs a shadow
 * microphone that produces a 440 Hz tone at real-time pace. Recording threads run on real time
 * while screens run on the main looper, so run interleaves looper idling with sleeps and waitFor
 * polls a condition for up to 20 seconds. Input audio is made with ffmpeg and results are checked
 * with ffprobe.
 */
package com.elvator.dmaudioeditor.module.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.service.RecordPcmService;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecordMoreActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderNewActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorToolFragment;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ModuleToolActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.RecordBgFileSelectEvents;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordMoreFragment;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileUtils;
import androidx.datastore.preferences.core.PreferencesKeys;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Recording from the tools list and from a lane, and the post-recording screen, on a microphone fed a 440 Hz tone. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Before
    public void setUp() throws Exception {
        // 每个测试如同新进程：播放器单例重新在本次的 Application 上初始化
        AudioPlayManager.getInstance().release();
        // After release, the private mediaPlayer field is set to null by reflection so that
        // initialize starts from an empty field on this test's Application.
        java.lang.reflect.Field player = AudioPlayManager.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        player.set(AudioPlayManager.getInstance(), null);
        AudioPlayManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        // 麦克风：按真实时间送出 440Hz 正弦波
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Running sample count across reads, so the sine continues without a jump from one
            // buffer to the next.
            long n;
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int ch = record.getChannelCount(), rate = record.getSampleRate();
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    // n / ch is the frame index, so interleaved channels get the same value, e.g.
                    // with two channels n = 0 and 1 both use frame 0; the peak is 8000 in 16-bit
                    // units.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n / ch) / rate));
                    // Samples are written little-endian: low byte first, then the high byte.
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                // Sleeping for the time size bytes last at rate × channels × 2 bytes per second
                // paces delivery like a live microphone, e.g. 3528 bytes at 44100 Hz mono is
                // 3528000 / 88200 = 40 ms.
                try { Thread.sleep(size * 1000L / (rate * ch * 2)); } catch (InterruptedException ignored) { }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the tone source so it does not carry into other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void newRecordingWithBackgroundMusic() throws Exception {
        File bg = make("bg.wav", "sine=frequency=220:duration=8");
        // The shadow player only prepares paths it has media info for; this registers an 8000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bg.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        CommonListActivity tools = Robolectric.buildActivity(ModuleToolActivity.class).setup().get();
        click(tools, R.string.tool_record);
        // 背景音乐：文件选择界面选中后发出的事件
        RxBus.getInstance().post(RecordBgFileSelectEvents.class, new RecordBgFileSelectEvents(bg.getPath(), bg.getName()));
        // The background music row's description showing the file name proves the event reached
        // the tools screen before recording starts.
        waitFor(() -> bg.getName().equals(((CmdListItem) tools.getListItems().get(find(tools, R.string.record_setting_bg_music))).cmdDes));
        click(tools, R.string.record_setting_channel); // 立体声 → 单声道
        click(tools, R.string.project_recording_began);
        Intent intent = shadowOf(tools).getNextStartedActivity();
        assertEquals(RecorderNewActivity.class.getName(), intent.getComponent().getClassName());

        Activity recorder = Robolectric.buildActivity(RecorderNewActivity.class, intent).setup().get();
        String path = intent.getStringExtra(RecorderNewActivity.KEY_FILEPATH);
        View view = recorder.findViewById(R.id.view_recording);
        // The first tap starts the take, and the background music must start playing with it.
        tap(view);
        waitFor(() -> AudioPlayManager.getInstance().isPlaying());
        // Takes of 1500 ms and 1000 ms around a 500 ms pause make about 2.5 s of audio, which the
        // 2.0 to 3.5 s bound below allows for.
        run(1500);
        tap(view); // 暂停
        assertFalse(AudioPlayManager.getInstance().isPlaying());
        run(500);
        tap(view); // 继续
        run(1000);
        swipe(view, 1); // 右滑：结束并保存
        confirm();
        waitFor(recorder::isFinishing);

        Intent more = shadowOf(recorder).getNextStartedActivity();
        assertEquals(RecordMoreActivity.class.getName(), more.getComponent().getClassName());
        // The post-recording screen must receive the same path the recorder was started with.
        assertEquals(path, more.getStringExtra("filePath"));
        // Indices follow the local probe: codec, sample rate, channels, duration; "1" channel
        // results from the channel row tapped above.
        String[] probe = probe(path);
        assertEquals("mp3", probe[0]);
        assertEquals("44100", probe[1]);
        assertEquals("1", probe[2]);
        double seconds = Double.parseDouble(probe[3]);
        assertTrue("duration " + seconds, seconds > 2.0 && seconds < 3.5);
    }

    @Test
    public void laneRecordingLandsInTheLane() throws Exception {
        // A name suffixed with nanoTime gives each run a new project instead of one stored
        // earlier.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AudioEditorActivity.class).putExtra("projectName", "录音工程" + System.nanoTime());
        CommonListActivity editor = Robolectric.buildActivity(AudioEditorActivity.class, open).setup().get();
        HAEAudioLane accompany = HAEAudioManager.getInstance().appendEmptyLane("伴奏", true);
        accompany.appendAudioAsset(make("accompany.wav", "sine=frequency=220:duration=5").getPath(), 0);
        HAEAudioLane voice = HAEAudioManager.getInstance().appendEmptyLane("人声", true);
        HAEAudioItem voiceItem = null;
        // The voice lane's item is found by scanning all lane items; it stays null if none belongs
        // to that lane.
        for (Object item : HAEAudioManager.getInstance().transformAllLanes()) {
            if (item instanceof HAEAudioItem && ((HAEAudioItem) item).getHaeAudioLane() == voice) voiceItem = (HAEAudioItem) item;
        }
        editor.enter(new ProjectEditorToolFragment(editor, voiceItem));
        click(editor, R.string.editor_add_record);
        // 插入耳机后才能开启"带音轨录音"
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // run(0) still idles once, so the headset receiver runs before the lane-recording row is
        // clicked.
        run(0);
        click(editor, R.string.record_setting_bg_with_line);
        click(editor, R.string.project_recording_began);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), intent.getComponent().getClassName());

        // 系统绑定服务：把 RecordPcmService 的 Messenger 交给录音界面
        RecordPcmService service = Robolectric.buildService(RecordPcmService.class).create().get();
        // The binder is registered before the recorder screen is built, so a bind made while it is
        // created gets this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), RecordPcmService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), RecordPcmService.class), service.onBind(null));
        Activity recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup().get();
        run(0);
        View view = recorder.findViewById(R.id.view_recording);
        tap(view);
        String path = intent.getStringExtra(RecorderActivity.KEY_FILEPATH);
        // A WAV header is 44 bytes, so a longer file means PCM data is arriving.
        waitFor(() -> new File(path + ".wav").length() > 44); // 录成 WAV，结束时编码为 MP3
        assertEquals(2, voice.getMute()); // 录音轨道静音，其他轨道一起播放
        // About 3.5 s of recording, which the 3.0 to 5.0 s bound below allows for.
        run(3500);
        swipe(view, 1);
        confirm();
        waitFor(recorder::isFinishing);
        Intent more = shadowOf(recorder).getNextStartedActivity();
        assertEquals(RecordMoreActivity.class.getName(), more.getComponent().getClassName());

        CommonListActivity after = Robolectric.buildActivity(RecordMoreActivity.class, more).setup().get();
        click(after, R.string.record_finish); // 默认 MP3、原路径：直接保存
        // Saving ends with the recording added to the voice lane as its only asset.
        waitFor(() -> voice.getAssets().size() == 1);
        String[] probe = probe(path);
        assertEquals("mp3", probe[0]);
        // No channel row was tapped here, so the file keeps two channels.
        assertEquals("2", probe[2]);
        double seconds = Double.parseDouble(probe[3]);
        assertTrue("duration " + seconds, seconds > 3.0 && seconds < 5.0);
        // The lane's span in milliseconds must match the file's duration to within 200 ms.
        assertEquals(seconds * 1000, voice.getEndTime() - voice.getStartTime(), 200);
    }

    @Test
    public void afterRecordingEchoThenSaveAsNewWav() throws Exception {
        String path = FileUtils.getRecordCachePath();
        // A path starting with "/" is written as given rather than in the cache folder; -ac 1
        // makes it mono.
        make(path, "sine=frequency=440:duration=3", "-ac", "1");
        CommonListActivity after = Robolectric.buildActivity(RecordMoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordMoreActivity.class)
                        .putExtra("filePath", path).putExtra("duration", 3000L)).setup().get();
        // The starting bytes are kept to detect when the echo result overwrites the recording.
        byte[] before = read(path);
        click(after, R.string.tool_echo_effect);
        // 回声工具界面（动作1）：生成，完成后保存（确认覆盖原录音）回到录音
        click(after, R.string.file_generator);
        waitFor(() -> find(after, R.string.save) >= 0);
        click(after, R.string.save);
        confirm();
        // the result reaches the recording through the event bus, after the page is back
        waitFor(() -> after.getCurrentFragment().getPromptText().equals("录音文件操作界面") && !java.util.Arrays.equals(before, read(path)));
        assertFalse(java.util.Arrays.equals(before, read(path)));

        click(after, R.string.record_save_suffix);
        // Position 1 in the format list is WAV; the click goes straight to the fragment, as click
        // does.
        after.getCurrentFragment().onItemClick(null, null, 1, 1); // WAV
        // The preference reads 0 until it is stored, so waiting for 1 ensures the save below uses
        // WAV.
        waitFor(() -> AppConfig.getInstance().getValue(PreferencesKeys.intKey(RecordMoreFragment.RECORD_SAVE_FORMAT), 0) == 1);
        click(after, R.string.record_finish);
        String base = new File(path).getName().replace(".mp3", "");
        // E.g. a path ending "abc.mp3" is saved as "录音_abc.wav" in the same folder.
        File saved = new File(new File(path).getParent(), "录音_" + base + ".wav");
        waitFor(saved::exists);
        waitFor(after::isFinishing);
        // Saving under the new name leaves no file at the cached recording path.
        assertFalse(new File(path).exists());
        String[] probe = probe(saved.getPath());
        assertEquals("1", probe[2]);
        assertTrue(Double.parseDouble(probe[3]) >= 3.0);
        // 录音记录（导出历史，类型 RECORD）
        AtomicReference<String> recorded = new AtomicReference<>();
        waitFor(() -> {
            if (recorded.get() == null) {
                // "" marks a query in flight so each poll does not issue another; the found
                // callback sets the path, and the not-found one resets to null so the next poll
                // asks again.
                recorded.set("");
                ProjectExportService.queryByFilePathAndType(saved.getPath(), ProjectExportType.RECORD.ordinal(),
                        info -> recorded.set(info.getFilePath()), () -> recorded.set(null));
            }
            return saved.getPath().equals(recorded.get());
        });
    }

    @Test
    public void recordingWithoutMicrophonePermissionAsksAndRecordsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String path = FileUtils.getRecordCachePath();
        Activity recorder = Robolectric.buildActivity(RecorderNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecorderNewActivity.class)
                        .putExtra(RecorderNewActivity.KEY_FILEPATH, path)).setup().get();
        // Building the screen without the permission must trigger a permission request.
        assertNotNull(shadowOf(recorder).getLastRequestedPermission());
        tap(recorder.findViewById(R.id.view_recording));
        run(1000);
        // A tap and a second of microphone time still leave nothing at the target path.
        assertFalse(new File(path).exists());
    }

    @Test
    public void leavingTheRecorderMidTakeStopsRecording() throws Exception {
        String path = FileUtils.getRecordCachePath();
        org.robolectric.android.controller.ActivityController<RecorderNewActivity> c = Robolectric.buildActivity(RecorderNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecorderNewActivity.class)
                        .putExtra(RecorderNewActivity.KEY_FILEPATH, path)).setup();
        tap(c.get().findViewById(R.id.view_recording));
        File wav = new File(path + ".wav"); // 录成 WAV，结束时编码为 MP3
        waitFor(() -> wav.length() > 44);
        run(500);
        // Records the WAV size once the screen is destroyed; a further second must not grow it.
        c.pause().stop().destroy();
        long left = wav.length();
        run(1000);
        assertEquals(left, wav.length()); // nothing more is recorded once the screen is gone
    }

    @Test
    public void aRecreatedRecorderScreenStopsTheRunningTake() throws Exception {
        RecordPcmService service = Robolectric.buildService(RecordPcmService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), RecordPcmService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), RecordPcmService.class), service.onBind(null));
        String path = FileUtils.getRecordCachePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class).putExtra(RecorderActivity.KEY_FILEPATH, path);
        Activity recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup().get();
        run(0);
        tap(recorder.findViewById(R.id.view_recording));
        File wav = new File(path + ".wav");
        waitFor(() -> wav.length() > 44);
        // the screen is created again (e.g. turned) and binds to the service anew
        Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        run(0);
        long left = wav.length();
        run(1000);
        assertEquals(left, wav.length());
    }

    // ---- helpers: list clicks, gestures, waiting, files ----

    private static int find(CommonListActivity a, int strId) {
        // Matches only CmdListItem rows by string id; returns -1 when none matches, so callers can
        // check or wait for a row.
        List<ListItem> items = a.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof CmdListItem && ((CmdListItem) items.get(i)).cmdStrId == strId) return i;
        }
        return -1;
    }

    private static void click(CommonListActivity a, int strId) {
        // Idling first lets pending list updates land before the row is looked up; idling after
        // runs what the click posts.
        run(0);
        int pos = find(a, strId);
        assertTrue("no row " + a.getString(strId), pos >= 0);
        // The position is passed as both position and id, with no parent or view.
        a.getCurrentFragment().onItemClick(null, null, pos, pos);
        run(0);
    }

    private static void confirm() {
        // Waits for a shown dialog, since it may appear only after background work.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // btn_right is the dialog's confirming button.
        ShadowDialog.getLatestDialog().findViewById(com.elvator.support.R.id.btn_right).performClick();
        run(0);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A 50 ms press at (100, 200): down then up at the same point, so no movement reads as a
        // swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A straight stroke; direction 1 = left to right. */
    private static void swipe(View v, int direction) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        for (int i = 1; i <= 10; i++) {
            // direction -1 mirrors the stroke to the left, ending at x = 20 - 250 = -230.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 25 * direction, 200, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20 + 250 * direction, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Real time passes for the recording threads while the main looper keeps running. */
    private static void run(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        // The loop runs at least once, so run(0) still idles the looper 50 ms and sleeps 0 ms;
        // each pass advances looper time 50 ms and real time up to 50 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(Math.min(50, Math.max(0, millis))); } catch (InterruptedException ignored) { }
        } while (System.nanoTime() < end);
    }

    private static void waitFor(BooleanSupplier done) {
        // A 20 s real-time deadline; each failed check gives 50 ms more to the looper and the
        // recording threads.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            run(50);
        }
    }

    private static File make(String name, String lavfi, String... out) throws Exception {
        // Paths starting with "/" are used as given; others go in the app's cache folder.
        File f = name.startsWith("/") ? new File(name) : new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // -y overwrites an existing file, and lavfi makes the input from the filter description,
        // e.g. "sine=frequency=220:duration=8".
        List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", lavfi));
        cmd.addAll(List.of(out));
        cmd.add(f.getPath());
        // inheritIO lets ffmpeg's errors show in the test output.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f;
    }

    private static byte[] read(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            // The checked exception is wrapped so read can be called inside BooleanSupplier
            // lambdas.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** sample rate, channels, duration of the first audio stream. */
    private static String[] probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name,sample_rate,channels:format=duration", "-of", "csv=p=0", path).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) out.append(line).append(',');
        }
        p.waitFor();
        return out.toString().split(",");
    }
}

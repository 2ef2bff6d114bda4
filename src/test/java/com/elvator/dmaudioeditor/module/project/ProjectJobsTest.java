/*
 * Covers lane and asset jobs in the editor, its players, exports of parts, and the 我的作品 screens,
 * driving each through Screens and ProjectTestSupport. setUp adds besideScreenReader to the shared
 * setup so rows can be selected. The class installs SpeedMediaPlayer as the MediaPlayer shadow.
 * The helpers chain together: home backs up to the home fragment, editAsset flings into one
 * asset's edit screen, and pauseAfter pauses play at a point and leaves the more menu in the more
 * field. exportAsWav and addAudio repeat the export and file picker steps. Assertions read the
 * HAEAudioManager timeline, the exported files through probe, and the export records through
 * ProjectExportService.
 */
package com.elvator.dmaudioeditor.module.project;

import static com.elvator.dmaudioeditor.Screens.SPOKEN;
import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.confirm;
import static com.elvator.dmaudioeditor.Screens.input;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static com.elvator.dmaudioeditor.module.project.ProjectEditorTest.addLaneWithFile;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.find;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.flingRight;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.openEditor;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.probe;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.select;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.selector;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.startNext;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.titled;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;

import com.elvator.common.CmdListItem;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorHomeFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.elvator.dmaudioeditor.module.project.ui.activity.HAEPlayEditActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiMoreActivity;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.service.AudioPlayService;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;

import java.io.File;
import java.util.List;

/** Lanes, asset edits, undo/redo, the players and exports of parts, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ProjectJobsTest.SpeedMediaPlayer.class)
public class ProjectJobsTest {

    @Before
    public void setUp() {
        ProjectTestSupport.setUp();
        // besideScreenReader sets up the gesture list, where select can mark a row for
        // onRightFling to act on.
        com.elvator.dmaudioeditor.Screens.besideScreenReader(); // the gesture list, where a row can be selected
    }

    @After
    public void tearDown() {
        ProjectTestSupport.tearDown();
    }

    private static List<HAEAudioLane> lanes() {
        return HAEAudioManager.getInstance().timeLine.getAllAudioLane();
    }

    private static String des(AudioEditorActivity a, int id) {
        // Reads a command row's description, the value shown with its label such as 已开启 or 50. It
        // throws when the row is missing.
        return ((CmdListItem) a.getListItems().get(row(a, id))).cmdDes;
    }

    private static void home(AudioEditorActivity a) {
        while (!(a.getCurrentFragment() instanceof ProjectEditorHomeFragment)) a.back();
    }

    /** From the lane's asset list: selects the asset row and flings right into its edit screen. */
    private static void editAsset(AudioEditorActivity a, int assetIndex) {
        // Asset rows start at the first BaseListItem, so assetIndex counts from there and 0 is the
        // lane's first asset.
        int first = find(a, it -> it instanceof BaseListItem);
        select(a, first + assetIndex);
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
    }

    /**
     * Set by pauseAfter and read by the caller once it returns. Each later pauseAfter replaces it.
     */
    private PlayUiMoreActivity more;

    /** In the play screen: waits until playing passes ms, taps to pause, flings right into the more menu; returns the position. */
    private long pauseAfter(HAEPlayEditActivity player, long ms) throws Exception {
        SeekBar bar = player.findViewById(R.id.volume_seekbar);
        // The play screen's volume_seekbar advances with playback, and its progress is compared
        // with ms.
        until(() -> bar.getProgress() >= ms, "the play position moving");
        player.onKeyTap(KeyEvent.KEYCODE_DPAD_CENTER);
        // The time is read right after the pause tap, so it is the point a following split or
        // start point uses.
        long at = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        flingRight(player.findViewById(R.id.play_view));
        more = startNext(player, PlayUiMoreActivity.class).get();
        return at;
    }

    @Test
    public void newProjectFromHomeThenLaneMuteSoloAndDelete() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, row(main, R.string.home_projects_new));
        // The new-project row asks for a name. startNext then builds the editor that was opened,
        // and its manager holds that name.
        input("首页工程");
        AudioEditorActivity a = startNext(main, AudioEditorActivity.class).get();
        assertEquals("首页工程", HAEAudioManager.getInstance().getProjectName());
        addLaneWithFile(a, "人声", tone("voice.wav", 1, 44100, 1));
        home(a);
        addLaneWithFile(a, "伴奏", tone("music.wav", 2, 44100, 2));
        assertEquals(2, lanes().size());

        // 伴奏's lane tools (the screen we are on): mute, then solo
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.audio_mute));
        // Worked values: mute sets the second lane's mute to 2 and its row to 已开启. Solo then
        // changes it to 3, and the mute row reads 已关闭.
        assertEquals(2, lanes().get(1).getMute());
        assertEquals("已开启", des(a, R.string.audio_mute));
        click(a, row(a, R.string.audio_solo));
        assertEquals(3, lanes().get(1).getMute());
        assertEquals("已关闭", des(a, R.string.audio_mute));
        click(a, row(a, R.string.audio_delete));
        confirm();
        assertTrue(spoke("轨道删除成功"));
        // Deleting 伴奏 leaves only 人声, with mute 0.
        assertEquals(1, lanes().size());
        assertEquals(0, lanes().get(0).getMute());
        home(a);
        assertTrue(titled(a, "人声") >= 0);
    }

    @Test
    public void assetSpeedVolumeFadesAndEffectsReachTheExport() throws Exception {
        AudioEditorActivity a = openEditor("效果工程").get();
        addLaneWithFile(a, "人声", tone("four.wav", 4, 44100, 1));
        editAsset(a, 0);
        // The asset object is held and read after each change, so every edit is checked on the
        // model.
        HAEAudioAsset asset = (HAEAudioAsset) lanes().get(0).getAssetByIndex(0);

        click(a, row(a, R.string.audio_speed));
        selector(a, 10); // 1.0 → 2.0
        assertEquals(2.0f, asset.getSpeed(), 0.01);
        // Worked number: the 4 s tone at speed 2.0 lasts 2000 ms, within 20.
        assertEquals(2000, asset.getDuration(), 20);
        click(a, row(a, R.string.audio_tone));
        selector(a, 2); // 半音 0 → 2
        assertEquals(1.2f, asset.getPitch(), 0.01);
        click(a, row(a, R.string.audio_volume));
        selector(a, -50); // 100 → 50
        assertEquals(0.5f, asset.getVolume(), 0.01);
        // The volume row now shows "50".
        assertEquals("50", des(a, R.string.audio_volume));
        click(a, row(a, R.string.audio_reduce_noise));
        assertTrue(asset.isReduceNoise());

        click(a, row(a, R.string.audio_fade_in_out));
        click(a, row(a, R.string.fade_in));
        selector(a, 5);
        click(a, row(a, R.string.confirm));
        // Five selector steps give a 500 ms fade-in.
        assertEquals(500, asset.getFadeInTimeMs());

        click(a, row(a, R.string.audio_effect));
        click(a, row(a, R.string.audio_equalizer));
        click(a, titled(a, "摇滚"));
        click(a, row(a, R.string.audio_change_of_voice));
        click(a, titled(a, "大叔"));
        // 大叔 sets the voice type SEASONED. 摇滚 is checked as the gain array in the request params,
        // equal to EqualizerStyle.equalizer_rock's values.
        assertEquals(VoiceTypeCommon.SEASONED, asset.getVoiceType());
        org.junit.Assert.assertArrayEquals(com.elvator.dmaudioeditor.enums.EqualizerStyle.equalizer_rock.getValues(), asset.getRequestParas().getsEQLGain());

        home(a);
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.export));
        click(a, row(a, R.string.export_format));
        click(a, titled(a, "WAV"));
        click(a, row(a, R.string.confirm));
        confirm();
        until(() -> spoke("导出成功"), "the export");
        File out = new File(FileUtils.getExportFileFolder(), "效果工程.wav");
        // The WAV export is 16-bit PCM and keeps the sped-up length, 2.0 s rather than the tone's
        // 4.
        assertEquals("pcm_s16le", probe(out, "stream=codec_name"));
        assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.1);
    }

    @Test
    public void splitAtThePlayersPositionMoveCloneDeleteThenUndoRedo() throws Exception {
        AudioEditorActivity a = openEditor("拆分工程").get();
        addLaneWithFile(a, "人声", tone("split.wav", 4, 44100, 1));
        editAsset(a, 0);
        HAEAudioLane lane = lanes().get(0);

        // 编辑：播放界面进入即播放，位置随时间前进；暂停、右划进入更多操作，在此位置分割
        click(a, row(a, R.string.audio_split));
        // Play starts on entry and runs for at least 1000 ms. The paused position becomes the
        // split point.
        long at = pauseAfter(startNext(a, HAEPlayEditActivity.class).get(), 1000);
        click(more, row(more, R.string.split));
        assertEquals(2, lane.getAssets().size());
        // The first piece ends at exactly the split time.
        assertEquals(at, lane.getAssetByIndex(0).getDuration());
        assertTrue(spoke("分割成功"));

        click(a, row(a, R.string.audio_change_pos));
        click(a, titled(a, "第2个位置"));
        // After the move to 第2个位置, the piece of that length is at index 1, within 60 ms.
        assertEquals(at, lane.getAssetByIndex(1).getDuration(), 60);
        click(a, row(a, R.string.audio_clone));
        input("2");
        // Cloning with count 2 gives 2 pieces + 2 copies = 4.
        assertEquals(4, lane.getAssets().size());
        Thread.sleep(400); // the user's pause: edits closer than this are one undo step
        click(a, row(a, R.string.audio_delete));
        confirm();
        assertEquals(3, lanes().get(0).getAssets().size());

        home(a);
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.undo));
        assertTrue(spoke("已撤销"));
        // Undo restores the deleted piece, giving 4. Redo removes it again, giving 3. The pause
        // above makes the delete a step of its own.
        assertEquals(4, lanes().get(0).getAssets().size());
        click(a, row(a, R.string.redo));
        assertEquals(3, lanes().get(0).getAssets().size());
    }

    @Test
    public void exportOneTrackAsWavAndARangeAsMp3() throws Exception {
        AudioEditorActivity a = openEditor("分段工程").get();
        addLaneWithFile(a, "人声", tone("one.wav", 1, 44100, 1));
        home(a);
        addLaneWithFile(a, "伴奏", tone("long.wav", 5, 48000, 2));

        // 伴奏 lane: play it, set a start point, play on, export from the start point to here
        click(a, row(a, R.string.play));
        HAEPlayEditActivity player = startNext(a, HAEPlayEditActivity.class).get();
        // The start point is taken after at least 500 ms of play. The tap afterwards resumes play
        // from there.
        long start = pauseAfter(player, 500);
        click(more, row(more, R.string.set_start_point));
        player.onKeyTap(KeyEvent.KEYCODE_DPAD_CENTER);
        // The end is taken at least 1500 ms past the start, and the range export runs from the
        // start point to here.
        long end = pauseAfter(player, start + 1500);
        click(more, row(more, R.string.audio_export_from_start));
        click(more, row(more, R.string.confirm));
        confirm();
        until(() -> spoke("导出成功"), "the range export");
        // The range file is named from the project plus an underscore, and exactly one such mp3
        // must be in the folder.
        File[] mp3 = new File(FileUtils.getExportFileFolder()).listFiles((d, n) -> n.startsWith("分段工程_") && n.endsWith(".mp3"));
        assertEquals(1, mp3.length);
        // Worked number: a start of 520 and an end of 2040 ms must give a 1.52 s file, within 0.1.
        assertEquals((end - start) / 1000.0, Double.parseDouble(probe(mp3[0], "format=duration")), 0.1);

        // 人声 lane tools: export this track as WAV
        SPOKEN.clear();
        home(a);
        click(a, titled(a, "人声"));
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.export_current_track));
        File wav = exportAsWav(a);
        assertEquals(1.0, Double.parseDouble(probe(wav, "format=duration")), 0.1);
        assertEquals("2", probe(wav, "stream=channels"));
        // The 1 s track is exported with 2 channels at 44100 Hz.
        assertEquals("44100", probe(wav, "stream=sample_rate"));
    }

    @Test
    public void exportTheSecondLanePickedAsTheOnlyTrack() throws Exception {
        AudioEditorActivity a = openEditor("分轨工程").get();
        addLaneWithFile(a, "人声", tone("first.wav", 1, 44100, 1));
        home(a);
        addLaneWithFile(a, "伴奏", tone("second.wav", 2, 44100, 2));

        // export screen: the track choice drops the total mix and takes 伴奏 alone
        home(a);
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.export));
        click(a, row(a, R.string.export_track_type));
        click(a, titled(a, "总混音"));
        click(a, titled(a, "伴奏"));
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        File wav = exportAsWav(a);
        // The file name carries the chosen lane's name. Its 2.0 s length matches second.wav, not
        // the mix.
        assertTrue(wav.getName(), wav.getName().contains("伴奏"));
        assertEquals(2.0, Double.parseDouble(probe(wav, "format=duration")), 0.1);
    }

    /** Picks WAV on the open export page, confirms, and returns the one WAV in the export folder. */
    private File exportAsWav(AudioEditorActivity a) throws Exception {
        click(a, row(a, R.string.export_format));
        click(a, titled(a, "WAV"));
        click(a, row(a, R.string.confirm));
        confirm();
        until(() -> spoke("导出成功"), "the track export");
        // Only names ending in .wav are counted, and exactly one must be in the export folder.
        File[] wav = new File(FileUtils.getExportFileFolder()).listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, wav.length);
        return wav[0];
    }

    /** The device's media player answers its playback speed (Robolectric's leaves it null). */
    @org.robolectric.annotation.Implements(android.media.MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so a read before any set still returns parameters.
         */
        private android.media.PlaybackParams params = new android.media.PlaybackParams().setSpeed(1f);

        @org.robolectric.annotation.Implementation
        protected android.media.PlaybackParams getPlaybackParams() {
            return params;
        }

        @org.robolectric.annotation.Implementation
        protected void setPlaybackParams(android.media.PlaybackParams p) {
            params = p;
        }
    }

    @Test
    public void myWorksPlayCopyPathAndRename() throws Exception {
        // Makes a RECORD work and opens it under 我录制.
        File work = ProjectTestSupport.work("我的录音.wav", ProjectExportType.RECORD);
        ProjectManagerActivity m = ProjectTestSupport.myWorks(R.string.project_manager_my_record);
        until(() -> ProjectTestSupport.shows(m, "我的录音"), "the work row");
        click(m, titled(m, "我的录音"));

        // the device's media player knows the file's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(work.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioPlayService service = Robolectric.setupService(AudioPlayService.class);
        // The service is set up by Robolectric and registered by component name, so a bind to
        // AudioPlayService gets this instance's binder.
        shadowOf(m.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(m, AudioPlayService.class), service.onBind(null));
        click(m, row(m, R.string.play));
        PlayUiActivity player = startNext(m, PlayUiActivity.class).get();
        assertEquals("我的录音", ((android.widget.TextView) player.findViewById(R.id.songName)).getText().toString());
        // The play manager is PLAYING once the player opens.
        assertEquals("PLAYING", com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager.getInstance().getPlayState().name());
        player.finish();

        click(m, row(m, R.string.copy_filepath));
        // 复制路径 stores the work's path on the application.
        assertEquals(work.getPath(), AEApplication.getInstance().getCopyFilePath());

        click(m, row(m, R.string.update));
        click(m, row(m, R.string.file_output_name));
        input("改名录音");
        click(m, row(m, R.string.save));
        File renamed = new File(work.getParent(), "改名录音.wav");
        // Renaming moves the file on disk: the new name exists and the old one is gone.
        assertTrue(renamed.isFile() && !work.exists());
        // 记录在后台线程更新：查到改名后的记录为止
        java.util.concurrent.atomic.AtomicReference<String> name = new java.util.concurrent.atomic.AtomicReference<>("");
        // A query starts only while name is "", and name is set to null while the query runs. A
        // found record sets its name, and none sets "" so the next poll asks again. The wait ends
        // at 改名录音.
        until(() -> {
            if ("".equals(name.get())) {
                name.set(null);
                ProjectExportService.queryByFilePathAndType(renamed.getPath(), ProjectExportType.RECORD.ordinal(),
                        info -> name.set(info.getName()), () -> name.set(""));
            }
            return "改名录音".equals(name.get());
        }, "the renamed record");
    }

    @Test
    public void myModifyListsToolWorksAndAWorkIsPickedAsALanesAudio() throws Exception {
        File recorded = ProjectTestSupport.work("录音甲.wav", ProjectExportType.RECORD);
        File changed = ProjectTestSupport.work("变速乙.wav", ProjectExportType.CHANGESPEED);
        ProjectManagerActivity m = ProjectTestSupport.myWorks(R.string.project_manager_my_modify);
        until(() -> ProjectTestSupport.shows(m, "变速乙"), "the modified work");
        // 我修改 lists the CHANGESPEED work but not the RECORD one.
        assertFalse(ProjectTestSupport.shows(m, "录音甲"));
        click(m, titled(m, "变速乙"));
        // Copying fills the path clipboard used later by source_copyboard.
        click(m, row(m, R.string.copy_filepath));

        AudioEditorActivity a = openEditor("选作品").get();
        ProjectEditorTest.addLaneWithFile(a, "人声", tone("底.wav", 1, 44100, 1));
        // 全部项目 → 我录制 → the work
        FileSelectorActivity picker = addAudio(a);
        click(picker, row(picker, R.string.home_project_all));
        click(picker, row(picker, R.string.project_manager_my_record));
        until(() -> ProjectTestSupport.shows(picker, "录音甲"), "the recorded work");
        click(picker, titled(picker, "录音甲"));
        // Picking a work finishes the picker at once, and the work then shows in the editor's
        // list.
        assertTrue(picker.isFinishing());
        until(() -> ProjectTestSupport.shows(a, "录音甲"), "the picked work");
        click(a, row(a, R.string.confirm));
        // The picked work joins the lane's first tone, giving 1 + 1 = 2 assets.
        until(() -> lanes().get(0).getAssets().size() == 2, "the picked work added");
        // the path clipboard, filled by 复制路径 in my works, is used once
        FileSelectorActivity again = addAudio(a);
        click(again, row(again, R.string.source_copyboard));
        // Taking the path from the clipboard empties it, so the copied path is used once.
        assertNull(AEApplication.getInstance().getCopyFilePath());
        until(() -> ProjectTestSupport.shows(a, changed.getName()), "the copied work");
        click(a, row(a, R.string.confirm));
        until(() -> lanes().get(0).getAssets().size() == 3, "the copied work added");
        // the project keeps its own copies of the two works
        assertEquals(-1, java.nio.file.Files.mismatch(recorded.toPath(), new File(((HAEAudioAsset) lanes().get(0).getAssets().get(1)).getPath()).toPath()));
        assertEquals(-1, java.nio.file.Files.mismatch(changed.toPath(), new File(((HAEAudioAsset) lanes().get(0).getAssets().get(2)).getPath()).toPath()));
    }

    private static FileSelectorActivity addAudio(AudioEditorActivity a) {
        // Goes home, opens the first lane row, flings into its tools and opens the file picker,
        // which it returns for the caller to drive.
        home(a);
        click(a, find(a, it -> it instanceof com.elvator.dmaudioeditor.bean.HAEAudioItem));
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.editor_add_voice));
        click(a, row(a, R.string.select_file));
        return startNext(a, FileSelectorActivity.class).get();
    }

    @Test
    public void shareAWorkThenMoveItToAnotherFolder() throws Exception {
        // Robolectric keeps the public folders (external-files) apart from the external-path root (external-cache), which on a
        // device are one storage: the project folder is set in the app's settings to one under files-path.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, row(home, R.string.home_settings));
        click(home, row(home, R.string.settings_project_path));
        // The project folder path is typed as a folder under the app's files dir.
        input(new File(home.getFilesDir(), "项目").getPath());
        File work = ProjectTestSupport.work("待移动.wav", ProjectExportType.RECORD);
        ProjectManagerActivity m = ProjectTestSupport.myWorks(R.string.project_manager_my_record);
        until(() -> ProjectTestSupport.shows(m, "待移动"), "the work row");
        click(m, titled(m, "待移动"));
        click(m, row(m, R.string.share));
        // Sharing starts a chooser around ACTION_SEND. Its content uri is read through the
        // resolver and must give the file's full byte count.
        android.content.Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri uri = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (java.io.InputStream in = m.getContentResolver().openInputStream(uri)) {
            assertEquals(work.length(), in.readAllBytes().length);
        }

        File target = new File(android.os.Environment.getExternalStoragePublicDirectory(""), "移动目标");
        // mkdirs returns true only if it made the folder, so the target starts out new and empty.
        assertTrue(target.mkdirs());
        click(m, row(m, R.string.update));
        click(m, row(m, R.string.file_output_dir));
        FileSelectorActivity picker = startNext(m, FileSelectorActivity.class).get();
        click(picker, titled(picker, "移动目标"));  // an empty folder is chosen by a tap
        // Waits until the folder row's description holds the target path.
        until(() -> ((CmdListItem) m.getListItems().get(row(m, R.string.file_output_dir))).cmdDes.contains(target.getPath()), "the folder chosen");
        click(m, row(m, R.string.save));
        File moved = new File(target, "待移动.wav");
        // Saving moves the file into the target folder and removes the old one.
        assertTrue(moved.isFile() && !work.exists());
        java.util.concurrent.atomic.AtomicBoolean found = new java.util.concurrent.atomic.AtomicBoolean();
        until(() -> {
            // Queries on every poll with no empty callback, and returns true once a RECORD record
            // exists for the new path.
            ProjectExportService.queryByFilePathAndType(moved.getPath(), ProjectExportType.RECORD.ordinal(), info -> found.set(true), null);
            return found.get();
        }, "the moved record");

    }
}

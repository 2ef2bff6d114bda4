/*
 * Tests the multi-track editor through its lists. Each test opens AudioEditorActivity for a named
 * project with ProjectTestSupport.openEditor, between ProjectTestSupport's setUp and tearDown.
 * addLaneWithFile is the shared path that names a new lane and adds a generated tone to it through
 * FileSelectorActivity, and ProjectJobsTest calls it too. lanes reads the timeline of the
 * HAEAudioManager singleton, so assertions check the editor's model rather than the rows on
 * screen. The tests cover saving and reopening a project, a FLAC export found, opened and deleted
 * in 我的作品, and a lane name that is too long.
 */
package com.elvator.dmaudioeditor.module.project;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.input;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.find;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.openEditor;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.shows;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.startNext;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.titled;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorHomeFragment;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import static com.elvator.dmaudioeditor.Screens.confirm;
import static com.elvator.dmaudioeditor.module.project.ProjectTestSupport.probe;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorLaneFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The multi-track editor, from AudioEditorActivity.startActivity as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class ProjectEditorTest {

    @Before
    public void setUp() {
        ProjectTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ProjectTestSupport.tearDown();
    }

    private static List<HAEAudioLane> lanes() {
        // The singleton is read even after the activity that built the lanes is destroyed, so the
        // reopened project is checked through the same call.
        return HAEAudioManager.getInstance().timeLine.getAllAudioLane();
    }

    /** Home → add lane → lane tools → add audio → file picker (folders) → confirm. */
    static void addLaneWithFile(AudioEditorActivity a, String laneName, File file) throws Exception {
        click(a, row(a, R.string.to_editor));
        click(a, row(a, R.string.lane_name));
        input(laneName);
        // The lane is named and confirmed here, and only then does it appear in the list.
        click(a, row(a, R.string.confirm));
        // The new lane row is found by a title containing its name, since its position depends on
        // the lanes already there.
        click(a, find(a, it -> it instanceof HAEAudioItem && String.valueOf(it.getCommonTitle()).contains(laneName)));
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        click(a, row(a, R.string.editor_add_voice));
        click(a, row(a, R.string.select_file));
        // The picker is a separate activity built from the intent the editor started. Its choice
        // shows up in a's list, which is why the wait below polls a.
        FileSelectorActivity picker = startNext(a, FileSelectorActivity.class).get();
        click(picker, row(picker, R.string.file_dirs));
        // In the folder view the first row is opened before the tone's parent folder and then the
        // file are tapped by name.
        click(picker, 0);
        click(picker, titled(picker, file.getParentFile().getName()));
        click(picker, titled(picker, file.getName()));
        until(() -> shows(a, file.getName()), "the picked file");
        click(a, row(a, R.string.confirm));
        until(() -> spoke("音频添加成功"), "the audio added");
    }

    @Test
    public void newProjectAddLaneAndAudioSaveAndReopen() throws Exception {
        // The lane made from this tone is expected to last 2000 ms, within 50.
        File src = tone("tone.wav", 2, 44100, 2);
        ActivityController<AudioEditorActivity> c = openEditor("工程一");
        AudioEditorActivity a = c.get();
        assertTrue(a.getCurrentFragment() instanceof ProjectEditorHomeFragment);
        addLaneWithFile(a, "人声", src);
        assertTrue(spoke("轨道添加成功"));
        assertEquals(1, lanes().size());
        assertEquals(2000, lanes().get(0).getDuration(), 50);
        // The activity is paused, stopped and destroyed before project.json is read. The file is
        // expected to hold the lane name 人声.
        c.pause().stop().destroy();

        File json = new File(FileManager.getCreateProjectDir(), "工程一/project.json");
        assertTrue(new String(Files.readAllBytes(json.toPath())).contains("人声"));
        // Reopening the same project name loads one lane of the same 2000 ms back into the
        // timeline, and its row shows again.
        AudioEditorActivity again = openEditor("工程一").get();
        assertEquals(1, lanes().size());
        assertEquals(2000, lanes().get(0).getDuration(), 50);
        assertTrue(find(again, it -> it instanceof HAEAudioItem) >= 0);
    }

    @Test
    public void exportFlacIsRecordedThenOpenedAndDeletedInMyWorks() throws Exception {
        File src = tone("three.wav", 3, 48000, 1);
        AudioEditorActivity a = openEditor("工程二").get();
        addLaneWithFile(a, "伴奏", src);
        while (!(a.getCurrentFragment() instanceof ProjectEditorHomeFragment)) a.back();
        ((BaseFragment) a.getCurrentFragment()).onRightFling();
        // A right fling from the home fragment leads to ProjectEditorLaneFragment, where the
        // export row is.
        assertTrue(a.getCurrentFragment() instanceof ProjectEditorLaneFragment);
        click(a, row(a, R.string.export));
        click(a, row(a, R.string.export_format));
        click(a, titled(a, "FLAC"));
        click(a, row(a, R.string.confirm));
        confirm();
        until(() -> spoke("导出成功"), "the export");
        File out = new File(FileUtils.getExportFileFolder(), "工程二.flac");
        // probe reads stream and format fields from the exported file. It must be FLAC at 44100 Hz
        // with 2 channels and about 3.0 s, whatever the 48000 and 1 the tone was made with.
        assertEquals("flac", probe(out, "stream=codec_name"));
        assertEquals("44100", probe(out, "stream=sample_rate"));
        assertEquals("2", probe(out, "stream=channels"));
        assertEquals(3.0, Double.parseDouble(probe(out, "format=duration")), 0.1);

        // 我的作品 → 我创建 lists the export record
        ProjectManagerActivity m = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        // The 我创建 tab of ProjectManagerActivity lists the export under the project name 工程二.
        click(m, row(m, R.string.project_manager_my_create));
        until(() -> shows(m, "工程二"), "the export record");
        click(m, titled(m, "工程二"));
        // On a device the public folders lie under the external-path root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory("").toPath());
        click(m, row(m, R.string.open_filepath));
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose data is a FileProvider uri for the export's folder,
        // not for the file, under the authority package name + ".fileprovider".
        assertEquals(FileProvider.getUriForFile(m, m.getPackageName() + ".fileprovider", out.getParentFile()), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        click(m, row(m, R.string.audio_delete));
        confirm();
        // Deleting removes both the file on disk and the row, and the wait covers both.
        until(() -> !out.exists() && !shows(m, "工程二"), "the work deleted");
    }

    @Test
    public void laneNameOverTenCharactersIsRefused() throws Exception {
        AudioEditorActivity a = openEditor("工程三").get();
        click(a, row(a, R.string.to_editor));
        click(a, row(a, R.string.lane_name));
        // The name has 14 characters, more than the 10 allowed.
        input("这是一个超过十个字的轨道名称");
        assertTrue(spoke("最多可输入10个字符"));
        assertFalse(spoke("轨道名称修改成功"));
        assertFalse(shows(a, "这是一个超过十个字的轨道名称"));
        // The refused name leaves the timeline with no lane.
        assertTrue(lanes().isEmpty());
    }
}

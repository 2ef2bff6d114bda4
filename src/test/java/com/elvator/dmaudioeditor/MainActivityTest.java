/*
 * Starts the real application and MainActivity under Robolectric and drives the home list through
 * the Screens helpers, which click rows, type into input dialogs and record spoken text. The tests
 * check the order of the home list and that the help section speaks its prompt. They check that
 * the project path and the ignore-decibel value entered in settings reach FileManager and
 * AppConfig. They also check that sending the new-project dialog twice starts only one activity.
 */
package com.elvator.dmaudioeditor;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.input;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elvator.dmaudioeditor.module.help.HelpMainFragment;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.support.app.InputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The start: Robolectric builds AEApplication and MainActivity from the manifest, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void speech() {
        // Installs the screen reader's package and binds its speak service before every test; this
        // also clears the recorded spoken texts.
        Screens.besideScreenReader();
    }

    @Test
    public void homeListEntersASectionThatSpeaks() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AEApplication);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] rows = {R.string.home_projects_new, R.string.home_project_all, R.string.home_projects_manager, R.string.home_tools,
                R.string.home_ai_music, R.string.home_ai_audio, R.string.home_ai_source_separation, R.string.home_help,
                R.string.mine_person_center, R.string.home_settings, R.string.check_update, R.string.about};
        // row returns a list index, or -1 when the id is absent, so each of the 12 ids must sit at
        // its exact position; reordering the home list fails here.
        for (int i = 0; i < rows.length; i++) assertEquals(i, row(home, rows[i]));

        click(home, row(home, R.string.home_help));
        assertTrue(home.getCurrentFragment() instanceof HelpMainFragment);
        // until keeps idling the main looper for up to 20 seconds until some spoken text contains
        // the help prompt.
        until(() -> spoke("软件帮助"), "the help page's prompt");
    }

    @Test
    public void projectPathSetInSettingsIsTheOneFileManagerUses() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, row(home, R.string.home_settings));
        click(home, row(home, R.string.settings_project_path));
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "我的项目").getAbsolutePath();
        // input sets the latest dialog's name field, confirms it with a right fling and then idles
        // the looper.
        input(path);
        assertEquals(path, FileManager.getProjectDir());
        assertEquals(path, AppConfig.getInstance().getProjectPath());
        assertTrue(FileManager.getCreateProjectDir().startsWith(path));

        click(home, row(home, R.string.settings_project_record_ignore_decibel));
        input("45");
        assertEquals(45, AppConfig.getInstance().getRecordIgnoreDecibel());
    }

    @Test
    public void aDoublePressedSendKeyOpensOneNewProject() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, row(home, R.string.home_projects_new));
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(com.elvator.support.R.id.name);
        name.setText("新项目");
        // The two sends come back to back with no idling between them; after one second of idling
        // exactly one activity must have started, so the second getNextStartedActivity returns
        // null.
        dialog.onEditorAction(name, EditorInfo.IME_ACTION_SEND, null);
        dialog.onEditorAction(name, EditorInfo.IME_ACTION_SEND, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(home).getNextStartedActivity());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}

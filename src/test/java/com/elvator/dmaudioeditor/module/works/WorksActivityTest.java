/*
 * Drives the saved-projects screen end to end under Robolectric. Each test first makes real
 * projects by running AudioEditorActivity through setup and teardown with a projectName extra. It
 * then opens WorksActivity, waits for the rows and clicks through them. The titled helper finds
 * rows by their title text, and every click target is looked up again because clicking a project
 * row turns the list into that row's actions. Results are checked on disk under
 * FileManager.getCreateProjectDir, in HAEAudioManager's current project and in the spoken tips.
 */
package com.elvator.dmaudioeditor.module.works;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.confirm;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.module.project.AudioEditorActivity;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** 历史编辑 (WorksActivity): the saved projects, continue editing, delete. */
@RunWith(RobolectricTestRunner.class)
public class WorksActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of the Screens.spoke checks at the end of each test.
        Screens.listen();
    }

    /**
     * Returns the index of the first list item whose title contains text, or -1 when none does;
     * String.valueOf turns a null title into the text null instead of throwing.
     */
    private static int titled(WorksActivity w, String text) {
        for (int i = 0; i < w.getListItems().size(); i++) {
            ListItem it = w.getListItems().get(i);
            if (String.valueOf(it.getCommonTitle()).contains(text)) return i;
        }
        return -1;
    }

    @Test
    public void listsSavedProjectOpensItAndDeletesIt() throws Exception {
        // a project saved by leaving the editor
        Intent open = new Intent(Robolectric.setupActivity(WorksActivity.class), AudioEditorActivity.class).putExtra("projectName", "旧工程");
        // Tearing the editor down is what leaves project.json behind, which the next lines check
        // before the list screen is opened.
        Robolectric.buildActivity(AudioEditorActivity.class, open).setup().pause().stop().destroy();
        File dir = new File(FileManager.getCreateProjectDir(), "旧工程");
        assertTrue(new File(dir, "project.json").isFile());

        WorksActivity w = Robolectric.buildActivity(WorksActivity.class).setup().get();
        // The list fills asynchronously, so the test polls until the row is there before clicking
        // it.
        until(() -> titled(w, "旧工程") >= 0, "the project row");
        click(w, titled(w, "旧工程"));
        click(w, titled(w, "继续编辑"));
        // The continue-editing action starts the editor; building it from that intent shows the
        // project name is carried through to HAEAudioManager.
        Intent next = shadowOf(w).getNextStartedActivity();
        ActivityController<AudioEditorActivity> editor = Robolectric.buildActivity(AudioEditorActivity.class, next).setup();
        assertEquals("旧工程", HAEAudioManager.getInstance().getProjectName());
        editor.pause().stop().destroy();

        click(w, titled(w, "旧工程"));
        click(w, titled(w, "删除"));
        confirm();
        // Deleting removes the whole project folder, not only its project.json.
        assertFalse(dir.exists());
        assertTrue(Screens.spoke("删除成功"));
    }

    @Test
    public void clearAllDeletesEveryProject() throws Exception {
        for (String name : new String[]{"工程甲", "工程乙"}) {
            Intent open = new Intent(Robolectric.setupActivity(WorksActivity.class), AudioEditorActivity.class).putExtra("projectName", name);
            Robolectric.buildActivity(AudioEditorActivity.class, open).setup().pause().stop().destroy();
        }
        WorksActivity w = Robolectric.buildActivity(WorksActivity.class).setup().get();
        until(() -> titled(w, "工程甲") >= 0 && titled(w, "工程乙") >= 0, "both project rows");
        // Any project row opens the action list; clearing then removes the entire project root,
        // not just this row's project, and closes the screen.
        click(w, titled(w, "工程乙"));
        click(w, titled(w, "清空"));
        confirm();
        assertFalse(new File(FileManager.getCreateProjectDir()).exists());
        assertTrue(Screens.spoke("清空成功"));
        assertTrue(w.isFinishing());
    }
}

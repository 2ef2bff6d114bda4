/*
 * Drives the help section of MainActivity under Robolectric, from the home list to docs, search
 * and lectures. A class hook starts BackendServer once, and each test calls Screens.listen before
 * it builds any screen. openHelpDocs walks into the doc list and waits for the three root entries.
 * titles and rowOf read the activity's current list so the tests can wait on counts and tap rows
 * by their text. One test covers paging, opening and saving a doc, search and the lecture player.
 * The other checks the message spoken when a search finds nothing.
 */
package com.elvator.dmaudioeditor.module.help;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.input;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.EditorTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** 软件帮助 from the home list, against the stand-in backend's help docs and lectures. */
@RunWith(RobolectricTestRunner.class)
public class HelpMainFragmentTest {

    /**
     * Runs once before any activity is built, so every request the screens make in this class goes
     * to the same running server.
     */
    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Before
    public void speech() {
        Screens.listen();
    }

    /**
     * Sets up MainActivity, taps the help row and then the docs row, and waits until the list
     * holds three content titles, so callers start from the root doc list.
     */
    private static MainActivity openHelpDocs() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, row(a, R.string.home_help));
        click(a, row(a, R.string.help_doc));
        until(() -> titles(a).size() == 3, "the root doc list");
        return a;
    }

    /**
     * Only BaseListItem rows are kept. The counts the tests wait on therefore count content rows
     * alone, whatever command rows share the list.
     */
    private static List<String> titles(MainActivity a) {
        return a.getListItems().stream().filter(i -> i instanceof BaseListItem)
                .map(i -> ((BaseListItem<?>) i).getItem()).collect(Collectors.toList());
    }

    /**
     * Returns the index in the full list, command rows included, because click takes that
     * position. It returns -1 when no BaseListItem has exactly this title.
     */
    private static int rowOf(MainActivity a, String title) {
        List<ListItem> items = a.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof BaseListItem && title.equals(((BaseListItem<?>) items.get(i)).getItem())) return i;
        }
        return -1;
    }

    @Test
    public void docsPageSearchOpenAndLectures() throws Exception {
        MainActivity a = openHelpDocs();
        // a folder opens its child list, paged by ten
        click(a, rowOf(a, "AI音乐使用说明"));
        // Ten titles plus a next-page row mark the first page. The three on page 2 give the folder
        // 10 + 3 = 13 docs.
        until(() -> titles(a).size() == 10 && row(a, R.string.nextpage) >= 0, "page 1 of the music docs");
        click(a, row(a, R.string.nextpage));
        until(() -> titles(a).size() == 3 && row(a, R.string.previouspage) >= 0, "page 2");
        click(a, rowOf(a, "如何全轨声曲分离"));
        // getNextStartedActivity pops the intent the doc row launched, and the editor below is
        // built from that same intent.
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra(ContentDetailEditor.EXTRA_CONTENTDETAIL).contains("全轨声曲分离"));
        // the doc's 超级编辑菜单 → 保存到文件: with no file service installed the editor writes the file itself
        ContentDetailEditor doc = Robolectric.buildActivity(ContentDetailEditor.class, editor).setup().get();
        EditorTestSupport.longPress(doc, KeyEvent.KEYCODE_ENTER);
        EditorTestSupport.click(EditorTestSupport.latestDialog(), com.elvator.editor.R.string.save_to_file);
        input("分离说明");
        EditorTestSupport.click(EditorTestSupport.latestDialog(), 0);
        // The saved file is the name typed above plus .txt, in the 点明记事 folder of external
        // storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "点明记事/分离说明.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("全轨声曲分离"));
        doc.finish();

        a.back();
        // Back leaves the folder's page, and the wait holds until the search row of the root list
        // is there again.
        until(() -> row(a, R.string.search) >= 0, "the root list");
        click(a, row(a, R.string.search));
        input("分离");
        // The query 分离 matches four docs, one of them 分离模型介绍.
        until(() -> titles(a).contains("分离模型介绍") && titles(a).size() == 4, "the search results");

        a.back();
        click(a, row(a, R.string.help_tips));
        until(() -> titles(a).size() == 4, "the lecture list");
        click(a, rowOf(a, "音频编辑入门"));
        // The lecture row starts a player whose extras carry the title under name and a path
        // ending in /lecture/1.wav.
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals("音频编辑入门", player.getStringExtra("name"));
        assertTrue(player.getStringExtra("path").endsWith("/lecture/1.wav"));
    }

    @Test
    public void searchFindingNothingSaysSo() throws Exception {
        MainActivity a = openHelpDocs();
        click(a, row(a, R.string.search));
        input("没有这样的文档");
        until(() -> spoke("暂无帮助"), "the empty-search message");
        // After a search with no match, the screen stays on the doc list fragment.
        assertTrue(a.getCurrentFragment() instanceof HelpDocListFragment);
    }
}

/*
 * Exercises the super editor ContentDetailEditor as the app opens it: a plain Activity host calls
 * ContentDetailEditor.start, and the intent it starts is used to build the editor under
 * Robolectric. Tests drive it with key taps and long presses, open its menu with a long press on
 * Enter, and fill InputDialogs and confirm them with a right fling. They then check the text,
 * cursor, clipboard, speech, written files and started intents. Some actions sit behind a spoken
 * notice, and tests reach them by calling the editor's own methods by name through call. The file
 * tests rely on HistoryManager keeping the opened files and their read positions.
 */
package com.elvator.editor;

import static com.elvator.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvator.common.FileExplorer;
import com.elvator.common.Util2;
import com.elvator.notepad.NoteProvider;
import com.elvator.support.app.InputDialog;
import com.elvator.support.file.DirectorySelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The super editor, entered through ContentDetailEditor.start as the app's screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailEditorTest {
    private Application app;
    /** The screen that opens the editor, as the app's fragments do from their activity. */
    private Activity host;

    @Before
    public void setUp() {
        // The application is kept for clipboard, files-dir, package manager and content resolver
        // use in the tests.
        app = speakThroughStandIn();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ContentDetailEditor open(String content) {
        ContentDetailEditor.start(host, content, "测试编辑器界面");
        // start only launches through the host, so the editor is built from the host's next
        // started intent.
        return Robolectric.buildActivity(ContentDetailEditor.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static DMEditText text(Activity editor) {
        return editor.findViewById(R.id.text);
    }

    private static MenuDialog menu(Activity editor) {
        // A long press on Enter opens the editor's menu, which is then picked up as the latest
        // dialog.
        longPress(editor, KeyEvent.KEYCODE_ENTER);
        return latestDialog();
    }

    private static void input(String text) {
        InputDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        // A right fling confirms the typed value, and idle then runs whatever the dialog posted.
        dialog.onFlingRight();
        idle();
    }

    @Test
    public void movesByCharacterAndByLineSkippingEmptyLines() {
        ContentDetailEditor editor = open("第一行\n第二行\n\n第三行");
        tap(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        // In 第一行\n第二行\n\n第三行, line two starts at 4 and the empty line is the lone newline at 8, so
        // the next down skips it to 9, and a right move then gives 10.
        assertEquals(4, text(editor).getSelectionStart());
        tap(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(9, text(editor).getSelectionStart());
        assertTrue(spoken().contains("第三行"));
        tap(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(10, text(editor).getSelectionStart());
        tap(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        // On the last line, another down only speaks the end notice.
        assertTrue(spoken().contains("已到末尾"));
        longPress(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(spoken().contains("按航拆分"));
    }

    @Test
    public void selectsCopiesAndCuts() throws Exception {
        ContentDetailEditor editor = open("甲乙丙丁");
        tap(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        click(menu(editor), R.string.selection_start);
        tap(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        click(menu(editor), R.string.copy_selection);
        // With the anchor placed after one right move and the cursor one further, the copy yields
        // the two middle characters 乙丙; the cut later takes out the same two, leaving 乙丙 on the
        // clipboard.
        assertEquals("乙丙", Util2.getClipboardContent(app));
        click(menu(editor), R.string.selection_start);
        tap(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        click(menu(editor), R.string.shear_selection);
        assertEquals("甲丁", text(editor).getText().toString());
        assertEquals("乙丙", Util2.getClipboardContent(app));
    }

    @Test
    public void gateSpeaksItsNoticeAndBlocksQuickEdit() throws Exception {
        ContentDetailEditor editor = open("a b c");
        MenuDialog menu = menu(editor);
        click(menu, R.string.quit_edit);
        assertTrue(spoken().contains("此功能需商业版点明软件支持"));
        // The gated item speaks the notice and leaves the menu on its top prompt.
        assertEquals("超级编辑菜单", currentFragment(menu).getPrompt());
    }

    @Test
    public void findReplaceAndCleanUpsPastTheGate() throws Exception {
        ContentDetailEditor editor = open("甲 乙\n甲 丙");
        MenuDialog menu = menu(editor);
        // Calling enterQuitEdit directly opens the edit submenu past the gate.
        call(editor, "enterQuitEdit", menu);
        click(menu, R.string.replace);
        // The first input is the text to find and the second is its replacement.
        input("甲");
        input("丁");
        MenuDialog.MenuFragment results = currentFragment(menu);
        assertEquals(3, items(menu).size());
        click(menu, -1);
        results.onFlingRight();
        idle();
        ((com.elvator.support.app.ConfirmDialog) latestDialog()).onFlingRight();
        idle();
        assertEquals("丁 乙\n丁 丙", text(editor).getText().toString());

        menu = menu(editor);
        call(editor, "enterQuitEdit", menu);
        click(menu, R.string.rm_spaces);
        // Removing spaces keeps the newline: only the two spaces go.
        assertEquals("丁乙\n丁丙", text(editor).getText().toString());
    }

    @Test
    public void extractsNumbersWithTheirActionMenu() throws Exception {
        ContentDetailEditor editor = open("请致电13912345678，或发邮件到 a.b@mail.com");
        MenuDialog menu = menu(editor);
        call(editor, "entreExtractContent", menu);
        click(menu, R.string.extract_tel);
        assertEquals("13912345678", items(menu).get(0).getCommonTitle());
        // Picking an extracted number opens a submenu of actions on it; its item 2 dials the
        // number with ACTION_CALL and a tel: URI.
        menu.onItemClick(null, null, 0, 0);
        idle();
        assertEquals("提取结果操作界面", currentFragment(menu).getPrompt());
        click(menu, 2);
        Intent call = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13912345678"), call.getData());
    }

    @Test
    public void jumpsToLineCountsAndShares() throws Exception {
        ContentDetailEditor editor = open("一\n二二\n三三三\n四");
        MenuDialog menu = menu(editor);
        assertEquals("共4行，10字，当前第1行，第0字", item(menu, R.string.count_line_charater).cmdStr);
        click(menu, R.string.line_switch);
        input("3");
        assertEquals(5, text(editor).getSelectionStart());

        click(menu(editor), R.string.share);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // Share wraps an ACTION_SEND carrying the whole text inside a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("一\n二二\n三三三\n四", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensFilesKeepingHistoryAndReadPosition() throws Exception {
        File dir = new File(app.getFilesDir(), "docs");
        dir.mkdirs();
        File first = new File(dir, "一.txt");
        File second = new File(dir, "二.txt");
        Files.write(first.toPath(), "第一段\n第二段\n第三段".getBytes(StandardCharsets.UTF_8));
        // The second file is GBK-encoded, so reading its text back unchanged shows the editor
        // decoded it.
        Files.write(second.toPath(), "另一个文件".getBytes("GBK"));

        ContentDetailEditor.start(host, first);
        ActivityController<ContentDetailEditor> controller = Robolectric.buildActivity(ContentDetailEditor.class, shadowOf(host).getNextStartedActivity()).setup();
        ContentDetailEditor editor = controller.get();
        // The file loads asynchronously, so the test waits for text before moving.
        waitFor(() -> text(editor).length() > 0);
        tap(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        // Pausing saves the history entry and the read record; after one down the cursor sits at
        // 4, the start of 第二段, stored as element 2 of the record.
        controller.pause();
        assertEquals(first.getAbsolutePath(), new HistoryManager().getHistorys().get(0));
        assertEquals(4, new HistoryManager().getReadRecord(first)[2]);

        ContentDetailEditor.start(host, first);
        ContentDetailEditor again = Robolectric.buildActivity(ContentDetailEditor.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Reopening restores the saved cursor once the load finishes.
        waitFor(() -> text(again).getSelectionStart() == 4);
        assertEquals(4, text(again).getSelectionStart());

        click(menu(again), R.string.open_file);
        Intent pick = lastStartedForResult(again);
        assertEquals(FileExplorer.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("InvokeType", 0));
        // Returning a path makes the editor start a new editor for that file and finish itself.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FilePathName", second.getAbsolutePath()));
        Intent reopened = shadowOf(again).getNextStartedActivity();
        assertEquals(second.getAbsolutePath(), reopened.getStringExtra(ContentDetailEditor.EXTRA_CONTENTFILE));
        assertTrue(again.isFinishing());
        ContentDetailEditor third = Robolectric.buildActivity(ContentDetailEditor.class, reopened).setup().get();
        waitFor(() -> text(third).length() > 0);
        assertEquals("另一个文件", text(third).getText().toString());
    }

    @Test
    public void savesToTheDefaultFolderAndThroughSaveAs() throws Exception {
        ContentDetailEditor editor = open("要保存的文字");
        click(menu(editor), R.string.save_to_file);
        input("笔记");
        // Option 0 of the follow-up dialog writes into 点明记事 under external storage, named from the
        // input plus .txt.
        click(latestDialog(), 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "点明记事/笔记.txt");
        assertEquals("要保存的文字", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        File folder = new File(app.getFilesDir(), "chosen");
        folder.mkdirs();
        click(menu(editor), R.string.save_as);
        input("另存");
        // Option 1 instead opens DirectorySelector, and the file is written into the folder it
        // returns.
        click(latestDialog(), 1);
        Intent pick = lastStartedForResult(editor);
        assertEquals(DirectorySelector.class.getName(), pick.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FilePathName", folder.getAbsolutePath()));
        assertEquals("要保存的文字", new String(Files.readAllBytes(new File(folder, "另存.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesAsNoteThenToTheCloudClipboard() throws Exception {
        // startTextServices returns the base URL of the service whose admin/clips listing is read
        // below.
        String server = startTextServices();
        PackageInfo notepad = new PackageInfo();
        notepad.packageName = "com.elvator.notepad";
        notepad.versionCode = 4200;
        // Makes the notepad package look installed before saving as a note.
        shadowOf(app.getPackageManager()).installPackage(notepad);

        // Registers NoteProvider under the dmnote authority, which the query below reads.
        Robolectric.setupContentProvider(NoteProvider.class, "dmnote");
        ContentDetailEditor editor = open("云端记事");
        click(menu(editor), R.string.save_as_note);
        input("标题二");
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dmnote/note"), null, "title=?", new String[]{"标题二"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("云端记事", c.getString(c.getColumnIndex("content")));
        }

        Account account = new Account("listener", "com.elvator.account");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The cloud clipboard upload carries this account's auth token, checked in the server's
        // record.
        AccountManager.get(app).setAuthToken(account, "com.elvator.account", "token-1");
        click(menu(editor), R.string.save_cloudclipboard);
        // The upload is asynchronous, and a failed request while polling counts as not there yet.
        waitFor(() -> {
            try {
                return get(server + "/admin/clips").contains("云端记事");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(get(server + "/admin/clips").contains("\"token\":\"token-1\""));
        waitFor(() -> spoken().contains("同步到云剪贴板成功"));
        assertTrue(spoken().contains("同步到云剪贴板成功"));
    }

    @Test
    public void translatesPastTheGateOntoTheClipboard() throws Exception {
        startTextServices();
        ContentDetailEditor editor = open("你好");
        click(menu(editor), R.string.cn_en_traslate);
        assertTrue(spoken().contains("此功能需商业版点明软件支持"));
        // The gate stops the action before any AsyncTaskDialog is shown.
        assertFalse(latestDialog() instanceof com.elvator.support.app.AsyncTaskDialog);

        // startTranslation is called directly to get past the gate, and the service's reply lands
        // on the clipboard.
        call(editor, "startTranslation", "你好");
        waitFor(() -> "EN: 你好".equals(Util2.getClipboardContent(app)));
        assertEquals("EN: 你好", Util2.getClipboardContent(app));
    }

    @Test
    public void refusesToSaveEmptyTextWithoutAName() throws Exception {
        ContentDetailEditor editor = open("");
        click(menu(editor), R.string.save_to_file);
        input("");
        // An empty name is rejected with a spoken message, and no .txt file is written.
        assertTrue(spoken().contains("保存失败，文件名不合法！"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "点明记事/.txt").exists());
    }

    @Test
    public void keepsTheSelectionAnchorWhenPagingBackInALongFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // Each line is a two-letter label, 997 x's and a newline, 1000 characters in all, so
            // line i starts at i*1000 and the 200 lines make 200000 characters; labels run from AA
            // to HR.
            sb.append((char) ('A' + i / 26)).append((char) ('A' + i % 26));
            for (int j = 0; j < 997; j++) {
                sb.append('x');
            }
            sb.append('\n');
        }
        String content = sb.toString();
        File file = new File(app.getFilesDir(), "长文.txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Reopened on the window 100000..150000 with the cursor at the start of line 149.
        new HistoryManager().setReadRecord(file, 100000, 150000, 49000);

        ContentDetailEditor.start(host, file);
        ContentDetailEditor editor = Robolectric.buildActivity(ContentDetailEditor.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Waiting on 49000 confirms that the in-window offset, not the absolute one, is what gets
        // restored.
        waitFor(() -> text(editor).getSelectionStart() == 49000);
        click(menu(editor), R.string.selection_start);
        for (int i = 0; i < 46; i++) {
            tap(editor, KeyEvent.KEYCODE_DPAD_UP);
        }
        click(menu(editor), R.string.copy_selection);
        String copied = Util2.getClipboardContent(app);
        // Only the end is fixed: wherever the copy starts, its last character must be the anchor's
        // at absolute offset 149000, so the anchor kept its place.
        assertEquals(content.substring(149001 - copied.length(), 149001), copied);
    }
}

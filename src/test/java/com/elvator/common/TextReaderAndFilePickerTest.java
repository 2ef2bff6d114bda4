/*
 * Checks under Robolectric that Fusion.openTextDetail starts ContentDetailView with the given
 * text, and that arrow keys and a leading spaced phone number give the expected selection. It also
 * checks that the editor's open-history menu launches FileExplorer, which lists a folder and
 * returns the path of the chosen file. Each test builds the next activity directly from the intent
 * the previous step started.
 */
package com.elvator.common;

import static com.elvator.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.HistoryManager;
import com.elvator.editor.MenuDialog;
import com.elvator.support.Fusion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The text reader opened through Fusion.openTextDetail, and the file picker as the editor starts it. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderAndFilePickerTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the speech setup from EditorTestSupport.
        speakThroughStandIn();
    }

    @Test
    public void readerShowsTheTextAndMovesByCharacter() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fusion.openTextDetail(host, "你好世界");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ContentDetailView.class.getName(), intent.getComponent().getClassName());
        ContentDetailView reader = Robolectric.buildActivity(ContentDetailView.class, intent).setup().get();
        EditText text = reader.findViewById(R.id.text);
        assertEquals("你好世界", text.getText().toString());

        reader.onKeyListener.onKey(text, KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        reader.onKeyListener.onKey(text, KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        // After two right-arrow presses the selection spans offsets 1 to 2, which is exactly the
        // second character 好.
        assertEquals(1, text.getSelectionStart());
        assertEquals(2, text.getSelectionEnd());
    }

    @Test
    public void readerHighlightsASpacedPhoneNumberAtTheStart() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fusion.openTextDetail(host, "1234 5678，请回电");
        ContentDetailView reader = Robolectric.buildActivity(ContentDetailView.class, shadowOf(host).getNextStartedActivity()).setup().get();
        EditText text = reader.findViewById(R.id.text);
        assertEquals(0, text.getSelectionStart());
        // "1234 5678" is 4 + 1 + 4 = 9 characters, so end 9 includes the inner space and stops
        // before the full-width comma.
        assertEquals(9, text.getSelectionEnd());
    }

    @Test
    public void pickerListsTheFolderAndReturnsThePickedFile() throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "books");
        dir.mkdirs();
        File book = new File(dir, "书.txt");
        Files.write(book.toPath(), "内容".getBytes("UTF-8"));
        // A second, non-text file in the same folder; the single-item check below shows that only
        // one of the two files is listed.
        Files.write(new File(dir, "歌.mp3").toPath(), new byte[]{1});
        new HistoryManager().add(book.getAbsolutePath());

        ContentDetailEditor editor = openEditor("正文");
        longPress(editor, KeyEvent.KEYCODE_ENTER);
        MenuDialog menu = latestDialog();
        // Enters the open-history screen from the long-press menu; position 0, a right fling and
        // item 2 then lead to the picker.
        call(editor, "enterOpenHistoryManager", menu);
        menu.mListView.setSelectedPosition(0, false, false);
        currentFragment(menu).onFlingRight();
        idle();
        click(menu, 2);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorer.class.getName(), pick.getComponent().getClassName());

        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, pick).setup().get();
        assertEquals(1, explorer.mItemList.size());
        explorer.levelClickListener.onItemClick(null, null, 0, 0);
        // Choosing item 0 must finish the explorer with RESULT_OK and put the book's absolute path
        // in the extra FilePathName.
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(book.getAbsolutePath(), shadowOf(explorer).getResultIntent().getStringExtra("FilePathName"));
        assertTrue(explorer.isFinishing());
    }
}

package com.elvator.editor;

import static com.elvator.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.CmdListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The teleprompter, entered as the editor's enterTeleprompter does once past the evaluation gate. */
@RunWith(RobolectricTestRunner.class)
public class TeleprompterTest {
    private ContentDetailEditor editor;
    private ActivityController<TeleprompterActivity> controller;
    private TeleprompterActivity teleprompter;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        speakThroughStandIn();
        editor = openEditor("第一句。第二句。第三句。");
        SplitManager manager = new SplitManager(false);
        CharSequence text = ((DMEditText) editor.findViewById(R.id.text)).getText();
        // The list the split produces reaches start through the callback as msg, together with 0
        // and 6; the next line reads the intent that start recorded.
        manager.requestSplitItems(editor, text, manager.getCurSplitMode().getReg(),
                msg -> TeleprompterActivity.start(editor, manager, (List<CmdListItem>) msg, 0, 6));
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(TeleprompterActivity.class, intent).setup();
        teleprompter = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void volumeKeysReadOneSegmentOrReadOnWithTheDelay() {
        tap(teleprompter, KeyEvent.KEYCODE_VOLUME_DOWN);
        // A short volume-down reads only the next segment, speaking it with tts0 and queue mode 2,
        // and moves the selection to index 1.
        assertTrue(spoken().contains("[speak tts0 q2] 第二句。"));
        assertEquals(1, teleprompter.mListView.getSelectedPosition());

        longPress(teleprompter, KeyEvent.KEYCODE_VOLUME_UP);
        longPress(teleprompter, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The clock is advanced four seconds so the delayed read-on step speaks the third
        // sentence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(spoken().contains("[speak tts0 q2] 第三句。"));
        assertEquals(2, teleprompter.mListView.getSelectedPosition());

        teleprompter.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(teleprompter).getResultCode());
        // 8 is where the third sentence starts in the text, after two four-character sentences.
        assertEquals(8, shadowOf(teleprompter).getResultIntent().getIntExtra(TeleprompterActivity.EXTRA_FOCUS_INDEX, -1));
    }

    @Test
    public void turningTheScreenKeepsTheSegments() {
        // recreate destroys and rebuilds the activity as a configuration change does. Stepping
        // afterwards from index 0 to 1 shows the segment list was kept.
        teleprompter = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(teleprompter, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, teleprompter.mListView.getSelectedPosition());
        assertTrue(spoken().contains("[speak tts0 q2] 第二句。"));
    }
}

/*
 * Robolectric tests of the settings screen that the editor opens. setUp opens the editor,
 * long-presses DPAD left, and builds the settings activity from the intent that press started, so
 * the screen gets whatever the editor put in it. Each test clicks rows of the current list page by
 * command id or by title. It then checks stored values by reading them back through a new
 * SplitManager or the static inVoicePreference, not through the screen.
 */
package com.elvator.editor;

import static com.elvator.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.common.SelectorWidget;
import com.elvator.support.app.NumberPickDialog;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DMEditorSettings as the editor opens it (long press of DPAD left), with its pickers and voice pages. */
@RunWith(RobolectricTestRunner.class)
public class EditorSettingsTest {
    private DMEditorSettings settings;

    @Before
    public void setUp() {
        speakThroughStandIn();
        ContentDetailEditor editor = openEditor("正文");
        longPress(editor, KeyEvent.KEYCODE_DPAD_LEFT);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        settings = Robolectric.buildActivity(DMEditorSettings.class, intent).setup().get();
    }

    @Test
    public void storesSchemesSeparatorsEmptyLinesAndTextSize() {
        // A new SplitManager reads the stored value, so false here shows the click was saved and
        // not only shown.
        clickCmd(settings, R.string.hide_empty_lines);
        assertFalse(new SplitManager(true).isSkipEmptyLine());

        clickCmd(settings, R.string.split_settings);
        clickTitled(settings, "自定义拆分");
        // On the custom-split page, rows are matched by the small ids 0, 1 and 5 rather than by
        // string resources; the first choice alone already makes scheme 3 valid.
        clickCmd(settings, 0);
        assertTrue(new SplitManager(true).getSpiltModes().get(3).isValid());
        clickTitled(settings, "自定义拆分");
        clickCmd(settings, 1);
        clickCmd(settings, 5);
        // The check comes only after the right fling on this page, and the separator it reads back
        // includes the choices made here.
        settings.getCurrentFragment().onRightFling();
        assertEquals("，。\n！", new SplitManager(true).getSpiltModes().get(3).getSeperator());
        // Two backs leave the separator page and the split-settings page, returning to the first
        // list, where the text-size row is.
        settings.back();
        settings.back();

        clickCmd(settings, R.string.text_size_settings);
        // On the text-size page the row ids are the sizes themselves, so clicking id 32 stores 32.
        clickCmd(settings, 32);
        assertEquals(32, new SplitManager(false).getTextSize());
    }

    @Test
    public void teleprompterDelayThroughSelectorWidget() {
        clickCmd(settings, R.string.teleprompter_settings);
        clickCmd(settings, R.string.teleprompter_delay_setting);
        // Robolectric records the start instead of launching it. The test builds the
        // SelectorWidget from that intent and hands its result back with receiveResult, which
        // reaches the settings screen's onActivityResult.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(SelectorWidget.class.getName(), pick.getComponent().getClassName());

        SelectorWidget selector = Robolectric.buildActivity(SelectorWidget.class, pick).setup().get();
        // One step down lands on the entry spoken as a 1.8-second interval with a sample line, and
        // ENTER returns that entry's index, 6, in SelectResult1.
        tap(selector, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(spoken().contains("间隔1.8秒：锄禾日当午"));
        tap(selector, KeyEvent.KEYCODE_ENTER);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(6, result.getIntExtra("SelectResult1", -1));

        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(6, new SplitManager(false).getTeleprompterDelayLevel());
        // Level 6 is kept both as the level and as 1800 milliseconds, the same 1.8 seconds the
        // selector spoke.
        assertEquals(1800, new SplitManager(false).getTeleprompterDelay());
    }

    @Test
    public void voicePagesStoreTheChoiceAndRebuildThePrefix() {
        clickCmd(settings, R.string.teleprompter_settings);
        clickCmd(settings, R.string.voice_vol_settings);
        // On the voice page the row ids are the InVoiceEngine ordinals.
        clickCmd(settings, InVoiceEngine.SingleVoice.ordinal());
        assertEquals(InVoiceEngine.SingleVoice, SplitManager.inVoicePreference.getInVoiceEngine());

        clickTitled(settings, "语速");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(SelectorWidget.class.getName(), pick.getComponent().getClassName());
        // The selector result 7 is stored under the key speed and appears as [s7] in the prefix.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", 7));
        assertEquals(7, SplitManager.inVoicePreference.getInt("speed", 0));
        assertTrue(InVoiceHelper.getPrefix().contains("[s7]"));

        // 使用火山自然语音: the screen reader's voice page answers, and the voice's own settings open over the list
        settings.back();
        clickCmd(settings, InVoiceEngine.ByteDanceVoice.ordinal());
        // This engine starts another activity for result, and the stored engine is checked only
        // after an OK result with an empty intent comes back.
        Intent engine = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(engine, Activity.RESULT_OK, new Intent());
        assertEquals(InVoiceEngine.ByteDanceVoice, SplitManager.inVoicePreference.getInVoiceEngine());
        clickTitled(settings, "语速");
        // With this engine, the speed row opens a NumberPickDialog instead of the selector. One
        // step up and a right fling leave [s5] in the engine's own prefix once idle runs what was
        // posted.
        NumberPickDialog speed = latestDialog();
        speed.onScrollUp(1);
        speed.onFlingRight();
        idle();
        assertTrue(SplitManager.inVoicePreference.getBytedanceTtsPrefix().contains("[s5]"));
    }
}

package com.elvator.dmaudioeditor.module.project.utils;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.support.app.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 检查更新 from the home list, against the version the stand-in backend reports. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoUtilTest {

    @Test
    public void upToDateThenOffersTheNewerVersion() throws Exception {
        BackendServer.admin("update", "vc", "1", "note", "当前版本");
        Screens.listen();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, row(a, R.string.check_update));
        until(() -> spoke("当前已经是最新版本了"), "the up-to-date message");
        Dialog before = ShadowDialog.getLatestDialog();
        assertFalse(before instanceof ConfirmDialog && before.isShowing());

        BackendServer.admin("update", "vc", "2", "note", "修复了导出的问题");
        click(a, row(a, R.string.check_update));
        until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(),
                "the update offer");
        until(() -> spoke("有新版本啦!\n修复了导出的问题"), "the spoken offer");
        assertTrue(spoke("开始更新"));
    }
}

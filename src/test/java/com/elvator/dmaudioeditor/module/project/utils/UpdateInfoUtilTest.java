/*
 * Checks the home list's update row against the version code the backend reports. A code of 1 is
 * answered only with the spoken up-to-date message and no showing confirm dialog. After the
 * backend reports a code of 2 on the same activity, the same row brings up a confirm dialog and a
 * spoken offer carrying the release note. Accepting the offer, with a package file already in the
 * downloads folder, must start an activity whose data is a content URI typed as an Android package
 * archive. Screens.listen runs before the activity is built and before any spoke() check.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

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

import java.io.File;
import java.nio.file.Files;

/** 检查更新 from the home list, against the version the stand-in backend reports. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoUtilTest {

    @Test
    public void upToDateThenOffersTheNewerVersion() throws Exception {
        // Version code 1 is set before the activity exists, and the test expects it not to count
        // as newer than the installed app.
        BackendServer.admin("update", "vc", "1", "note", "当前版本");
        Screens.listen();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, row(a, R.string.check_update));
        until(() -> spoke("当前已经是最新版本了"), "the up-to-date message");
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or some other dialog; the check only rules out a showing
        // confirm dialog.
        assertFalse(before instanceof ConfirmDialog && before.isShowing());

        // Raising the code to 2 without rebuilding the activity makes the second click on the same
        // row find a newer version.
        BackendServer.admin("update", "vc", "2", "note", "修复了导出的问题");
        click(a, row(a, R.string.check_update));
        until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(),
                "the update offer");
        until(() -> spoke("有新版本啦!\n修复了导出的问题"), "the spoken offer");
        assertTrue(spoke("开始更新"));

        // accepted with the package already downloaded: it is handed to the installer through the app's FileProvider
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "音频编辑器_V1.2.apk");
        // The file holds only two bytes, because the test checks only the intent built for it and
        // never the content of the file.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        // Lets the app request package installs in the shadow package manager before the offer is
        // confirmed.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Screens.confirm();
        // The next started activity after the confirm is the install request; its scheme and MIME
        // type are what the two assertions read.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

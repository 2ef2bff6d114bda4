/*
 * Lists the files in a zipped raw help resource and opens the chosen one as text in
 * ContentDetailEditor. onCreate scans the archive once to collect the non-directory entries, then
 * shows them in a list fragment. A click reopens the resource and reads forward until it reaches
 * the entry with the same name, because a ZipInputStream can only be read sequentially. Any read
 * failure finishes the activity.
 */
package com.elvator.editor;

import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DMEditorHelps extends CommonListActivity {

    /**
     * The position in this list doubles as each item's command id, so it must not be reordered
     * between filling the list and handling a click.
     */
    private final List<ZipEntry> zipEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZipInputStream zipFile = null;
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.dmeditor_helps);
            zipFile = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            // Directory entries are skipped, so ids count files only; the stored entries are used
            // for their names.
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    zipEntries.add(zipEntry);
                }
            }
            // Reached only after the whole archive scans without error; an exception finishes the
            // activity before any list is shown.
            enterMainFragment();
        } catch (Exception e) {
            finish();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void enterMainFragment() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> list) {
                for (int i = 0; i < zipEntries.size(); i++) {
                    ZipEntry zipEntry = zipEntries.get(i);
                    String text = zipEntry.getName();
                    // The loop index becomes the item id that onCmdItemClicked uses to look the
                    // entry up again.
                    list.add(new CmdListItem(i, text));
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                ZipEntry zipEntry = zipEntries.get(item.cmdStrId);
                String content = getHelps(zipEntry.getName());
                ContentDetailEditor.start(mActivity, content, "");
            }

            @Override
            public String getPromptText() {
                return "超级编辑器帮助界面";
            }
        });
    }

    /**
     * Returns the named entry's bytes decoded with the platform default charset. It returns null
     * when no entry matches, and also on an exception, after the activity has been finished.
     */
    private String getHelps(String zipEntryName) {
        ZipInputStream zipFile = null;
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.dmeditor_helps);
            zipFile = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    if (TextUtils.equals(zipEntryName, zipEntry.getName())) {
                        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
                        try {
                            byte[] buffer = new byte[512];
                            int len;
                            // read returns −1 at the end of the current entry, so the copy stops
                            // there rather than running into the next entry.
                            while ((len = zipFile.read(buffer)) > 0) {
                                outSteam.write(buffer, 0, len);
                            }
                            return outSteam.toString();//返回
                        } finally {
                            outSteam.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            finish();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Drops the cached entries when the activity is destroyed.
        zipEntries.clear();
        super.onDestroy();
    }
}

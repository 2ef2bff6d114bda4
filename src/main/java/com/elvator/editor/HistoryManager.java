/*
 * Keeps a most-recent-first list of opened file paths, capped at 50, plus a map from absolute path
 * to a saved reading position. Both are loaded from SessionManager as JSON when the manager is
 * constructed. add, remove, clear and setReadRecord each write both keys back through save. Each
 * instance works on its own copy, so changes made through one instance are not seen by another
 * that is already constructed. openFile opens .txt files in ContentDetailEditor and hands other
 * files to the com.elvator.phoneapp viewer.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 超级编辑器打开文件的历史（最近打开的在前）及每个文件的阅读位置，保存在 SessionManager 中。
 */
public class HistoryManager {
    private static final String KEY_HISTORY = "dm_editor_history";
    private static final String KEY_READ_RECORDS = "dm_editor_read_records";
    private static final int MAX_HISTORY = 50;

    private final List<String> historys;
    private final JSONObject readRecords;

    public HistoryManager() {
        // When nothing has been stored yet, the defaults "[]" and "{}" give an empty list and an
        // empty map.
        historys = JSON.parseArray(SessionManager.getInstance().GString(KEY_HISTORY, "[]"), String.class);
        readRecords = JSON.parseObject(SessionManager.getInstance().GString(KEY_READ_RECORDS, "{}"));
    }

    public void add(String path) {
        // Removing first means a path that is opened again moves to the front instead of appearing
        // twice.
        historys.remove(path);
        historys.add(0, path);
        while (historys.size() > MAX_HISTORY) {
            // Entries that fall off the end take their reading record with them. For example,
            // adding a 51st path drops the oldest path and its record.
            readRecords.remove(historys.remove(historys.size() - 1));
        }
        save();
    }

    public void remove(String path) {
        historys.remove(path);
        readRecords.remove(path);
        save();
    }

    public void clear() {
        historys.clear();
        readRecords.clear();
        save();
    }

    public boolean isEmpty() {
        return historys.isEmpty();
    }

    public List<String> getHistorys() {
        // This is the live list; edits made through it are only persisted when a later mutation
        // calls save.
        return historys;
    }

    /**
     * {显示段开头, 显示段结尾, 显示段内的光标位置}；没有记录时为 null。
     */
    public int[] getReadRecord(File file) {
        List<Integer> record = readRecords.getObject(file.getAbsolutePath(), List.class);
        // A missing record or one without exactly three numbers gives null, so callers start from
        // the beginning.
        if (record == null || record.size() != 3) {
            return null;
        }
        return new int[]{record.get(0), record.get(1), record.get(2)};
    }

    public void setReadRecord(File file, int displayStart, int displayEnd, int pos) {
        readRecords.put(file.getAbsolutePath(), Arrays.asList(displayStart, displayEnd, pos));
        save();
    }

    /**
     * .txt 文件在超级编辑器中打开；其他文档交给读屏的文档查看界面。返回是否已打开。
     */
    public boolean openFile(Activity activity, String path) {
        File file = new File(path);
        // Both a missing path and a directory fail this check.
        if (!file.isFile()) {
            Fusion.syncForceTTS("文件不存在!");
            return false;
        }
        // Lower-casing with the English locale makes ".TXT" and ".PDF" match whatever the device
        // language is.
        String name = path.toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".txt")) {
            ContentDetailEditor.start(activity, file);
            // This branch returns without calling add.
            return true;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Restricting the intent to one package makes startActivity throw when that app is not
            // installed, which leads to the catch below.
            intent.setPackage("com.elvator.phoneapp");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            // Only .pdf is labelled as PDF; every other non-.txt file is sent as
            // application/msword.
            intent.setDataAndType(uri, name.endsWith(".pdf") ? "application/pdf" : "application/msword");
            intent.putExtra("url", file.getAbsolutePath());
            intent.putExtra("title", file.getName());
            intent.putExtra("isLocal", true);
            activity.startActivity(intent);
            // History is only updated after the viewer has started.
            add(path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("请安装新版点明安卓后再试！");
            return false;
        }
    }

    private void save() {
        SessionManager.getInstance().PString(KEY_HISTORY, JSON.toJSONString(historys));
        SessionManager.getInstance().PString(KEY_READ_RECORDS, JSON.toJSONString(readRecords));
    }
}

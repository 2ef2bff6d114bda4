/*
 * Maps rows of t_project_export to ProjectExportInfo and back, wrapping each read or write in an
 * RxJava Flowable, Single or Completable, so the database work runs only when subscribed and on
 * the scheduler the caller picks. All reads go through query, which returns rows sorted by
 * t_last_modify_time from newest to oldest. All writes go through values, which fills every column
 * except id.
 */
package com.elvator.dmaudioeditor.module.project.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * 导出记录表 t_project_export 的读写，按最后修改时间倒序
 */
public class ProjectExportDao {
    private static final String TABLE = "t_project_export";
    private static final String ORDER = "t_last_modify_time DESC";
    private final SQLiteOpenHelper helper;

    /**
     * Package-private; ProjectDbHandler builds it with itself as the helper.
     */
    ProjectExportDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public Flowable<List<ProjectExportInfo>> queryByType(int type) {
        // The stored type is a ProjectExportType ordinal, as the exclusions in queryAllModify
        // show, so callers pass an ordinal here.
        return Flowable.fromCallable(() -> query("t_export_type = ?", String.valueOf(type)));
    }

    /**
     * 我修改的：导出、录制、AI音乐、AI音源分离以外的记录
     */
    public Flowable<List<ProjectExportInfo>> queryAllModify() {
        // The four placeholders take the ordinals of the four excluded types; reordering the enum
        // would change these numbers and the meaning of rows already stored.
        return Flowable.fromCallable(() -> query("t_export_type NOT IN (?, ?, ?, ?)",
                String.valueOf(ProjectExportType.EXPORT.ordinal()), String.valueOf(ProjectExportType.RECORD.ordinal()),
                String.valueOf(ProjectExportType.AI_MUSIC.ordinal()), String.valueOf(ProjectExportType.AI_SEPARATION.ordinal())));
    }

    /** 没有该记录时以错误结束 */
    public Single<ProjectExportInfo> queryById(int id) {
        // first throws when no row matches, and the Single reports that as onError.
        return Single.fromCallable(() -> first(query("id = ?", String.valueOf(id))));
    }

    /** 没有该记录时以错误结束 */
    public Single<ProjectExportInfo> queryByFilePathAndType(String filePath, int type) {
        // If several rows match, the newest by t_last_modify_time is returned because query sorts
        // newest first.
        return Single.fromCallable(() -> first(query("t_file_path = ? AND t_export_type = ?", filePath, String.valueOf(type))));
    }

    public Completable insert(ProjectExportInfo info) {
        // The row id from insertOrThrow is written back into info, so the same object can later be
        // updated or deleted by id; a failed insert throws and ends the Completable with an error.
        return Completable.fromAction(() -> info.setId((int) helper.getWritableDatabase().insertOrThrow(TABLE, null, values(info))));
    }

    public Completable update(ProjectExportInfo info) {
        // Matches by id and rewrites all other columns from info; an id with no row changes
        // nothing and still completes.
        return Completable.fromAction(() -> helper.getWritableDatabase().update(TABLE, values(info), "id = ?",
                new String[]{String.valueOf(info.getId())}));
    }

    public Completable delete(ProjectExportInfo info) {
        return Completable.fromAction(() -> helper.getWritableDatabase().delete(TABLE, "id = ?",
                new String[]{String.valueOf(info.getId())}));
    }

    private static ProjectExportInfo first(List<ProjectExportInfo> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("没有该记录");
        }
        return list.get(0);
    }

    private List<ProjectExportInfo> query(String selection, String... args) {
        List<ProjectExportInfo> list = new ArrayList<>();
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, ORDER)) {
            while (c.moveToNext()) {
                ProjectExportInfo info = new ProjectExportInfo();
                // Columns are found by name with getColumnIndexOrThrow, so a missing column throws
                // instead of reading the wrong index.
                info.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                info.setFilePath(c.getString(c.getColumnIndexOrThrow("t_file_path")));
                info.setName(c.getString(c.getColumnIndexOrThrow("t_export_name")));
                info.setFormat(c.getString(c.getColumnIndexOrThrow("t_export_format")));
                info.setLastModifyTime(c.getLong(c.getColumnIndexOrThrow("t_last_modify_time")));
                info.setType(c.getInt(c.getColumnIndexOrThrow("t_export_type")));
                list.add(info);
            }
        }
        return list;
    }

    /**
     * id is left out, so insert lets SQLite assign it and update never changes it.
     */
    private static ContentValues values(ProjectExportInfo info) {
        ContentValues v = new ContentValues();
        v.put("t_file_path", info.getFilePath());
        v.put("t_export_name", info.getName());
        v.put("t_export_format", info.getFormat());
        v.put("t_last_modify_time", info.getLastModifyTime());
        v.put("t_export_type", info.getType());
        return v;
    }
}

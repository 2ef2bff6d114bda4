/*
 * Opens the app's SQLite database through one process-wide instance made on the first getInstance
 * call, and owns the one ProjectExportDao that reads and writes the export table. onCreate builds
 * that table when the database file is first created.
 */
package com.elvator.dmaudioeditor.module.project.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.dmaudioeditor.AEApplication;

/**
 * 工程数据库：只有导出记录表 t_project_export（实体 ProjectExportInfo）
 */
public class ProjectDbHandler extends SQLiteOpenHelper {
    private static final String DB_NAME = "dm_audio_editor.db";
    private static final int DB_VERSION = 1;

    private static ProjectDbHandler instance;
    /**
     * The DAO receives this helper and opens the database through it on each call.
     */
    private final ProjectExportDao projectExportDao = new ProjectExportDao(this);

    private ProjectDbHandler() {
        super(AEApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized so two threads calling at the same moment cannot build two helpers.
     */
    public static synchronized ProjectDbHandler getInstance() {
        if (instance == null) {
            instance = new ProjectDbHandler();
        }
        return instance;
    }

    public ProjectExportDao projectExportDao() {
        return projectExportDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_project_export (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "t_file_path TEXT, t_export_name TEXT, t_export_format TEXT, "
                + "t_last_modify_time INTEGER NOT NULL, t_export_type INTEGER NOT NULL)");
    }

    /**
     * The version is 1 and there are no upgrade steps; raising DB_VERSION would run this empty
     * method and leave the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

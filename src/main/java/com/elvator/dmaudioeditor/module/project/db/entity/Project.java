/*
 * Room entity for the project table, one row per project, keyed by a pid that the caller assigns.
 */
package com.elvator.dmaudioeditor.module.project.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "project"
)
public class Project {
    @PrimaryKey
    @ColumnInfo(name = "pid")
    public int pid;

    @ColumnInfo(name = "t_project_name")
    public String projectName;

    @ColumnInfo(name = "t_project_dir")
    public String projectDir;

    public long creationTime;

    @ColumnInfo(name = "lastModifyTime")
    public long lastModifyTime;


}

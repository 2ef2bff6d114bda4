/*
 * Room entity that maps one row of the audio_item table, with each public field stored as a
 * column.
 */
package com.elvator.dmaudioeditor.module.project.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "audio_item"
)
public class AudioItem {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "a_file_name")
    public String fileName;

    public int duration;

    @ColumnInfo(name = "a_main_began")
    public int mainBegan;

    @ColumnInfo(name = "a_main_ended")
    public int mainEnded;

    @ColumnInfo(name = "a_play_began")
    public int playBegan;

    @ColumnInfo(name = "a_play_ended")
    public int playEnded;

    /**
     * Shares its column name with Project's key, but no foreign key is declared.
     */
    @ColumnInfo(name = "pid")
    public int pid;

}

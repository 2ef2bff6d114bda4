/*
 * Room entity for the t_project_export table, one row per produced file. Lombok @Data generates
 * the getters and setters that toString and ProjectExportService use, and two extra methods format
 * a row for list display.
 */
package com.elvator.dmaudioeditor.module.project.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.dmaudioeditor.utils.TimeUtil;

import lombok.Data;

/**
 * 导出文件表  主钥采用整形
 */
@Entity(tableName = "t_project_export")
@Data
public class ProjectExportInfo {
    /**
     * Room treats 0 as unset and assigns the key on insert, so new rows leave id at 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int id;

    /**
     * ProjectExportService stores File.getAbsolutePath() here, and queryByFilePathAndType matches
     * on it.
     */
    @ColumnInfo(name = "t_file_path")
    public String filePath;

    //导出文件名
    @ColumnInfo(name = "t_export_name")
    public String name;

    //文件格式
    @ColumnInfo(name = "t_export_format")
    public String format;

    //文件最后修改时期
    @ColumnInfo(name = "t_last_modify_time")
    public long lastModifyTime;

    //文件类型
    @ColumnInfo(name = "t_export_type")
    public int type;  //参照 ProjectExportType

    @NonNull
    @Override
    public String toString() {
        return "ProjectExportInfo(id=" + this.getId() + ", filePath=" + this.getFilePath() + ", name=" + this.getName() + ", format=" + this.getFormat() + ", lastModifyTime=" + this.getLastModifyTime() + ", type=" + this.getType() + ")";
    }

    /**
     * Returns the name, which ProjectExportService stores without its extension.
     */
    public String getItem() {
        return name;
    }

    /**
     * For format "mp3" this gives "MP3文件，上次修改时间：" followed by the time formatted by TimeUtil. A
     * null format throws NullPointerException.
     */
    public String getDescription() {
        return format.toUpperCase() + 	"文件，上次修改时间：" + TimeUtil.format(lastModifyTime,TimeUtil.YMD_HMS);

    }
}

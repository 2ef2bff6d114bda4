/*
 * Lombok data holder carrying a file path, a file name and a ProjectExportType tag; the argument
 * constructor sets all three, and the empty constructor leaves them null.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;

import lombok.Data;

@Data
public class RecordEffectEvent {
    private String filePath;
    private String fileName;
    private ProjectExportType tag;

    public RecordEffectEvent() {
    }

    public RecordEffectEvent(String filePath, String fileName, ProjectExportType tag) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.tag = tag;
    }
}

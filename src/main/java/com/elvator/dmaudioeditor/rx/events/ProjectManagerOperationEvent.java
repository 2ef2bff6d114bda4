/*
 * Lombok data holder pairing an integer id and type code with a ProjectExportInfo entity; the
 * argument constructor stores the given reference directly rather than copying it.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;

import lombok.Data;

@Data
public class ProjectManagerOperationEvent {
    private int id;
    private int type;
    private ProjectExportInfo info;

    public ProjectManagerOperationEvent() {
    }

    public ProjectManagerOperationEvent(int id, int type, ProjectExportInfo info) {
        this.id = id;
        this.type = type;
        this.info = info;
    }
}

/*
 * Lombok data holder carrying a file path and name, both null when built with the empty
 * constructor.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class RecordBgFileSelectEvents {
    private String filePath;
    private String fileName;

    public RecordBgFileSelectEvents() {
    }

    public RecordBgFileSelectEvents(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }
}

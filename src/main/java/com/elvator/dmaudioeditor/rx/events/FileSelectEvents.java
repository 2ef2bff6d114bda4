/*
 * Mutable Lombok data holder for a selected file's path and name, with optional time, code and
 * type fields that the overloaded constructors fill.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class FileSelectEvents {
    private String filePath;
    private String fileName;
    private long time;
    private int code;

    private int type;

    public FileSelectEvents() {
    }

    public FileSelectEvents(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * Time and code stay 0 here, while the four-argument constructor below leaves type at 0
     * instead.
     */
    public FileSelectEvents(String filePath, String fileName, int type) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.type = type;
    }

    public FileSelectEvents(String filePath, String fileName, long time, int code) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.time = time;
        this.code = code;
    }
}

/*
 * Remote separation task states. Each pairs the raw status string the task reports with a Chinese
 * label for display.
 */
package com.elvator.dmaudioeditor.enums;

public enum SeparationTaskStatus {

    not_found("not_found","提交失败"),
    waiting("waiting","等待中"),
    processing("processing","处理中"),
    databackup("databackup","数据回传中"),
    done("done","已完成"),
    databackupfail("databackupfail","数据回传失败"),
    failed("failed","失败"),
    distributing("distributing","分发中"),
    merging("merging","合并中");

    private final String value;
    private final String description;

    SeparationTaskStatus(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matching is exact and case-sensitive, so "done" gives done while "Done", an unknown string
     * or null gives null. Callers must therefore handle a null result.
     */
    public static SeparationTaskStatus fromValue(String value) {
        if (value == null) return null;
        for (SeparationTaskStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

}

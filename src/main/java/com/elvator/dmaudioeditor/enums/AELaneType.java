/*
 * Roles an audio lane can play, each with a Chinese label returned by getDescription.
 */
package com.elvator.dmaudioeditor.enums;

public enum AELaneType {

    major("主唱"),

    chorus("和声"),

    accompaniment("伴奏"),

    mix("混合"),

    other("其他");

    private String description;

    public String getDescription() {
        return description;
    }

    AELaneType(String description) {
        this.description = description;
    }



}

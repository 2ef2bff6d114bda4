/*
 * Whether a track is an ordinary lane or a mix lane, each with a Chinese label.
 */
package com.elvator.dmaudioeditor.enums;

public enum LaneBaseType {

    normal("普通轨道"),

    mix("混合轨道");

    private String description;

    public String getDescription() {
        return description;
    }

    LaneBaseType(String description) {
        this.description = description;
    }

}

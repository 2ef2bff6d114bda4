/*
 * Four playback states, each paired with a fixed Chinese label that getDescription returns. STOP's
 * label reads as paused.
 */
package com.elvator.dmaudioeditor.module.project.enumrate;

public enum PlayState {

    PLAYING("播放中"),
    FINISH("播放完毕"),
    STOP("已暂停"),
    ERROR("播放出错");

    private String description;


    public String getDescription() {
        return description;
    }

    PlayState(String description) {
        this.description = description;
    }
}

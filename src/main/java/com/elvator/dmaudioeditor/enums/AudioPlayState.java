/*
 * Playback lifecycle states, from preparing and buffering through playing and paused to finished
 * or error, each with a Chinese label.
 */
package com.elvator.dmaudioeditor.enums;

public enum   AudioPlayState {

    PREPARE("准备中"),      // 准备中

    BUFFING("缓冲中"),      // 缓冲中

    PLAYING("播放中"),      // 播放中

    PAUSE("已暂停"),      //已暂停

    FINISH("播放完毕"),      // 播放完毕

    ERROR("播放出错");     // 播放出错

    private String description;

    public String getDescription() {
        return description;
    }

    AudioPlayState(String description) {
        this.description = description;
    }

}

/*
 * Describes an audio track to play, either local or online.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class AudioPlayItem {

    private String audioTitle;
    private String audioId;
    private int online;
    private String onlinePath;
    private String filePath;

    // 播放音频的路径
    public String getPlayPath() {
        // Online 0 picks filePath; any other value picks onlinePath.
        return online == 0 ? filePath : onlinePath;
    }
}

/*
 * Holds one song record: owner, source id, sharing and collection state, counters, lyrics, media
 * links and generation settings. Lombok @Data supplies accessors, equals, hashCode and toString.
 * Three extra getters turn these fields into list text.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;

import java.util.Date;

import lombok.Data;

@Data
public class SonoAiSongInfo {
    private Long id;
    private User user;
    private Long sourceId;

    private int songIndex;
    private Date cdate;

    private boolean share;
    private Date shareDate;

    private boolean collection;
    private boolean inDmlife;
    private String name;
    private Long duration;
    private String tags;

    private int playCount;
    private int downloadCount;
    private int collectionCount;
    private int rewardCount;

    private String lyc;
    private String model;
    private boolean customMode;
    private boolean instrumental;
    private String vocalGender;
    private String tips;
    private String url;
    private String image;
    private String musicId;
    private int mediaType;

    /**
     * Returns the song name as the list title, so getItem and getName give the same value.
     */
    public String getItem() {
        return name;
    }

    /**
     * Joins the parts with full-width commas. The nickname is added only when the user and its
     * nickname are present, and the duration only when it is non-null and positive; the four
     * counters are always added. For example, with no user, a null duration and counts 5, 1, 0 and
     * 2, the result is 5次播放，1次下载，0次收藏，2次打赏.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        if(user != null && !Fusion.isEmpty(user.getNickname())) {
            sb.append(user.getNickname()).append("，");
        }
        if(duration != null && duration > 0) {
            sb.append(TimeUtil.formatTimeTask(duration)).append("，");
        }
        sb.append(playCount).append("次播放，");
        sb.append(downloadCount).append("次下载，");
        sb.append(collectionCount).append("次收藏，");
        sb.append(rewardCount).append("次打赏");
        return sb.toString();
    }

    /**
     * Checks in order: mediaType 1 comes before customMode, and only custom-mode songs fall
     * through to tags, which may be null.
     */
    public String getDescription2() {
        if(mediaType == 1) {
            return "有声";
        }
        if(!customMode) {
            return "灵感";
        }
        return tags;
    }
}

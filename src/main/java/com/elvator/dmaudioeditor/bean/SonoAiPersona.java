/*
 * Describes a saved persona for display, with a placeholder title when unnamed.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.support.Fusion;

import java.util.Date;

import lombok.Data;

@Data
public class SonoAiPersona {
    private Long id;
    private String personaId;
    private String name;
    private String description;
    private String audioUrl;
    private User user;
    private Date cdate;
    /**
     * vs starts true on every new instance.
     */
    private boolean vs = true;

    public String getItem() {
        return Fusion.isEmpty(name) ? "未命名音乐人" : name;
    }

    /**
     * Empty descriptions come back as null rather than an empty string.
     */
    public String getDescription() {
        if (Fusion.isEmpty(description)) {
            return null;
        }
        return description;
    }
}

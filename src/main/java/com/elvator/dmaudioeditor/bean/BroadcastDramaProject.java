/*
 * Holds a broadcast drama project record whose characters, compile settings and compile result are
 * kept as JSON strings and exposed as typed objects through fastjson. Each typed getter parses its
 * string again on every call, so it returns a fresh object. Changes to that object are kept only
 * when it is passed back to the matching setter. The character and config getters fall back to
 * empty defaults when parsing fails or gives null, while the compile result getter returns null
 * instead. The nested classes describe the parsed shapes: character profiles, compile settings,
 * and a result made of text events, speaker matches, storyboards and validation issues.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BroadcastDramaProject {

    private int id;
    private int userId;
    private String title;
    private String genre = "现代剧情";
    private String language = "中文";
    private String dramaStyle = "写实广播剧";
    private String worldView = "";
    private String sourceText = "";
    /**
     * The defaults, an empty JSON array and an empty JSON object, let the typed getters return an
     * empty list and a default CompileConfig before any setter has run.
     */
    private String charactersJson = "[]";
    private String configJson = "{}";
    /**
     * setCompileResult stores an empty string when given a null result.
     */
    private String resultJson = "";
    /**
     * getStatusName turns VALIDATED, NEEDS_REVIEW and COMPILED into display labels; any other
     * value, including this DRAFT default or null, shows as the draft label.
     */
    private String status = "DRAFT";
    private int revision;
    private boolean vs;
    private Date createTime;
    private Date updateTime;

    /**
     * A malformed string or a JSON null gives a new empty list instead of an exception, so callers
     * never need a null check here.
     */
    public List<CharacterProfile> getCharacters() {
        try {
            List<CharacterProfile> profiles = JSON.parseObject(charactersJson,
                    new TypeReference<List<CharacterProfile>>() {
                    });
            return profiles == null ? new ArrayList<CharacterProfile>() : profiles;
        } catch (Exception e) {
            return new ArrayList<CharacterProfile>();
        }
    }

    /**
     * A null argument is stored as an empty array, so getCharacters reads back an empty list.
     */
    public void setCharacters(List<CharacterProfile> characters) {
        this.charactersJson = JSON.toJSONString(characters == null
                ? new ArrayList<CharacterProfile>() : characters);
    }

    public CompileConfig getConfig() {
        try {
            CompileConfig config = JSON.parseObject(configJson, CompileConfig.class);
            return config == null ? new CompileConfig() : config;
        } catch (Exception e) {
            return new CompileConfig();
        }
    }

    public void setConfig(CompileConfig config) {
        this.configJson = JSON.toJSONString(config == null ? new CompileConfig() : config);
    }

    /**
     * Unlike the other typed getters, a parse failure gives null, so callers must handle a missing
     * result.
     */
    public CompileResult getCompileResult() {
        try {
            return JSON.parseObject(resultJson, CompileResult.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void setCompileResult(CompileResult result) {
        this.resultJson = result == null ? "" : JSON.toJSONString(result);
    }

    /**
     * Calling equals on the constants lets a null status fall through to the draft label without
     * an exception.
     */
    public String getStatusName() {
        if ("VALIDATED".equals(status)) {
            return "校验通过";
        }
        if ("NEEDS_REVIEW".equals(status)) {
            return "需要校正";
        }
        if ("COMPILED".equals(status)) {
            return "已生成分镜";
        }
        return "草稿";
    }

    @Data
    public static class CharacterProfile {
        private String id;
        private String name;
        private List<String> aliases = new ArrayList<String>();
        private String gender;
        private String ageTone;
        private String identity;
        private String personality;
        private String voiceDescription;
        private int speechRate = 5;
        private boolean referenceBound;
        private String referenceId;
        private String referenceUrl;
        private boolean voiceLocked = true;
        private boolean temporary;

        /**
         * For example, with blank identity, referenceBound true, null referenceId and speechRate
         * 5, this returns "未设置，已绑定 未设置，语速 5".
         */
        public String getSummary() {
            String binding = referenceBound ? "已绑定 " + safe(referenceId) : "无参考音色";
            return safe(identity) + "，" + binding + "，语速 " + speechRate;
        }

        /**
         * Treats null and whitespace-only text as unset, and otherwise returns the trimmed value.
         */
        private String safe(String value) {
            return value == null || value.trim().isEmpty() ? "未设置" : value.trim();
        }
    }

    @Data
    public static class CompileConfig {
        private int targetDuration = 75;
        private int minDuration = 30;
        private int maxDuration = 120;
        private String soundEffectDensity = "中";
        private String bgmDensity = "低";
        private String narrationDensity = "中";
        private String performanceIntensity = "自然";
        private String fidelity = "高";
        private boolean actionToSound = true;

        /**
         * Only the target, hard maximum, sound effect, BGM and performance settings appear;
         * minDuration, narration density, fidelity and actionToSound are left out.
         */
        public String getSummary() {
            return "目标 " + targetDuration + " 秒，硬上限 " + maxDuration + " 秒，音效"
                    + soundEffectDensity + "，BGM" + bgmDensity + "，表演" + performanceIntensity;
        }
    }

    @Data
    public static class CompileResult {
        private String compilerVersion;
        private List<TextEvent> events = new ArrayList<TextEvent>();
        private List<CharacterProfile> characters = new ArrayList<CharacterProfile>();
        private List<CharacterMatch> characterMatches = new ArrayList<CharacterMatch>();
        private List<Storyboard> storyboards = new ArrayList<Storyboard>();
        private List<ValidationIssue> issues = new ArrayList<ValidationIssue>();
        private int totalEstimatedDuration;
        private int lowConfidenceSpeakerCount;
        private boolean valid;
    }

    @Data
    public static class TextEvent {
        private int index;
        private String type;
        private String text;
        private String speaker;
        private String resolvedCharacterId;
        private String confidence;
        private int sourceStart;
        private int sourceEnd;
        private double estimatedDuration;
    }

    @Data
    public static class CharacterMatch {
        private String sourceSpeaker;
        private String characterId;
        private String characterName;
        private String confidence;
        private boolean temporary;
        private String reason;
    }

    @Data
    public static class Storyboard {
        private int number;
        private String sceneName;
        private String location;
        private String timeOfDay;
        private int sourceStart;
        private int sourceEnd;
        private int estimatedDuration;
        private List<TextEvent> events = new ArrayList<TextEvent>();
        private List<String> speakingCharacters = new ArrayList<String>();
        private List<String> referenceCharacters = new ArrayList<String>();
        /**
         * LinkedHashMap keeps character states in insertion order when they are listed or
         * serialized.
         */
        private Map<String, String> characterStates = new LinkedHashMap<String, String>();
        private String ambience;
        private String bgmDirection;
        private String prompt;
        private String status;
        private List<ValidationIssue> issues = new ArrayList<ValidationIssue>();

        /**
         * The reference count is always shown out of a fixed 3, and any status other than
         * VALIDATED, including null, reads as needing correction.
         */
        public String getSummary() {
            return estimatedDuration + " 秒，" + speakingCharacters.size() + " 个说话角色，"
                    + referenceCharacters.size() + "/3 个参考角色，"
                    + ("VALIDATED".equals(status) ? "校验通过" : "需校正");
        }
    }

    @Data
    public static class ValidationIssue {
        private String level;
        private String code;
        private String message;
        private boolean autoFixed;
    }
}

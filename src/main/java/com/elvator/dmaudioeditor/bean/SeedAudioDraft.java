/*
 * Holds a mutable draft of a speech-generation request: prompt text, reference audios or images,
 * an ordered list of arrangement items, output levels and watermark options. From these it builds
 * display summaries and a JSON request body. Arrangement items render themselves into prompt
 * fragments, which buildArrangementPrompt joins in list order. The current mode decides which
 * reference list buildRequestBody sends, so switching mode leaves the other list in place but
 * unsent. Output levels are kept on a 0 to 10 scale and are converted to request rates only when
 * the body is built.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class SeedAudioDraft {

    /**
     * Any mode value other than 1 or 2 acts as plain text: it gets the text label and sends no
     * references.
     */
    public static final int MODE_TEXT = 0;
    public static final int MODE_AUDIO = 1;
    public static final int MODE_IMAGE = 2;

    private String title;
    private int mode = MODE_TEXT;

    private String prompt;
    private String manualPrompt;

    private final List<UploadedAudioData> audioReferences = new ArrayList<>();
    private final List<ImageReference> imageReferences = new ArrayList<>();
    private final List<ArrangementItem> arrangements = new ArrayList<>();

    private String format = "wav";
    private int sampleRate = 40000;
    /**
     * Speech, loudness and pitch are levels from 0 to 10 with 5 as neutral; buildRequestBody
     * converts them with levelToRate and levelToPitch.
     */
    private int speechRate = 5;
    private int loudnessRate = 5;
    private int pitchRate = 5;
    private boolean subtitle;

    private boolean explicitWatermark;
    private boolean metadataWatermark;
    private String contentProducer;
    private String produceId;
    private String contentPropagator;
    private String propagateId;

    @Data
    @NoArgsConstructor
    public static class ArrangementItem {

        public static final int TYPE_ROLE = 0;
        public static final int TYPE_LINE = 1;
        public static final int TYPE_SOUND = 2;
        public static final int TYPE_BACKGROUND = 3;

        private int type;
        private String role;
        private String description;
        private String mood;
        private String text;
        private String startTime;
        private String endTime;
        private Integer referenceIndex;

        public ArrangementItem(int type) {
            this.type = type;
        }

        /**
         * Every type other than 0, 1 and 3 falls through to the sound-effect label.
         */
        public String getTypeName() {
            switch (type) {
                case TYPE_ROLE:
                    return "角色";
                case TYPE_LINE:
                    return "台词";
                case TYPE_BACKGROUND:
                    return "背景音";
                default:
                    return "音效";
            }
        }

        /**
         * Returns the prompt fragment for this item, or null when required fields are missing.
         */
        public String getCombinedText() {
            // Role fragments end with a blank line rather than going through withPeriodLineEnding.
            if (type == TYPE_ROLE) {
                if (Fusion.isEmpty(role) || Fusion.isEmpty(description)) {
                    return null;
                }
                StringBuilder builder = new StringBuilder();
                builder.append(safe(role)).append(" 是").append(safe(description));
                if (referenceIndex != null && referenceIndex >= 0) {
                    builder.append("，饰演者为 @音频").append(referenceIndex + 1);
                }
                builder.append("\n\n");
                return builder.toString();
            }
            if (type == TYPE_BACKGROUND) {
                if (Fusion.isEmpty(description)) {
                    return null;
                }
                return withPeriodLineEnding(safe(description));
            }
            // The timestamp is empty unless both times are set; for example, startTime " 1.5" and
            // endTime "3" give "[1.5s:3s]".
            String timestamp = buildTimestamp();
            if (type == TYPE_LINE) {
                if (Fusion.isEmpty(role) || Fusion.isEmpty(text)) {
                    return null;
                }
                // Because this string ends with the closing quote, punctuation inside the quote
                // survives: role "A", empty mood and text "hi!" give "A地说道：“hi!”。" plus a newline.
                return withPeriodLineEnding(safe(role) + safe(mood) + "地说道："
                        + timestamp + "“" + safe(text) + "”");
            }
            // Sound items and any unknown type need a description.
            if (Fusion.isEmpty(description)) {
                return null;
            }
            return withPeriodLineEnding(timestamp + safe(description));
        }

        private String withPeriodLineEnding(String text) {
            String value = safe(text);
            if (Fusion.isEmpty(value)) {
                return "";
            }
            // Strips a run of trailing ASCII or full-width sentence marks so that exactly one "。"
            // ends the fragment; for example, "rain!!" becomes "rain。" plus a newline.
            value = value.replaceFirst("[。.;；!！?？]+$", "");
            return value + "。\n";
        }

        private String buildTimestamp() {
            if (Fusion.isEmpty(startTime) || Fusion.isEmpty(endTime)) {
                return "";
            }
            return "[" + startTime.trim() + "s:" + endTime.trim() + "s]";
        }

        private String safe(String text) {
            return text == null ? "" : text.trim();
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ImageReference {

        private String name;
        private String url;
    }

    public String getModeName() {
        switch (mode) {
            case MODE_AUDIO:
                return "参考音频";
            case MODE_IMAGE:
                return "参考图片";
            default:
                return "纯文本";
        }
    }

    public String getReferenceSummary() {
        StringBuilder builder = new StringBuilder();
        switch (mode) {
            case MODE_AUDIO:
                for (int i = 0; i < audioReferences.size(); i++) {
                    append(builder, "【音频" + (i + 1) + "】" + audioReferences.get(i).getTitle());
                }
                break;
            case MODE_IMAGE:
                // Image mode returns here and lists no image names.
                return imageReferences.isEmpty() ? "未选择" : "图片已选择，点击查看";
            default:
                break;
        }
        // Text mode, or audio mode with no audios, yields the "未选择" label.
        return builder.length() == 0 ? "未选择" : builder.toString();
    }

    public String getOutputSummary() {
        return format + "，" + sampleRate + "赫兹，语速" + speechRate
                + "，音量" + loudnessRate + "，音调" + pitchRate
                + "，字幕" + (subtitle ? "开启" : "关闭");
    }

    public String getWatermarkSummary() {
        if (!explicitWatermark && !metadataWatermark) {
            return "未开启";
        }
        return "显式水印" + (explicitWatermark ? "开启" : "关闭")
                + "，隐式水印" + (metadataWatermark ? "开启" : "关闭");
    }

    public String buildArrangementPrompt() {
        StringBuilder builder = new StringBuilder();
        // Items whose getCombinedText returns null are skipped without notice, and the remaining
        // fragments keep list order.
        for (ArrangementItem item : arrangements) {
            String text = item.getCombinedText();
            if (text != null) {
                builder.append(text);
            }
        }
        return builder.toString();
    }

    public String buildRequestBody() {
        JSONObject root = new JSONObject();
        root.put("model", "seed-audio-1.0");
        root.put("service_audio_name", title == null ? null : title.trim());
        String requestPrompt = prompt;
        // Name the uploaded audios in order when the prompt does not reference them itself
        if (mode == MODE_AUDIO && !audioReferences.isEmpty() && !containsAudioReference(requestPrompt)) {
            // With two audios and prompt "hi", this produces "参考音频按上传顺序为@音频1、@音频2。", a newline,
            // then "hi". Any single "@音频" substring in the prompt suppresses the prefix.
            StringBuilder prefix = new StringBuilder("参考音频按上传顺序为");
            for (int i = 0; i < audioReferences.size(); i++) {
                if (i > 0) {
                    prefix.append("、");
                }
                prefix.append("@音频").append(i + 1);
            }
            prefix.append("。\n").append(requestPrompt == null ? "" : requestPrompt);
            requestPrompt = prefix.toString();
        }
        root.put("text_prompt", requestPrompt);

        JSONArray references = new JSONArray();
        if (mode == MODE_AUDIO) {
            for (UploadedAudioData data : audioReferences) {
                JSONObject item = new JSONObject();
                // A non-empty speaker takes precedence over the URL, so each reference carries
                // exactly one of the two keys.
                if (!Fusion.isEmpty(data.getSpeaker())) {
                    item.put("speaker", data.getSpeaker());
                } else {
                    item.put("audio_url", data.getUrl());
                }
                references.add(item);
            }
        } else if (mode == MODE_IMAGE) {
            for (ImageReference data : imageReferences) {
                JSONObject item = new JSONObject();
                item.put("image_url", data.getUrl());
                references.add(item);
            }
        }
        // The references key is omitted in text mode or when the selected list is empty.
        if (!references.isEmpty()) {
            root.put("references", references);
        }

        JSONObject audioConfig = new JSONObject();
        audioConfig.put("format", format);
        audioConfig.put("sample_rate", sampleRate);
        audioConfig.put("speech_rate", levelToRate(speechRate));
        audioConfig.put("loudness_rate", levelToRate(loudnessRate));
        audioConfig.put("pitch_rate", levelToPitch(pitchRate));
        audioConfig.put("enable_subtitle", subtitle);
        root.put("audio_config", audioConfig);

        // The watermark block is added only when a flag is on; each optional metadata field is
        // added only when non-empty.
        if (explicitWatermark || metadataWatermark) {
            JSONObject watermark = new JSONObject();
            watermark.put("aigc_watermark", explicitWatermark);
            JSONObject metadata = new JSONObject();
            metadata.put("enable", metadataWatermark);
            if (!Fusion.isEmpty(contentProducer)) {
                metadata.put("content_producer", contentProducer);
            }
            if (!Fusion.isEmpty(produceId)) {
                metadata.put("produce_id", produceId);
            }
            if (!Fusion.isEmpty(contentPropagator)) {
                metadata.put("content_propagator", contentPropagator);
            }
            if (!Fusion.isEmpty(propagateId)) {
                metadata.put("propagate_id", propagateId);
            }
            watermark.put("aigc_metadata", metadata);
            root.put("watermark", watermark);
        }
        return root.toJSONString();
    }

    private boolean containsAudioReference(String prompt) {
        return prompt != null && prompt.contains("@音频");
    }

    /**
     * Levels run from 0 to 10 with 5 as neutral; below neutral each step is 10, above it 20.
     */
    public static int levelToRate(int level) {
        // Out-of-range levels are clamped first, so 12 becomes 10 and yields 100; the output range
        // is -50 to 100, for example level 3 gives -20 and level 8 gives 60.
        int value = clampLevel(level);
        if (value <= 5) {
            return (value - 5) * 10;
        }
        return (value - 5) * 20;
    }

    public static int rateToLevel(int rate) {
        // This inverts levelToRate: negative rates divide by 10 and positive rates by 20. Rate 60
        // gives 3, so level 8, and -25 rounds half up to -2, so level 3. Rates past either end
        // clamp to 0 or 10.
        int level = rate <= 0 ? Math.round(rate / 10.0f) : Math.round(rate / 20.0f);
        return clampLevel(level + 5);
    }

    public static int levelToPitch(int level) {
        // Each level step is 2.4 semitone units, rounded, so level 0 gives -12, level 10 gives 12,
        // and level 7 gives 4.8, rounded to 5.
        return Math.round((clampLevel(level) - 5) * 12.0f / 5.0f);
    }

    public static int pitchToLevel(int pitch) {
        // Pitch 5 gives 2.08, rounded to 2, so level 7; this round trip returns the level that
        // produced the pitch.
        return clampLevel(Math.round(pitch * 5.0f / 12.0f) + 5);
    }

    private static int clampLevel(int value) {
        return Math.max(0, Math.min(10, value));
    }

    private void append(StringBuilder builder, String text) {
        // A separator goes in only between entries, never before the first.
        if (builder.length() > 0) {
            builder.append("、");
        }
        builder.append(text);
    }
}

/*
 * Lists the number-reading modes as voice settings with fixed ids, lookup by id, and a spoken
 * sample for each.
 */
package com.elvator.support.tts;

public enum InVoiceNumber implements IVoiceSetting {
    AUTO(0, "自动判断"),
    ALPHA(1, "按号码方式读数字"),
    WORD(2, "按数值方式读数字");

    private final int id;
    private final String name;

    private InVoiceNumber(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Linear scan over the three constants; any id outside 0 to 2 returns null, so callers must
     * handle that.
     */
    public static InVoiceNumber getById(int id) {
        for (InVoiceNumber ite : InVoiceNumber.values())
            if (ite.getId() == id)
                return ite;
        return null;
    }

    @Override
    public String getSpeakingString() {
        return String.format("[n%d]%s,123", this.getId(), this.getName());
    }
}

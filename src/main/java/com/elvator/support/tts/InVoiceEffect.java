/*
 * Lists the voice effects, each pairing a numeric id with a label. getById returns the matching
 * effect, or null when no id matches. getSpeakingString tags the label with its id, so ECHO gives
 * "[e2]" followed by its label.
 */
package com.elvator.support.tts;

public enum InVoiceEffect implements IVoiceSetting{
    AUTO(0, "关闭"),
    WANDER(1, "忽远忽近"),
    ECHO(2, "回声"),
    ROBOT(3, "机器人"),
    CHROUS(4, "合唱"),
    UNDERWATER(5, "水下"),
    REVERB(6, "混响"),
    ECCENTRIC(7, "阴阳怪气");
    private final int id;
    private final String name;

    InVoiceEffect(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public static InVoiceEffect getById(int id) {
        for (InVoiceEffect effect : values()) {
            if (effect.getId() == id) {
                return effect;
            }
        }
        return null;
    }
    @Override
    public String getSpeakingString() {
       return String.format("[e%d]%s", getId(), getName());
    }
}

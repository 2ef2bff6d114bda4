/*
 * The two reading styles a voice setting can use, each with a numeric id and a display name.
 * getById maps a stored id back to a constant, and getSpeakingString builds the tagged text used
 * when the option is spoken.
 */
package com.elvator.support.tts;

public enum InVoiceStyle implements IVoiceSetting{
	/**
	 * The ids are not in declaration order: AUTO is 1, which matches the fragment's default style
	 * id.
	 */
	AUTO(1, "平铺直叙"),
    ALPHA(0, "一字一顿");

    private final String name;
    private final int id;

    private InVoiceStyle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    /**
     * A linear search that returns null for unknown ids, so callers must supply a fallback.
     */
    public static InVoiceStyle getById(int id) {
    	for(InVoiceStyle style : values())
    		if(style.getId() == id)
    			return style;
    	return null;
    }
    
	
	@Override
	public String getSpeakingString() {
		// For example, AUTO produces "[f1]平铺直叙".
		return String.format("[f%d]%s", getId(), getName());
	}
}

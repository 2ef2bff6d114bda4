/*
 * Lists three word pronunciation modes (automatic, letter by letter, whole word), each with a
 * numeric id and a spoken name.
 */
package com.elvator.support.tts;

public enum InVoiceWord implements IVoiceSetting {
    AUTO(0, "自动判断"),
    ALPHA(1, "字母发音方式"),
    WORD(2, "单词发音方式");

    private final int id;
    private final String name;

    InVoiceWord(int id, String name) {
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

    /**
     * Linear search by id that returns null for an id no constant has.
     */
    public static InVoiceWord getById(int id) {
    	for (InVoiceWord word : values()) {
			if (word.getId() == id) {
				return word;
			}
		}
    	return null;
    }

    @Override
    public String getSpeakingString() {
        // For WORD this gives "[h2]单词发音方式,hello".
        return String.format("[h%d]%s,hello", getId(), getName());
    }

}

/*
 * Two kinds of editor asset, with lenient conversion from stored values that falls back to
 * AUDIO_FRAGMENT.
 */
package com.elvator.dmaudioeditor.enums;

public enum DMAssetType {

    BACKGROUND_MUSIC,

    AUDIO_FRAGMENT;

    /**
     * An Integer is matched by ordinal and a String by constant name through Enum.valueOf, which
     * throws IllegalArgumentException for an unknown name. Any other type, including null, gives
     * AUDIO_FRAGMENT.
     */
    public static DMAssetType valueOfObj(Object obj){
        if (obj instanceof Integer) {
            return DMAssetType.valueOf((int) obj);
        } else if (obj instanceof String) {
            return DMAssetType.valueOf((String) obj);
        } else {
            return AUDIO_FRAGMENT;
        }
    }

    /**
     * For example, 0 gives BACKGROUND_MUSIC, while 1, 5 and -1 all give AUDIO_FRAGMENT.
     */
    public static DMAssetType valueOf(int ordinal) {
        for (DMAssetType v : DMAssetType.values()) {
            if (v.ordinal() == ordinal) {
                return v;
            }
        }
        return AUDIO_FRAGMENT;
    }
}

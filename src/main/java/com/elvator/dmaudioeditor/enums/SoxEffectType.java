/*
 * Reverb presets, each a Chinese name plus six integer reverb parameters. The none preset sets all
 * six to zero.
 */
package com.elvator.dmaudioeditor.enums;

public enum SoxEffectType {

   none("无", 0, 0,0, 0, 0, 0),

   small_room("小房间", 6, 63,7, 0, 10, 15),

   medium_room("中型房间", 12, 62,100, 8, 10, 12),

   hall1("大厅1", 53, 19,78, 15, 7, 2),

   hall2("大厅2", 70, 12,85, 15, 10, 6),

   music_hall("音乐厅", 77, 90,70, 9, 70, 2),

   bathroom("瓷砖浴室", 50, 47,14, 9, 0, 9);

   private String name;

   private int reverb_w;

   private int reverb_h;

   private int reverb_s;

   private int reverb_x;

   private int reverb_p;

   private int reverb_r;

    public String getName() {
        return name;
    }

    public int getReverb_w() {
        return reverb_w;
    }

    public int getReverb_h() {
        return reverb_h;
    }

    public int getReverb_s() {
        return reverb_s;
    }

    public int getReverb_x() {
        return reverb_x;
    }

    public int getReverb_p() {
        return reverb_p;
    }

    public int getReverb_r() {
        return reverb_r;
    }

    /**
     * Arguments map in field order w, h, s, x, p, r; for example, small_room stores w=6, h=63,
     * s=7, x=0, p=10, r=15.
     */
    SoxEffectType(String name, int reverb_w, int reverb_h, int reverb_s, int reverb_x, int reverb_p, int reverb_r) {
        this.name = name;
        this.reverb_w = reverb_w;
        this.reverb_h = reverb_h;
        this.reverb_s = reverb_s;
        this.reverb_x = reverb_x;
        this.reverb_p = reverb_p;
        this.reverb_r = reverb_r;
    }

}

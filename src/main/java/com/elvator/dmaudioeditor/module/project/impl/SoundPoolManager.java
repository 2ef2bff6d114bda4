/*
 * Plays short raw-resource sounds through one SoundPool that allows two streams at once. The first
 * request for a resource only starts an asynchronous load and stores the returned sound id. The
 * load-complete listener then plays that sample, and later requests play the stored id directly.
 */
package com.elvator.dmaudioeditor.module.project.impl;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 短提示音（raw 资源）播放：首次播放时加载，加载完成后播放
 */
public class SoundPoolManager {
    private final Context context;
    private final SoundPool soundPool;
    /** raw 资源 id -> SoundPool 声音 id */
    private final Map<Integer, Integer> soundIds = new HashMap<>();

    public SoundPoolManager(Context context) {
        // Holding the application context keeps the manager from pinning an activity for as long
        // as the pool lives.
        this.context = context.getApplicationContext();
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (status == 0) {
                pool.play(sampleId, 1f, 1f, 1, 0, 1f);
            }
        });
    }

    public void playAuditory(int rawResId) {
        Integer soundId = soundIds.get(rawResId);
        if (soundId == null) {
            soundIds.put(rawResId, soundPool.load(context, rawResId, 1));
        } else {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}

/*
 * Plays one short audio clip at a time, from the app's assets or from a local file, through a
 * single shared MediaPlayer. Both public play calls go through a 300 ms debounce on a main-looper
 * Handler: each new request cancels the queued one, so only the last request in a burst plays. The
 * delayed task then skips a clip whose key is already playing, stops and releases the previous
 * player, and builds, synchronously prepares and starts a new one. Completion, error and stopAudio
 * all clear the current key and mode and release the player, leaving the manager idle. Fields are
 * not synchronized, and the play path itself runs on the main thread.
 */
package com.elvator.dmaudioeditor.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvator.dmaudioeditor.AEApplication;

import java.io.File;
import java.io.IOException;

/**
 * Spark 音频播放管理器
 */
public class SparkAudioPlayerManager {

    private static final String TAG = "SparkAudioPlayerManager";

    // 防抖延迟时间（毫秒）
    private static final long DEBOUNCE_DELAY = 300;

    public static synchronized SparkAudioPlayerManager getInstance() {
        return SparkAudioPlayerManager.SparkAudioPlayerManagerInstance.instance;
    }

    /**
     * Holder class: the single instance is built when getInstance first touches this class,
     * through JVM class initialization.
     */
    private static class SparkAudioPlayerManagerInstance {
        private static final SparkAudioPlayerManager instance = new SparkAudioPlayerManager();
    }

    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so queued play tasks, and with them all player creation, run on
     * the main thread whatever thread requested playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one queued play task; null when nothing is queued or once the task has run.
     */
    private Runnable pendingPlayRunnable;
    private PlayMode currentPlayMode; // 当前播放模式
    /**
     * Compared with an incoming key so that a clip still playing is not restarted; cleared on
     * stop, completion and error.
     */
    private String currentPlayingKey; // 当前播放的标识符，用于判断是否正在播放相同的音频
    private SparkAudioPlayerManager(){

    }

    /**
     * 播放模式枚举
     */
    public enum PlayMode {
        ASSETS,  // 从 assets 目录播放
        LOCAL    // 从本地文件路径播放
    }

    /**
     * 播放 assets 目录中的音频文件（带防抖）
     * @param assetPath assets 目录中的文件路径
     * @param key 播放标识符
     */
    public void playAssetAudioWithDebounce(String assetPath,String key) {
        playWithDebounce(PlayMode.ASSETS, assetPath,key);
    }

    /**
     * 播放本地文件音频（带防抖）
     * @param filePath 本地文件路径
     * @param key 播放标识符
     */
    public void playLocalAudioWithDebounce(String filePath,String key) {
        playWithDebounce(PlayMode.LOCAL, filePath,key);
    }

    /**
     * 防抖播放方法
     */
    private void playWithDebounce(final PlayMode mode, final String path, String keyId) {
        // 取消之前的延迟播放
        if (pendingPlayRunnable != null) {
            // Example: requests at t=0 and t=200 ms remove the first task, and only the second
            // plays, at t=500 ms.
            handler.removeCallbacks(pendingPlayRunnable);
        }

        // 创建新的播放任务
        pendingPlayRunnable = new Runnable() {
            @Override
            public void run() {
                if (mode == PlayMode.ASSETS) {
                    playAssetAudio(path,keyId);
                } else {
                    playLocalAudio(path,keyId);
                }
                // Cleared after running so that cancelPendingPlay has nothing left to remove.
                pendingPlayRunnable = null;
            }
        };

        // 延迟执行播放任务
        handler.postDelayed(pendingPlayRunnable, DEBOUNCE_DELAY);
    }

    /**
     * 播放 assets 目录中的音频文件
     * @param assetPath assets 目录中的文件路径
     */
    private void playAssetAudio(String assetPath,String keyId) {
        if (assetPath == null || assetPath.isEmpty()) {
            return;
        }

        // 如果是同一个音频且正在播放，直接返回
        if (keyId != null && keyId.equals(currentPlayingKey) && mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }
        // Returns before stopAudio, so when no application instance exists the current clip keeps
        // playing.
        AEApplication aeApplication = AEApplication.getInstance();
        if(aeApplication == null){
            return;
        }
        Context context = aeApplication.getApplicationContext();
        // 停止当前播放
        stopAudio();

        // openFd gives a descriptor into the package file, and the start offset and length select
        // this asset's bytes. Compressed assets make openFd throw an IOException, which the catch
        // below handles.
        AssetFileDescriptor afd = null;
        try {
            // 从 assets 打开文件
            afd = context.getAssets().openFd(assetPath);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );

            mediaPlayer.setVolume(1, 1);

            // prepare is synchronous, so the main thread blocks until the clip is ready.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(mp -> {
                currentPlayingKey = null;
                currentPlayMode = null;
                releaseMediaPlayer();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放音频错误: " + what + ", " + extra);
                currentPlayingKey = null;
                currentPlayMode = null;
                releaseMediaPlayer();
                return true;
            });
            // Key and mode are recorded only after prepare succeeds. stopAudio has already nulled
            // them, so a failed open leaves them null.
            currentPlayingKey = keyId;
            currentPlayMode = PlayMode.ASSETS;
            mediaPlayer.start();
            Log.d(TAG, "开始播放 assets 音频: " + assetPath);
        } catch (IOException e) {
            Log.e(TAG, "播放 assets 音频失败: " + assetPath, e);
            releaseMediaPlayer();
        } finally {
            // 关闭 AssetFileDescriptor
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭 AssetFileDescriptor 失败", e);
                }
            }
        }
    }

    /**
     * 播放本地文件音频
     * @param filePath 本地文件路径
     */
    private void playLocalAudio(String filePath,String keyId) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        // 如果是同一个音频且正在播放，直接返回
        if (keyId != null && keyId.equals(currentPlayingKey) && mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }
        // 检查文件是否存在
        File file = new File(filePath);
        // The file is checked before stopAudio, so a missing file leaves the current clip playing.
        if (!file.exists() || !file.isFile()) {
            Log.e(TAG, "本地音频文件不存在: " + filePath);
            return;
        }
        // 停止当前播放
        stopAudio();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            // 设置播放完成监听器
            mediaPlayer.setOnCompletionListener(mp -> {
                currentPlayingKey = null;
                currentPlayMode = null;
                releaseMediaPlayer();
            });
            // 设置错误监听器
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放音频错误: " + what + ", " + extra);
                currentPlayingKey = null;
                currentPlayMode = null;
                releaseMediaPlayer();
                return true; // 返回true表示错误已处理
            });
            currentPlayingKey = keyId;
            currentPlayMode = PlayMode.LOCAL;
            mediaPlayer.start();
            Log.d(TAG, "开始播放本地音频: " + filePath);
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "播放本地音频失败: " + filePath, e);
            releaseMediaPlayer();
        }
    }

    /**
     * Pausing keeps the player, key and mode, but isPlaying turns false. A later play request with
     * the same key therefore builds a new player and starts from the beginning instead of
     * resuming.
     */
    public void pauseAudio() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Log.e(TAG, "停止播放失败", e);
            }
        }
    }
    /**
     * Continues a paused player from where it stopped. After completion or error the player is
     * null, so this does nothing.
     */
    public void resumeAudio() {
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "停止播放失败", e);
            }
        }
    }

    /**
     * 停止播放
     */
    public void stopAudio() {
        // 取消待执行的延迟播放任务
        cancelPendingPlay();
        // The player is stopped only if it is playing, but it is released in every case.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "停止播放失败", e);
            }
            releaseMediaPlayer();
        }
        currentPlayingKey = null;
        currentPlayMode = null;
    }

    /**
     * 释放 MediaPlayer
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "释放 MediaPlayer 失败", e);
            }
            // Nulled so that every other method treats the manager as idle.
            mediaPlayer = null;
        }
    }

    /**
     * 检查是否正在播放
     * @return 是否正在播放
     */
    public boolean isPlaying() {
        // Also false while paused, even though a player still exists.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * 获取当前播放模式
     * @return 当前播放模式
     */
    public PlayMode getCurrentPlayMode() {
        return currentPlayMode;
    }

    /**
     * 获取当前播放的标识符
     * @return 当前播放的标识符，无播放返回null
     */
    public String getCurrentPlayingKey() {
        return currentPlayingKey;
    }

    /**
     * 取消待执行的播放（防抖优化）
     */
    public void cancelPendingPlay() {
        // Also called from stopAudio, so any stop drops a queued request as well as the current
        // clip.
        if (pendingPlayRunnable != null) {
            handler.removeCallbacks(pendingPlayRunnable);
            pendingPlayRunnable = null;
        }
    }

}

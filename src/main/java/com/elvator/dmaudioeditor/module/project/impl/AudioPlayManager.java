/*
 * Plays a playlist of audio items through one shared MediaPlayer singleton and publishes each
 * state change, plus a progress event about once a second while playing, on RxBus. initialize must
 * run first. After that, appendSourceAndPlay adds an item and calls play, which resets the player
 * and prepares it asynchronously. The prepared listener either seeks to a pending start position
 * and starts once the seek completes, or starts at once when shouldAutoPlay is set. playState
 * gates most public calls: while it is PREPARE or null, they refuse and call Fusion.syncTTS. A
 * finished FLAC item is reloaded and seeked rather than sought in place, and the volume percentage
 * is stored through AppConfig.
 */
package com.elvator.dmaudioeditor.module.project.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.dmaudioeditor.bean.AudioPlayItem;
import com.elvator.dmaudioeditor.enums.AudioPlayState;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.AudioPlayStateEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.support.Fusion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayManager {
    private static final String TAG = "AudioPlayManager";
    private static final String MUSIC_VOLUME_KEY = "MUSIC_VOLUME_KEY";
    /**
     * Null until the first play and again after release; most controls refuse to act while it is
     * null or PREPARE.
     */
    private AudioPlayState playState; // 当前播放状态

    private final List<AudioPlayItem> playItemList = new ArrayList<>(); // 播放列表
    /**
     * Index into playItemList; play and getCurrentItem treat an out-of-range value as no item.
     */
    private int currentPosition; // 当前播放的position

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private SoundPoolManager soundPoolManager;
    /**
     * Percentage from 0 to 100, turned into a 0.0–1.0 gain by setVolume; initialize loads it from
     * AppConfig and falls back to 100.
     */
    private int musicVolume = 100;

    public AudioPlayState getPlayState() {
        return playState;
    }

    /**
     * Holder class: the instance is built the first time getInstance reads this field.
     */
    private static class AudioPlayManagerInstance {
        private static final AudioPlayManager instance = new AudioPlayManager();
    }

    public static synchronized AudioPlayManager getInstance() {
        return AudioPlayManagerInstance.instance;
    }

    public void initialize(Context context) {
        // release never nulls mediaPlayer, so calling this again after release does nothing and
        // the same player and listeners are reused.
        if (mediaPlayer != null) return;
        soundPoolManager = new SoundPoolManager(context);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(mp -> onPlayCompleted(true));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> onBufferProgress(percent));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onPlayError());
        // Only seeks started by the prepared listener can set startAfterSeekComplete, so an
        // ordinary seekTo never starts playback on its own.
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            if (startAfterSeekComplete) {
                startAfterSeekComplete = false;
                startInternal(false);
            }
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            // Cached here; getPlayDuration and the FLAC seek clamps read it, and it stays 0 until
            // the first prepare.
            duration = mp.getDuration();

            // PAUSE marks the player as ready, which unblocks the PREPARE guards in the public
            // methods.
            updatePlayState(AudioPlayState.PAUSE);

            if (pendingSeekAfterPrepare >= 0) {
                int targetPosition = pendingSeekAfterPrepare;
                pendingSeekAfterPrepare = -1;

                lastSeekPosition = targetPosition;
                // For example, appendSourceAndPlay with startPositionMS 5000 sets
                // pendingPlayAfterPrepare, so playback starts at 5000 ms once the seek completes.
                startAfterSeekComplete = pendingPlayAfterPrepare || shouldAutoPlay;
                pendingPlayAfterPrepare = false;
                shouldAutoPlay = false;

                try {
                    mp.seekTo(targetPosition);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // If the seek throws, the item stays paused at its start instead of playing.
                    startAfterSeekComplete = false;
                }
                // Returns so playback does not also start here before the seek has landed.
                return;
            }

            if (shouldAutoPlay) {
                startInternal(false);
            }
        });
        musicVolume = AppConfig.getInstance().getValue(PreferencesKeys.intKey(MUSIC_VOLUME_KEY), 100);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // 播放短听觉
    public void playAuditory(int auditoryId) {
        if (soundPoolManager != null) {
            soundPoolManager.playAuditory(auditoryId);
        }
    }

    // 添加音频播放资源，并开始播放
    public void appendSourceAndPlay(int audioType, String sourceName, String filePathOrSourceId, boolean playNow) {
        appendSourceAndPlay(audioType, sourceName, filePathOrSourceId, playNow, -1L);
    }

    public void appendSourceAndPlay(int audioType, String sourceName, String filePathOrSourceId, boolean playNow, long startPositionMS) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        }

        if (startPositionMS > -1) {
            // Narrows the long to int range; for example, 3000000000 becomes Integer.MAX_VALUE.
            int startPosition = (int) Math.max(0, Math.min(startPositionMS, Integer.MAX_VALUE));
            shouldAutoPlay = false;
            pendingSeekAfterPrepare = startPosition;
            pendingPlayAfterPrepare = true;
            startAfterSeekComplete = false;
            lastSeekPosition = startPosition;
        } else {
            // Without a start position, playback begins as soon as preparation finishes.
            shouldAutoPlay = true;
            pendingSeekAfterPrepare = -1;
            pendingPlayAfterPrepare = false;
            startAfterSeekComplete = false;
            lastSeekPosition = -1;
        }

        // playNow replaces the playlist; otherwise the item is appended. Either way the new item
        // becomes current and plays.
        if (playNow) playItemList.clear(); // 先清空播放列表
        AudioPlayItem playItem = new AudioPlayItem();
        playItem.setAudioTitle(sourceName);
        // The id is the hash of the path or source string, so equal strings get equal ids.
        playItem.setAudioId(String.valueOf(filePathOrSourceId.hashCode()));

        // audioType 1 stores the string as an online path; every other value stores it as a file
        // path.
        playItem.setOnline(audioType);
        if (audioType == 1)
            playItem.setOnlinePath(filePathOrSourceId);
        else
            playItem.setFilePath(filePathOrSourceId);

        // Index the new item will take once it is added.
        currentPosition = playItemList.size();
        playItemList.add(playItem);

        play();
    }

    /**
     * Start-position bookkeeping shared by the prepared and seek-complete listeners; -1 marks no
     * pending or remembered position.
     */
    private int duration = 0;
    private boolean shouldAutoPlay = true;
    private int lastSeekPosition = -1;
    private int pendingSeekAfterPrepare = -1;
    private boolean pendingPlayAfterPrepare = false;

    private boolean startAfterSeekComplete = false;

    // 播放当前项
    private void play() {
        // 申请音频焦点
        if (audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return;

        // 获取要播放的音频
        AudioPlayItem audioPlayItem = (playItemList.size() > currentPosition && currentPosition >= 0) ? playItemList.get(currentPosition) : null;
        // If audio focus is refused or the index is out of range, nothing changes, including
        // playState.
        if (audioPlayItem == null) return;

        // reset follows in every case, which clears any earlier source so setDataSource is legal.
        if (playState == AudioPlayState.PLAYING)
            mediaPlayer.stop();

        mediaPlayer.reset();
        // PREPARE is published before prepareAsync, so calls made during loading are refused until
        // the prepared listener sets PAUSE.
        updatePlayState(AudioPlayState.PREPARE);
        try {
            mediaPlayer.setDataSource(audioPlayItem.getPlayPath());
            mediaPlayer.prepareAsync();
            setVolume(musicVolume);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here; other exceptions from setDataSource propagate to
            // the caller.
            updatePlayState(AudioPlayState.ERROR);
        }
    }

    // 开始播放
    public void start() {
        startInternal(false);
    }

    /**
     * Returns true when start succeeded; isUserAction only adds the spoken "继续播放" message.
     */
    private boolean startInternal(boolean isUserAction) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return false;
        } else if (playState == AudioPlayState.PREPARE) {
            Fusion.syncTTS("播放准备中，请稍后");
            return false;
        }
        try {
            mediaPlayer.start();
            updatePlayState(AudioPlayState.PLAYING);
            if (isUserAction) Fusion.syncTTS("继续播放");
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Falls back to PREPARE, so later controls refuse to act until a prepare completes.
            updatePlayState(AudioPlayState.PREPARE);
            Fusion.syncTTS("播放器未准备好，请稍后");
            return false;
        }
    }

    // 暂停播放
    public void pause() {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        } else if (playState == AudioPlayState.PREPARE) {
            // Clears both autoplay flags, so a pending start-position seek still runs but the item
            // stays paused once it lands.
            shouldAutoPlay = false;
            pendingPlayAfterPrepare = false;
            Fusion.syncTTS("播放准备中，请稍后");
            return;
        }

        // Does nothing when the player is not actually playing.
        if (isPlaying()) {
            mediaPlayer.pause();
            updatePlayState(AudioPlayState.PAUSE);
            Fusion.syncTTS("已暂停");
        }
    }

    // 播放/暂停切换
    public void switchPlay() {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        } else if (playState == AudioPlayState.PREPARE || playState == null) {
            Fusion.syncTTS("播放准备中，请稍后");
            return;
        }
        if (isPlaying()) {
            pause();
        } else {
            // A finished FLAC item with a remembered seek is reloaded. For example,
            // lastSeekPosition 90000 with duration 60000 clamps to 59999.
            if (playState == AudioPlayState.FINISH && lastSeekPosition >= 0 && isCurrentFlac()) {
                int target = Math.max(0, Math.min(lastSeekPosition, Math.max(0, duration - 1)));
                reloadCurrentSourceAndSeek(target, true);
                return;
            }
            startInternal(true);
        }
    }

    // 播放上一首或下一首
    public void playPreOrNext(boolean isNext, boolean autoNext) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        }

        // With an empty list maxPos is -1, so both directions return without playing.
        int maxPos = playItemList.size() - 1;

        if (isNext) {
            if (currentPosition >= maxPos) {
                // Automatic advances stay silent at the ends; only user requests get a message.
                if (!autoNext)
                    Fusion.syncForceTTS("没有下一首了！");
                return;
            }
            currentPosition++;
            play();
        } else {
            if (currentPosition <= 0) {
                if (!autoNext)
                    Fusion.syncForceTTS("没有上一首了！");
                return;
            }
            currentPosition--;
            play();
        }
    }

    // 音量增
    public int setVolumeUp() {
        // Steps by 10, capped at 100, and only while below 100.
        if (musicVolume >= 0 && musicVolume < 100) {
            musicVolume = Math.min(100, musicVolume + 10);
            setVolume(musicVolume);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(MUSIC_VOLUME_KEY), musicVolume);
        }
        return musicVolume;
    }

    // 音量减
    public int setVolumeDown() {
        // Steps down by 10 only while above 10. Stepping from 100 stops at 10, but a value of 15
        // set through setVolumePercent drops to 5.
        if (musicVolume > 10 && musicVolume <= 100) {
            musicVolume = musicVolume - 10;
            setVolume(musicVolume);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(MUSIC_VOLUME_KEY), musicVolume);
        }
        return musicVolume;
    }

    // 设置音量百分比
    public int setVolumePercent(int percent) {
        // Out-of-range input is clamped, and the result is persisted even when it is unchanged.
        if (percent < 0) percent = 0;
        else if (percent > 100) percent = 100;
        musicVolume = percent;
        setVolume(musicVolume);
        AppConfig.getInstance().setValue(PreferencesKeys.intKey(MUSIC_VOLUME_KEY), musicVolume);
        return musicVolume;
    }

    // 0(无声)~100(最大音量)
    public void setVolume(int volumePercent) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        }
        // The same gain goes to both channels; for example, 50 becomes 0.5f.
        mediaPlayer.setVolume(volumePercent / 100f, volumePercent / 100f);
    }

    /**
     * Stops playback but keeps the MediaPlayer. Setting playState to null blocks the controls
     * until play runs again; duration is not cleared.
     */
    public void release() {
        if (mediaPlayer == null) return;
        shouldAutoPlay = false;
        if (playState != AudioPlayState.ERROR) {
            try {
                // reset is used while preparing, where MediaPlayer does not accept stop.
                if (playState == AudioPlayState.PREPARE) {
                    mediaPlayer.reset();
                } else {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playState = null;
        lastSeekPosition = -1;
        pendingSeekAfterPrepare = -1;
        pendingPlayAfterPrepare = false;
        startAfterSeekComplete = false;
        // Cancels the pending one-second progress message.
        handler.removeMessages(0);
        audioManager.abandonAudioFocus(afChangeListener);
    }

    // 快进/快退
    public void seekTo(int position) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        } else if (playState == AudioPlayState.PREPARE || playState == null) {
            Fusion.syncTTS("播放准备中，请稍后");
            return;
        }

        // Remembered for every seek so switchPlay can restore it after a FLAC item finishes.
        lastSeekPosition = position;

        // Once a FLAC item has finished, the source is reloaded unless the target is within 200 ms
        // of the end. With duration 60000, 30000 reloads paused at 30000, while 59900 falls
        // through to a plain seekTo.
        if (playState == AudioPlayState.FINISH && isCurrentFlac()) {
            int target = Math.max(0, Math.min(position, Math.max(0, duration - 1)));
            // With no known duration, the near-end test is impossible, so the item is always
            // reloaded.
            if (duration <= 0) {
                reloadCurrentSourceAndSeek(target, false);
                return;
            }
            int nearEnd = duration - 200;
            if (target < nearEnd) {
                reloadCurrentSourceAndSeek(target, false);
                return;
            }
        }

        try {
            mediaPlayer.seekTo(position);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Fusion.syncTTS("播放器未准备好，请稍后");
        }
    }

    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    // 播放进度(ms)
    public long getPlayProgress() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    // 总时长(ms)
    public long getPlayDuration() {
        // Prefers the duration cached in the prepared listener and asks the player only when none
        // is cached.
        return mediaPlayer == null ? 0 : (duration <= 0 ? mediaPlayer.getDuration() : duration);
    }

    // 播放速度
    public float getPlaySpeed() {
        if (mediaPlayer == null)
            return 0;
        // Reports normal speed while no prepared source exists.
        if (playState == AudioPlayState.PREPARE || playState == null)
            return 1.0f;
        try {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            return playbackParams.getSpeed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 1.0f;
        }
    }

    // 设置播放速度
    public void setPlaySpeed(float speed) {
        if (mediaPlayer == null) {
            Fusion.syncTTS("播放错误，未初始化播放器！");
            return;
        } else if (playState == AudioPlayState.PREPARE || playState == null) {
            Fusion.syncTTS("播放准备中，请稍后");
            return;
        }
        try {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(speed);
            mediaPlayer.setPlaybackParams(playbackParams);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Fusion.syncTTS("播放器未准备好，请稍后");
        }
    }

    /**
     * Bound to the looper of the thread that first reads the singleton. Each message posts
     * progress and reschedules itself one second later while playing, so the chain ends once
     * playback stops.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                RxBus.getInstance().post(AudioPlayStateEvent.class, new AudioPlayStateEvent(getPlayProgress(), getPlayDuration()));
                handler.sendMessageDelayed(Message.obtain(), 1000);
            }
        }
    };

    /**
     * 音频焦点改变监听
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange -> {
        // Permanent loss pauses. Transient losses lower the gain to 10% without touching
        // musicVolume, and regaining focus restores musicVolume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (isPlaying())
                setVolume(10);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (isPlaying())
                setVolume(10);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (isPlaying())
                setVolume(musicVolume);
        }
    };

    /**
     * 播放结束
     */
    public void onPlayCompleted(boolean manual) {
        // Completions that arrive with no state or while preparing are ignored.
        if (playState == null) return;
        if (playState == AudioPlayState.PREPARE) return;

        // FINISH is set only once, and an ERROR state is never overwritten.
        if (!isPlaying() && playState != AudioPlayState.FINISH && playState != AudioPlayState.ERROR) {
            updatePlayState(AudioPlayState.FINISH);
        }
    }
    
    public void onBufferProgress(int progressInPercent) {
    }

    /**
     * 播放出错
     */
    public boolean onPlayError() {
        // Returns false, which makes MediaPlayer also call the completion listener;
        // onPlayCompleted then leaves ERROR in place.
        if (playState == AudioPlayState.ERROR)
            return false;
        updatePlayState(AudioPlayState.ERROR);
        return false;
    }

    /**
     * Posts every transition. Entering PLAYING starts the progress message chain.
     */
    private void updatePlayState(AudioPlayState state) {
        playState = state;
        RxBus.getInstance().post(AudioPlayStateEvent.class, new AudioPlayStateEvent(state));

        if (state == AudioPlayState.PLAYING)
            handler.sendMessageDelayed(Message.obtain(), 1000);
    }

    private AudioPlayItem getCurrentItem() {
        return (playItemList.size() > currentPosition && currentPosition >= 0) ? playItemList.get(currentPosition) : null;
    }

    private boolean isCurrentFlac() {
        AudioPlayItem item = getCurrentItem();
        if (item == null) return false;
        String playPath = item.getPlayPath();
        if (Fusion.isEmpty(playPath)) return false;
        String lower = playPath.toLowerCase();
        // Case-insensitive match on a path ending in .flac or followed by a query string; for
        // example, "song.FLAC?x=1" matches.
        return lower.endsWith(".flac") || lower.contains(".flac?");
    }

    /**
     * Re-prepares the current source with a pending seek. The prepared listener then seeks to
     * targetPosition and starts afterwards only if autoPlay is set.
     */
    private void reloadCurrentSourceAndSeek(int targetPosition, boolean autoPlay) {
        AudioPlayItem audioPlayItem = getCurrentItem();
        if (audioPlayItem == null || audioManager == null) return;
        if (audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return;
        try {
            mediaPlayer.reset();
            // Clears shouldAutoPlay so that autoPlay alone decides whether playback resumes after
            // the seek.
            shouldAutoPlay = false;
            pendingSeekAfterPrepare = targetPosition;
            pendingPlayAfterPrepare = autoPlay;
            updatePlayState(AudioPlayState.PREPARE);
            mediaPlayer.setDataSource(audioPlayItem.getPlayPath());
            mediaPlayer.prepareAsync();
            setVolume(musicVolume);
        } catch (Exception e) {
            e.printStackTrace();
            updatePlayState(AudioPlayState.ERROR);
        }
    }
}

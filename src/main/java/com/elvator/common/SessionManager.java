/*
 * Process-wide singleton that reads and writes the default shared preferences and forwards every
 * speech and sound request. Callers run initialize first; until then every getter returns its
 * default value. Speech calls all go to one SpeakComponent, which holds the bound speak service,
 * its connection and the context used to bind again. Connection setup stores the service through
 * setSpeakService. Interface sounds share one lazily created ToneGenerator.
 */
package com.elvator.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import com.elvator.common.tts.MainVoiceScene;
import com.elvator.phoneapp.ISpeakService;

/**
 * 会话管理：应用设置的读写，以及经SpeakComponent向读屏的朗读服务（com.elvator.phoneapp）发出的朗读。
 * 朗读服务未连接时，朗读请求由SpeakComponent尝试重新绑定服务。
 */
public class SessionManager {
    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final SessionManager sInstance = new SessionManager();

    /**
     * The action and package together address the speak service. Setting the package makes the
     * intent explicit, which binding to a service requires.
     */
    private static final String SPEAK_SERVICE_ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
    private static final String SPEAK_SERVICE_PACKAGE = "com.elvator.phoneapp";

    /**
     * Owns the bound service, its connection and the reconnect context; every speak method here
     * delegates to it.
     */
    private final SpeakComponent mSpeakComponent = new SpeakComponent();
    private Context mContext;
    private ToneGenerator mToneGenerator;

    public static SessionManager getInstance() {
        return sInstance;
    }

    /**
     * 朗读服务的意图，用于绑定服务以及向服务发送命令。
     */
    public static Intent getIntentOfSpeakService() {
        Intent intent = new Intent(SPEAK_SERVICE_ACTION);
        intent.setPackage(SPEAK_SERVICE_PACKAGE);
        return intent;
    }

    public void initialize(Context context) {
        // Only the application context is kept for preferences, so no activity is held here.
        // SpeakComponent, however, receives the caller's own context.
        mContext = context.getApplicationContext();
        mSpeakComponent.setContext(context);
    }

    /**
     * Replaces the context that SpeakComponent uses when it binds the service again.
     */
    public void setSpeakServiceReconnectContext(Context context) {
        mSpeakComponent.setContext(context);
    }

    /**
     * Passes the bound service together with the context that bound it and its connection, so
     * SpeakComponent keeps all three together.
     */
    public void setSpeakService(ISpeakService service, Context context, ServiceConnection connection) {
        mSpeakComponent.setSpeakService(service, context, connection);
    }

    public ISpeakService getSpeakService() {
        return mSpeakComponent.getSpeakService();
    }

    public ISpeakService getISpeakService() {
        return getSpeakService();
    }

    // ---------------------------------- 设置 ----------------------------------

    private SharedPreferences prefs() {
        // Null before initialize, which is how the G getters fall back to their defaults.
        return mContext == null ? null : PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean GBool(String key, boolean defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public int GInt(String key, int defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public String GString(String key, String defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public void PBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void PInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void PString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * 是否在朗读列表项时报序号（“第N项，共M项”）。
     */
    public boolean getConfigSerialPromptEnabled() {
        return GBool("SerialPromptEnabled", true);
    }

    /**
     * 序号是否在项目内容之前报出。
     */
    public boolean getConfigPromptAtFirst() {
        return GBool("PromptAtFirst", false);
    }

    public int getScreenWidth() {
        // Zero before initialize.
        return mContext == null ? 0 : mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isTouchExplorationEnabled() {
        return mContext != null && isTouchExplorationEnabled(mContext);
    }

    public boolean isTouchExplorationEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // True only when accessibility is on and touch exploration is also enabled. A missing
        // manager counts as off.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /**
     * 请读屏执行一项快捷功能（如SUPER_EDITOR、MM_ADD_FRIEND、SWITCH_ONOFF_SCREEN_FREEZE）。
     */
    public void handleSTFuntion(String function, String argument, Bundle extras) {
        Intent intent = new Intent();
        // Targets the speak service class by explicit component and tags the command as
        // VoiceShortCut with function and argument extras. Any extras added afterwards overwrite
        // keys with the same names.
        intent.setComponent(new ComponentName(SPEAK_SERVICE_PACKAGE, SPEAK_SERVICE_PACKAGE + ".SpeakServiceForApp"));
        intent.putExtra("ExtraCommand", "VoiceShortCut");
        intent.putExtra("stFuntion", function);
        intent.putExtra("stArgument", argument);
        if (extras != null) {
            intent.putExtras(extras);
        }
        mContext.startService(intent);
    }

    // ---------------------------------- 朗读 ----------------------------------

    public void speakNow(String text) {
        // Uses TTS type 0 and no end callback, as do the other text-only shortcuts below.
        mSpeakComponent.speakNow(0, text, null);
    }

    public int speakNow(int ttsType, String text, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakNow(ttsType, text, listener);
    }

    public void speakNow(MainVoiceScene scene, String text) {
        mSpeakComponent.speakNow(scene, text, null);
    }

    public int speakNow(MainVoiceScene scene, String text, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakNow(scene, text, listener);
    }

    public void speakNowToEnd(String text) {
        mSpeakComponent.speakNowToEnd(0, text, null);
    }

    /**
     * The runnable is wrapped as the end listener of this utterance.
     */
    public void speakNowToEndWithRunnable(String text, Runnable runnable) {
        mSpeakComponent.speakNowToEnd(0, text, runAfter(runnable));
    }

    public void speakNowWithRunnable(String text, Runnable runnable) {
        mSpeakComponent.speakNow(0, text, runAfter(runnable));
    }

    /**
     * Adapts a Runnable to the end listener. It runs on every finish, whatever status is reported.
     */
    private static IDmSpeakEndListener runAfter(final Runnable runnable) {
        return new IDmSpeakEndListener() {
            @Override
            public void onFinished(int utteranceId, int status) {
                runnable.run();
            }
        };
    }

    /**
     * 已连接朗读服务时直接朗读；否则不绑定服务，而以启动服务的命令请它朗读。
     */
    public void speakNowNoBindService(Context context, String text) {
        if (mSpeakComponent.isSpeakServiceConnected()) {
            speakNow(text);
        } else {
            Intent intent = getIntentOfSpeakService();
            // The command and the text travel as extras on the start intent, so no connection has
            // to be managed.
            intent.putExtra("ExtraCommand", "speakNow");
            intent.putExtra("Text", text);
            context.startService(intent);
        }
    }

    /**
     * 排在当前朗读之后，不打断它。
     */
    public void speakNowNoInterruptCurrent(String text) {
        // The cast selects the listener overload of speak.
        mSpeakComponent.speak(0, text, (IDmSpeakEndListener) null);
    }

    public int speakUninterruptCurrent(int ttsType, String text, IDmSpeakEndListener listener) {
        return mSpeakComponent.speak(ttsType, text, listener);
    }

    public int speakFlush(int ttsType, String text, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakFlush(ttsType, text, listener);
    }

    /**
     * 清掉尚未读出的朗读：以清空队列的方式读一段空文本。
     */
    public void clearRemainSpeakItems() {
        mSpeakComponent.speakFlush(0, "", null);
    }

    public int speakIndependent(String character, String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakIndependentBd(character, prefix, text, queueMode, listener);
    }

    public int speakIndependentBd(String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakIndependentBd(prefix, text, queueMode, listener);
    }

    public int speakIndependentVv(String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakIndependentVv(prefix, text, queueMode, listener);
    }

    public int speakWithThirdTts(String tts, String text, int queueMode, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakWithThirdTts(tts, text, queueMode, listener);
    }

    public int speakSingleVoice(String text, int queueMode, IDmSpeakEndListener listener) {
        return mSpeakComponent.speakSingleVoice(text, queueMode, listener);
    }

    public void speakSample(int type, String text) {
        mSpeakComponent.speakSample(type, text);
    }

    public void stopIndependent(int type, int ttsType) {
        mSpeakComponent.stopIndependent(type, ttsType);
    }

    // ---------------------------------- 音效 ----------------------------------

    public void soundNow(Util2.EffectType type, boolean interrupt) {
        soundNow(type, 1.0f, 1.0f, interrupt);
    }

    /**
     * 播放界面音效：每种音效一个短提示音。提示音的音量在首次播放时定下，pan不改变提示音。
     */
    public void soundNow(Util2.EffectType type, float volume, float pan, boolean interrupt) {
        if (mToneGenerator == null) {
            // Volume is clamped to at most 1.0 and then halved. Volume 1.0 or 3.0 gives MAX_VOLUME
            // / 2, which is 50, and volume 0.5 gives 25.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, (int) (ToneGenerator.MAX_VOLUME * Math.min(1.0f, volume) / 2));
        } else if (interrupt) {
            // Stopping first cuts off a tone that is still playing.
            mToneGenerator.stopTone();
        }
        // Plays the tone attached to the effect for that effect's own duration in milliseconds.
        mToneGenerator.startTone(type.tone, type.durationMs);
    }
}

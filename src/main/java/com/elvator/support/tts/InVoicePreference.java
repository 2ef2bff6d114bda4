/*
 * Persists text-to-speech settings under configurable keys and turns them into bracketed tag
 * strings such as "[s4][v8][t5]". These settings are the engine choice, the third-party engine
 * package, and the role, speed, volume, pitch and related values for each engine. Every read and
 * write goes through the typed helpers near the end. These use the SharedPreferences instance when
 * one is held and otherwise fall back to SessionManager. The stored engine ordinal decides which
 * key the getCur/setCur methods touch. Third-party values are keyed per package, so they only work
 * once a package name is saved.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

import com.elvator.common.SessionManager;

public class InVoicePreference {
	public static final int MAX_SPEECH_PITCH = 400;
	public static final int MAX_SPEECH_RATE = 600;
	public static final int MIN_SPEECH_PITCH = 25;
	public static final int MIN_SPEECH_RATE = 10;

	/**
	 * Key holding the selected engine's enum ordinal; getInVoiceEngine reads it with a default of
	 * 4.
	 */
	public String PRE_INVOICE_ORDINAL = "InVoice_Ordinal_New";

	public String PRE_PACKAGE = "tts_engine_package";
	/**
	 * Base keys for third-party values; the saved package name is appended, e.g.
	 * "tts_engine_speed" plus the package, so each package keeps its own speed, volume and pitch.
	 */
	public String PRE_TTS_SPEED = "tts_engine_speed";
	public String PRE_TTS_VOLUME = "tts_engine_volume";
	public String PRE_TTS_PITCH = "tts_engine_pitch";

	/**
	 * Upper speed bound reported by getMaxSpeed only while the third-party engine is selected.
	 */
	private int maxThirdTtsSpeed = 50;

	// 默认配置
	public String PRE_ROLE = "role";
	/**
	 * The key strings are what gets persisted, so changing one makes previously saved values
	 * unreachable and the getter default is returned instead.
	 */
	public String PRE_SEED = "speed";
	public String PRE_VOLUME = "volume";
	public String PRE_PITCH = "pitch";
	public String PRE_NUMBER = "number";
	public String PRE_WORD = "word";
	public String PRE_STYLE = "style";
	public String PRE_EFFECT = "effect";

	// 中文配置
	public String PRE_CN_ROLE = "cn_role";
	public String PRE_CN_SEED = "cn_speed";
	public String PRE_CN_VOLUME = "cn_volume";
	public String PRE_CN_PITCH = "cn_pitch";
	public String PRE_CN_NUMBER = "cn_number";
	public String PRE_CN_WORD = "cn_word";
	public String PRE_CN_STYLE = "cn_style";
	public String PRE_CN_EFFECT = "cn_effect";

	// 英文配置
	public String PRE_EN_ROLE = "en_role";
	public String PRE_EN_SEED = "en_speed";
	public String PRE_EN_VOLUME = "en_volume";
	public String PRE_EN_PITCH = "en_pitch";
	public String PRE_EN_NUMBER = "en_number";
	public String PRE_EN_WORD = "en_word";
	public String PRE_EN_STYLE = "en_style";
	public String PRE_EN_EFFECT = "en_effect";

	// 字节跳动配置
	public String PRE_BD_ROLE = "bd_engine_role";
	public String PRE_BD_SPEED = "bd_engine_speed";
	public String PRE_BD_VOLUME = "bd_engine_volume";
	public String PRE_BD_PITCH = "bd_engine_pitch";
	public String PRE_BD_EMOTION_SUPPORT = "bd_engine_emotion_support";
	public String PRE_BD_EMOTION = "bd_engine_emotion";

	// Vivo配置
	public String PRE_VV_ROLE = "vv_engine_role";
	public String PRE_VV_SPEED = "vv_engine_speed";
	public String PRE_VV_VOLUME = "vv_engine_volume";
	public String PRE_VV_PITCH = "vv_engine_pitch";
	public String PRE_VV_EMOTION = "vv_engine_emotion";

	/**
	 * Cached tag strings, empty until reloadPrefix runs; setters never refresh them, so call
	 * reloadPrefix after changing values.
	 */
	private String Prefix = "";
	private String CNPrefix = "";
	private String ENPrefix = "";

	/**
	 * Null only when a caller passes null to a SharedPreferences constructor; null routes every
	 * helper to SessionManager.
	 */
	public final SharedPreferences sp;

	private final boolean offEnable;

	private final boolean vivoEnable;

	/*
	 * context 上下文
	 * isVoiceParamsOffEnable 离线TTS引擎是否开启
	 * isVoiceParamsVivoEnable vivo tts配置是否开启
	 */
	public InVoicePreference(Context context, boolean isVoiceParamsOffEnable, boolean isVoiceParamsVivoEnable) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		offEnable = isVoiceParamsOffEnable;
		vivoEnable = isVoiceParamsVivoEnable;
	}

	/*
	 * sharedPreferences 配置存储SharedPreferences实例
	 * isVoiceParamsOffEnable 离线TTS引擎是否开启
	 * isVoiceParamsVivoEnable vivo tts配置是否开启
	 */
	public InVoicePreference(SharedPreferences sharedPreferences, boolean isVoiceParamsOffEnable, boolean isVoiceParamsVivoEnable) {
		sp = sharedPreferences;
		offEnable = isVoiceParamsOffEnable;
		vivoEnable = isVoiceParamsVivoEnable;
	}

	/*
	 * context 上下文
	 */
	public InVoicePreference(Context context) {
		// Defaults to offline engine enabled and, through the two-argument overload, vivo
		// disabled.
		this(context, true);
	}

	/*
	 * context 上下文 isVoiceParamsOffEnable 离线TTS引擎是否开启
	 */
	public InVoicePreference(Context context, boolean isVoiceParamsOffEnable) {
		this(context, isVoiceParamsOffEnable, false);
	}

	/*
	 * sharedPreferences 配置存储SharedPreferences实例
	 */
	public InVoicePreference(SharedPreferences sharedPreferences) {
		this(sharedPreferences, true);
	}

	/*
	 * sharedPreferences 配置存储SharedPreferences实例
	 */
	public InVoicePreference(SharedPreferences sharedPreferences, boolean isVoiceParamsOffEnable) {
		this(sharedPreferences, isVoiceParamsOffEnable, false);
	}

	// 离线TTS引擎是否开启
	public boolean isOffEnable() {
		return offEnable;
	}

	// Vivo TTS引擎是否开启
	public boolean isVivoEnable() {
		return vivoEnable;
	}

	/**
	 * Changes only which key is used; values stored under the old key stay where they are.
	 */
	public void setPRE_PACKAGE(String PRE_PACKAGE) {
		this.PRE_PACKAGE = PRE_PACKAGE;
	}

	public void setPRE_INVOICE_ORDINAL(String PRE_INVOICE_ORDINAL) {
		this.PRE_INVOICE_ORDINAL = PRE_INVOICE_ORDINAL;
	}

	/**
	 * Expects at least eight keys in the order role, speed, volume, pitch, number, word, style,
	 * effect; fewer throws ArrayIndexOutOfBoundsException and extras are ignored. Call before
	 * reloadPrefix so the tags read the new keys.
	 */
	public void setSingleVoiceKeys(String... keys) {
		this.PRE_ROLE = keys[0];
		this.PRE_SEED = keys[1];
		this.PRE_VOLUME = keys[2];
		this.PRE_PITCH = keys[3];
		this.PRE_NUMBER = keys[4];
		this.PRE_WORD = keys[5];
		this.PRE_STYLE = keys[6];
		this.PRE_EFFECT = keys[7];
	}

	/**
	 * Same order and eight-key minimum as setSingleVoiceKeys, for the Chinese set.
	 */
	public void setDoubleCNVoiceKeys(String... keys) {
		this.PRE_CN_ROLE = keys[0];
		this.PRE_CN_SEED = keys[1];
		this.PRE_CN_VOLUME = keys[2];
		this.PRE_CN_PITCH = keys[3];
		this.PRE_CN_NUMBER = keys[4];
		this.PRE_CN_WORD = keys[5];
		this.PRE_CN_STYLE = keys[6];
		this.PRE_CN_EFFECT = keys[7];
	}

	/**
	 * Same order and eight-key minimum as setSingleVoiceKeys, for the English set.
	 */
	public void setDoubleENVoiceKeys(String... keys) {
		this.PRE_EN_ROLE = keys[0];
		this.PRE_EN_SEED = keys[1];
		this.PRE_EN_VOLUME = keys[2];
		this.PRE_EN_PITCH = keys[3];
		this.PRE_EN_NUMBER = keys[4];
		this.PRE_EN_WORD = keys[5];
		this.PRE_EN_STYLE = keys[6];
		this.PRE_EN_EFFECT = keys[7];
	}

	/**
	 * Needs at least four keys: role, speed, volume, pitch.
	 */
	public void setByteDanceVoiceKeys(String... keys) {
		this.PRE_BD_ROLE = keys[0];
		this.PRE_BD_SPEED = keys[1];
		this.PRE_BD_VOLUME = keys[2];
		this.PRE_BD_PITCH = keys[3];

		// The emotion keys are replaced only when exactly six keys are given; five, seven or more
		// leave them unchanged.
		if (keys.length == 6) {
			this.PRE_BD_EMOTION_SUPPORT = keys[4];
			this.PRE_BD_EMOTION = keys[5];
		}
	}

	/**
	 * Null when no package has been saved.
	 */
	public String getThirdTtsName() {
		return this.getString(PRE_PACKAGE, null);
	}

	/**
	 * Returns "" when the package is null or empty. Otherwise, with nothing else stored, it yields
	 * "[s4][v8][t5]". Each getter below re-reads the package name.
	 */
	public String getThirdTtsPrefix() {
		String packageName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(packageName)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("[s" + getThirdTtsSpeed() + "]");
		sb.append("[v" + getThirdTtsVolume() + "]");
		sb.append("[t" + getThirdTtsPitch() + "]");
		return sb.toString();
	}

	/**
	 * Tags come in r, s, v, t order. The f tag is added only when the support flag is true and the
	 * emotion is non-empty. With nothing stored, the result is
	 * "[rBV001_24k_streaming][s4][v5][t5]".
	 */
	public String getBytedanceTtsPrefix() {
		StringBuilder sb = new StringBuilder();
		String emotion = getByteDanceEmotion();
		sb.append("[r" + getByteDanceRole() + "]");
		sb.append("[s" + getByteDanceSpeed() + "]");
		sb.append("[v" + getByteDanceVolume() + "]");
		sb.append("[t" + getByteDancePitch() + "]");
		if (isByteDanceEmotionSupport() && !TextUtils.isEmpty(emotion)) {
			sb.append("[f" + getByteDanceEmotion() + "]");
		}
		return sb.toString();
	}

	/**
	 * Always emits five tags including emotion; with nothing stored this is
	 * "[rwanqing][s4][v5][t5][fneutral]".
	 */
	public String getVivoTtsPrefix() {
		StringBuilder sb = new StringBuilder();
		sb.append("[r" + getVivoRole() + "]");
		sb.append("[s" + getVivoSpeed() + "]");
		sb.append("[v" + getVivoVolume() + "]");
		sb.append("[t" + getVivoPitch() + "]");
		sb.append("[f" + getVivoEmotion() + "]");
		return sb.toString();
	}

	public InVoiceEngine getInVoiceEngine() {
		// Default 4 selects the fifth constant. A stored value outside the enum's range throws
		// ArrayIndexOutOfBoundsException, and reordering InVoiceEngine changes what saved ordinals
		// mean.
		int ordinal = this.getInt(PRE_INVOICE_ORDINAL, 4);
		return InVoiceEngine.values()[ordinal];
	}

	/**
	 * Falls back to 4 without a package; otherwise reads the package-specific key with the same
	 * default.
	 */
	public int getThirdTtsSpeed() {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return 4;
		}
		return this.getInt(PRE_TTS_SPEED + thirdTtsName, 4);
	}

	public int getMaxThirdTtsSpeed() {
		return maxThirdTtsSpeed;
	}

	public void setMaxThirdTtsSpeed(int maxThirdTtsSpeed) {
		this.maxThirdTtsSpeed = maxThirdTtsSpeed;
	}

	/**
	 * Silently drops the value when no package is saved, so the package must be stored first, e.g.
	 * via setInVoiceEngine.
	 */
	public void setThirdTtsSpeed(int value) {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return;
		}
		this.putInt(PRE_TTS_SPEED + thirdTtsName, value);
	}

	/**
	 * Default 8 both with and without a package.
	 */
	public int getThirdTtsVolume() {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return 8;
		}
		return this.getInt(PRE_TTS_VOLUME + thirdTtsName, 8);
	}

	public void setThirdTtsVolume(int value) {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return;
		}
		this.putInt(PRE_TTS_VOLUME + thirdTtsName, value);
	}

	/**
	 * Default 5 both with and without a package.
	 */
	public int getThirdTtsPitch() {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return 5;
		}
		return this.getInt(PRE_TTS_PITCH + thirdTtsName, 5);
	}

	public void setThirdTtsPitch(int value) {
		final String thirdTtsName = this.getString(PRE_PACKAGE, null);
		if (TextUtils.isEmpty(thirdTtsName)) {
			return;
		}
		this.putInt(PRE_TTS_PITCH + thirdTtsName, value);
	}

	public void setInVoiceEngine(InVoiceEngine engine) {
		setInVoiceEngine(engine, null);
	}

	/**
	 * On the SharedPreferences path both values go in one synchronous commit; the fallback writes
	 * them as two separate calls.
	 */
	public void setInVoiceEngine(InVoiceEngine engine, String thirdSpeakerPackage) {
		if(sp!=null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
			// A null package leaves any stored package untouched rather than clearing it.
			if (thirdSpeakerPackage != null)
				editor.putString(PRE_PACKAGE, thirdSpeakerPackage);
			editor.commit();
		}else {
			SessionManager.getInstance().PInt(PRE_INVOICE_ORDINAL, engine.ordinal());
			if (thirdSpeakerPackage != null)
				SessionManager.getInstance().PString(PRE_PACKAGE, thirdSpeakerPackage);
		}
	}

	public String getByteDanceRole() {
		return getString(PRE_BD_ROLE, "BV001_24k_streaming");
	}

	public void setByteDanceRole(String role) {
		putString(PRE_BD_ROLE, role);
	}

	public int getByteDanceSpeed() {
		return getInt(PRE_BD_SPEED, 4);
	}

	public void setByteDanceSpeed(int value) {
		putInt(PRE_BD_SPEED, value);
	}

	public int getByteDanceVolume() {
		return getInt(PRE_BD_VOLUME, 5);
	}

	public void setByteDanceVolume(int value) {
		putInt(PRE_BD_VOLUME, value);
	}

	public int getByteDancePitch() {
		return getInt(PRE_BD_PITCH, 5);
	}

	public void setByteDancePitch(int value) {
		putInt(PRE_BD_PITCH, value);
	}

	public String getByteDanceEmotion() {
		return getString(PRE_BD_EMOTION, "");
	}

	public void setByteDanceEmotion(String emotion) {
		putString(PRE_BD_EMOTION, emotion);
	}

	public boolean isByteDanceEmotionSupport() {
		return getBoolean(PRE_BD_EMOTION_SUPPORT, false);
	}

	public void setByteDanceEmotionSupport(boolean value) {
		putBoolean(PRE_BD_EMOTION_SUPPORT, value);
	}

	public String getVivoRole() {
		return getString(PRE_VV_ROLE, "wanqing");
	}

	public void setVivoRole(String role) {
		putString(PRE_VV_ROLE, role);
	}

	public int getVivoSpeed() {
		return getInt(PRE_VV_SPEED, 4);
	}

	public void setVivoSpeed(int value) {
		putInt(PRE_VV_SPEED, value);
	}

	public int getVivoVolume() {
		return getInt(PRE_VV_VOLUME, 5);
	}

	public void setVivoVolume(int value) {
		putInt(PRE_VV_VOLUME, value);
	}

	public int getVivoPitch() {
		return getInt(PRE_VV_PITCH, 5);
	}

	public void setVivoPitch(int value) {
		putInt(PRE_VV_PITCH, value);
	}

	public String getVivoEmotion() {
		return getString(PRE_VV_EMOTION, "neutral");
	}

	public void setVivoEmotion(String emotion) {
		putString(PRE_VV_EMOTION, emotion);
	}

	/**
	 * Each typed getter/putter pair follows this pattern: use sp when present, else SessionManager
	 * with the same key.
	 */
	public int getInt(String key, int defValue) {
		if(sp!=null)
			return sp.getInt(key, defValue);
		else
			return SessionManager.getInstance().GInt(key, defValue);
	}

	public void putInt(String key, int value) {
		if(sp!=null) {
			// commit() writes synchronously, and each put opens its own editor, so several puts
			// mean several writes.
			sp.edit().putInt(key, value).commit();
		}
		else
			SessionManager.getInstance().PInt(key, value);
	}

	/**
	 * The fallback keeps floats as text. The default is formatted the same way, so Float.valueOf
	 * can parse whichever string comes back.
	 */
	public float getFloat(String key, float defValue) {
		if(sp!=null)
			return sp.getFloat(key, defValue);
		else
			return Float.valueOf(SessionManager.getInstance().GString(key, String.format(Locale.US, "%.1f", defValue)));
	}

	/**
	 * Locale.US keeps '.' as the decimal separator so Float.valueOf can parse it back. Only one
	 * decimal survives, e.g. 1.26 is stored as "1.3".
	 */
	public void putFloat(String key, float value) {
		if(sp!=null) {
			sp.edit().putFloat(key, value).commit();
		}
		else
			SessionManager.getInstance().PString(key, String.format(Locale.US, "%.1f", value));
	}

	public String getString(String key, String defValue) {
		if(sp!=null)
			return sp.getString(key, defValue);
		else
			return SessionManager.getInstance().GString(key, defValue);
	}

	public void putString(String key, String value) {
		if(sp!=null) {
			sp.edit().putString(key, value).commit();
		}
		else
			SessionManager.getInstance().PString(key, value);
	}

	public boolean getBoolean(String key, boolean defValue) {
		if(sp!=null)
			return sp.getBoolean(key, defValue);
		else
			return SessionManager.getInstance().GBool(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		if(sp!=null) {
			sp.edit().putBoolean(key, value).commit();
		}
		else
			SessionManager.getInstance().PBool(key, value);
	}

	public String getPrefix() {
		return Prefix;
	}

	public String getCNPrefix() {
		return CNPrefix;
	}

	public String getENPrefix() {
		return ENPrefix;
	}

	/**
	 * Together with getMaxSpeed this gives speed ranges of 1..25 for ByteDance and 0..25 for the
	 * other built-in engines.
	 */
	public int getMinSpeed() {
		return (this.getInVoiceEngine() == InVoiceEngine.ByteDanceVoice) ? 1 : 0;
	}

	/**
	 * Builds three tag strings from the current stored values, using tags m, s, v, t, n, h, f and
	 * e. With nothing stored, Prefix becomes "[m3][s4][v8][t5][n0][h0][f1][e0][g1]", since
	 * XIAOYAN's id is 3.
	 */
	public void reloadPrefix() {
		StringBuilder role = new StringBuilder();
		role.append("[m" + getInt(PRE_ROLE, InVoiceRoler.XIAOYAN.getId()) + "]");
		role.append("[s" + getInt(PRE_SEED, 4) + "]");
		role.append("[v" + getInt(PRE_VOLUME, 8) + "]");
		role.append("[t" + getInt(PRE_PITCH, 5) + "]");
		role.append("[n" + getInt(PRE_NUMBER, 0) + "]");
		role.append("[h" + getInt(PRE_WORD, 0) + "]");
		role.append("[f" + getInt(PRE_STYLE, 1) + "]");
		role.append("[e" + getInt(PRE_EFFECT, 0) + "]");
		// The default and Chinese strings end with this [g1] tag; ENPrefix below ends after the
		// [e] tag.
		role.append("[g1]");
		Prefix = role.toString();

		role = new StringBuilder();
		role.append("[m" + getInt(PRE_CN_ROLE, InVoiceRoler.XIAOYAN.getId()) + "]");
		role.append("[s" + getInt(PRE_CN_SEED, 4) + "]");
		role.append("[v" + getInt(PRE_CN_VOLUME, 8) + "]");
		role.append("[t" + getInt(PRE_CN_PITCH, 5) + "]");
		role.append("[n" + getInt(PRE_CN_NUMBER, 0) + "]");
		role.append("[h" + getInt(PRE_CN_WORD, 0) + "]");
		role.append("[f" + getInt(PRE_CN_STYLE, 1) + "]");
		role.append("[e" + getInt(PRE_CN_EFFECT, 0) + "]");
		role.append("[g1]");
		CNPrefix = role.toString();

		role = new StringBuilder();
		role.append("[m" + getInt(PRE_EN_ROLE, InVoiceRoler.XIAOYAN.getId()) + "]");
		role.append("[s" + getInt(PRE_EN_SEED, 4) + "]");
		role.append("[v" + getInt(PRE_EN_VOLUME, 8) + "]");
		role.append("[t" + getInt(PRE_EN_PITCH, 5) + "]");
		role.append("[n" + getInt(PRE_EN_NUMBER, 0) + "]");
		role.append("[h" + getInt(PRE_EN_WORD, 0) + "]");
		role.append("[f" + getInt(PRE_EN_STYLE, 1) + "]");
		role.append("[e" + getInt(PRE_EN_EFFECT, 0) + "]");
		ENPrefix = role.toString();
	}

	/**
	 * The engine picks the key. ThirdVoice uses the per-package key, DoubleVoice the Chinese key
	 * and ByteDanceVoice its own key, while every other engine uses the default key. Each falls
	 * back to 4.
	 */
	public int getCurSpeed() {
		int value;
		InVoiceEngine engine = getInVoiceEngine();
		if (InVoiceEngine.ThirdVoice == engine) {
			value = getThirdTtsSpeed();
		}
		else {
			if (InVoiceEngine.DoubleVoice == engine) { //双语TTS
				value = getInt(PRE_CN_SEED, 4);
			}
			else if(InVoiceEngine.ByteDanceVoice == engine){
				value = getInt(PRE_BD_SPEED, 4);
			} else {
				value = getInt(PRE_SEED, 4);
			}
		}

		return value;
	}

	/**
	 * Writes to the same key getCurSpeed reads; for ThirdVoice with no saved package the value is
	 * dropped.
	 */
	public void setCurSpeed(int value) {
		InVoiceEngine engine = getInVoiceEngine();
		if (InVoiceEngine.ThirdVoice == engine) {
			setThirdTtsSpeed(value);
		}
		else {
			if (InVoiceEngine.DoubleVoice == engine) { //双语TTS
				putInt(PRE_CN_SEED, value);
			}
			else if(InVoiceEngine.ByteDanceVoice == engine){
				putInt(PRE_BD_SPEED, value);
			} else {
				putInt(PRE_SEED, value);
			}
		}
	}

	/**
	 * Third-party engines use the adjustable bound, which defaults to 50; every other engine is
	 * capped at 25.
	 */
	public int getMaxSpeed() {
		InVoiceEngine engine = getInVoiceEngine();
		return InVoiceEngine.ThirdVoice == engine ? getMaxThirdTtsSpeed() : 25;
	}

	/**
	 * Same key selection as getCurSpeed. The default is 5 for ByteDanceVoice and 8 for the default
	 * and Chinese keys.
	 */
	public int getCurVolume() {
		int value;
		InVoiceEngine engine = getInVoiceEngine();
		if (InVoiceEngine.ThirdVoice == engine) {
			value = getThirdTtsVolume();
		}
		else {
			if (InVoiceEngine.DoubleVoice == engine) { //双语TTS
				value = getInt(PRE_CN_VOLUME, 8);
			}
			else if(InVoiceEngine.ByteDanceVoice == engine){
				value = getInt(PRE_BD_VOLUME, 5);
			} else {
				value = getInt(PRE_VOLUME, 8);
			}
		}

		return value;
	}

	/**
	 * Mirrors getCurVolume's key choice; ThirdVoice without a saved package drops the value.
	 */
	public void setCurVolume(int value) {
		InVoiceEngine engine = getInVoiceEngine();
		if (InVoiceEngine.ThirdVoice == engine) {
			setThirdTtsVolume(value);
		}
		else {
			if (InVoiceEngine.DoubleVoice == engine) { //双语TTS
				putInt(PRE_CN_VOLUME, value);
			}
			else if(InVoiceEngine.ByteDanceVoice == engine){
				putInt(PRE_BD_VOLUME, value);
			} else {
				putInt(PRE_VOLUME, value);
			}
		}
	}
}

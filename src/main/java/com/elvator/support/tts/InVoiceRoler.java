/*
 * Lists voice roles, each with a numeric id and a display name; HD variants set bit 0x80 on the
 * base id, e.g. 3 | 0x80 = 131. A mutable per-constant support flag decides whether
 * getSpeakingString returns a warning or an "[m<id>]"-tagged name.
 */
package com.elvator.support.tts;

import android.content.Context;

import com.elvator.common.Util2;

public enum InVoiceRoler implements IVoiceSetting {
	XIAOYAN(3, "晓燕（女声）"), XIAOYAN_HD(3 | 0x80, "晓燕（高清女声）"), YUFENG(4, "宇峰（男声）"), YUFENG_HD(4 | 0x80, "宇峰（高清男声）"), JIUXU(51, "许久（男声）"), JIUXU_HD(
			51 | 0x80, "许久（高清男声）"), DUOXU(52, "许多（男声）"), DUOXU_HD(52 | 0x80, "许多（高清男声）"), XIAOPING(53, "晓萍（女声）"), XIAOPING_HD(53 | 0x80,
					"晓萍（高清女声）"), DONALDDUCK(54, "唐老鸭"), DONALDDUCK_HD(54 | 0x80, "唐老鸭（高清）"), BABYXU(55, "许宝宝（童声）"), BABYXU_HD(55 | 0x80,
							"许宝宝（高清童声）"), XIAOMEI(15, "晓美（女声）"), XIAOMEI_HD(15 | 0x80, "晓美（高清女声）"), DALONG(56, "大龙（男声）"), DALONG_HD(56 | 0x80,
									"大龙（高清男声）"), CATHERINE(20, "Catherine（女声）"), CATHERINE_HD(20 | 0x80, "Catherine（高清女声）"), JOHN(17,
											"John（男声）"), JOHN_HD(17 | 0x80, "John（高清男声）"),

	/**
	 * These share ids with XIAOYAN and YUFENG and their HD forms, so getById returns the earlier
	 * constants for those ids.
	 */
	XIAOYAN_EN(3, "晓燕（女声）"), XIAOYAN_EN_HD(3 | 0x80, "晓燕（高清女声）"), YUFENG_EN(4, "宇峰（男声）"), YUFENG_EN_HD(4 | 0x80, "宇峰（高清男声）"), ;

	/**
	 * Enum constants are single instances, so this flag is shared process-wide; it is not
	 * persisted.
	 */
	private boolean isSupport = true;
	private final int id;
	private final String name;

	private InVoiceRoler(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Linear search in declaration order, returning the first match or null.
	 */
	public static InVoiceRoler getById(int id) {
		for (InVoiceRoler e : InVoiceRoler.values()) {
			if (e.getId() == id)
				return e;
		}
		return null;
	}

	public void setSupport(boolean isSupport) {
		this.isSupport = isSupport;
	}

	public boolean isSupport() {
		return isSupport;
	}

	// 点明安卓版本号需大于此值才支持高清发音人
	private static final int HD_ROLE_SUPPORT_CODE = 4238;

	// 点明安卓版本是否支持高清发音人
	public static boolean isRoleHDSupport(Context context) {
		// Strictly greater: version code 4238 itself does not qualify.
		return Util2.getAppVersionCode(context, "com.elvator.phoneapp") > HD_ROLE_SUPPORT_CODE;
	}

	@Override
	public String getSpeakingString() {
		final int id = this.getId();
		// Only HD ids with support switched off get the warning; everything else gets e.g. "[m3]"
		// plus the name.
		if (isRoleHD(id) && !isSupport) {
			return this.getName() + "," + "请安装最新版点明安卓后再试!";
		}
		else {
			return "[m" + id + "]" + this.getName();
		}
	}

	public static boolean isRoleHD(int id) {
		// E.g. 131 & 0x80 = 128, true; 3 & 0x80 = 0, false.
		return (id & 0x80) > 0;
	}
}

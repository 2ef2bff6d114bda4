/*
 * Decodes Base64 text by handing it to android.util.Base64 with the DEFAULT flags.
 */
package com.elvator.support;

/**
 * Base64 解码（标准字母表，容忍换行）。
 */
public class Base64 {

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}

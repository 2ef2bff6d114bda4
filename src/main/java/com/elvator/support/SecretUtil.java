/*
 * Signs request parameters by hashing them together with the app's package name, in the format the
 * method comment gives; sorting runs on a TreeMap copy, so the caller's map is left as it was.
 */
package com.elvator.support;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：须在其余参数都设置好之后调用。
 */
public class SecretUtil {

	/**
	 * 按参数名排序拼成 "k1=v1&k2=v2&"，再接上应用包名，取其 MD5 的十六进制小写串。
	 */
	public static String getSecrectKey(Context context, Map<String, String> headers) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> en : new TreeMap<>(headers).entrySet()) {
			// A null value signs as empty: {b=2, a=null} with package p hashes the text
			// "a=&b=2&p".
			sb.append(en.getKey()).append('=').append(en.getValue() == null ? "" : en.getValue()).append('&');
		}
		sb.append(context.getPackageName());
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes positive, so each of the 16 digest bytes
				// gives exactly two hex digits, 32 in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

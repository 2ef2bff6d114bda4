/*
 * Gathers static helpers shared across the app. They build URLs from host strings, gate
 * text-to-speech through SessionManager, check for empty values, show toasts that are also spoken,
 * read the network type and app labels, open a text detail screen, and edit command list items in
 * place. The public static fields are mutable shared settings. TTS_ALLOWED is written only by
 * forbiddenTTS and read only by syncTTS, so the marker file is honored only after forbiddenTTS has
 * run.
 */
package com.elvator.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.common2.DeviceUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Fusion {
	/**
	 * parseBoolean of this literal yields false; the field is public and not final, so it can be
	 * changed at runtime.
	 */
	public static boolean DEBUG = Boolean.parseBoolean("false");
	public static String SERVER_ADDRESS = "www.server.example:8080/Server01WebSite/";
	public static String MARKET_ADDRESS = "shop.example/shop/";

	public static boolean PREF_TTS_LABLE_ENABLED = false;
	private static Boolean TTS_ALLOWED = true;
	public static Boolean HELP_MODE = false;

	private static final String URL_ARTTEN = "http://%s/%s";

	public static String getServerURL(String servlet) {
		return String.format(URL_ARTTEN, SERVER_ADDRESS, servlet);
	}

	public static String getMarketURL(String servlet) {
		return String.format(URL_ARTTEN, MARKET_ADDRESS, servlet);
	}

	public static String getURL(String ip, String servlet) {
		return String.format(URL_ARTTEN, ip, servlet);
	}

	/**
	 * A file named .igTTS at the root of external storage blocks speech: if it exists, TTS_ALLOWED
	 * becomes false and true is returned. If it is absent, speech is allowed again. Before the
	 * first call, the default of true applies.
	 */
	public static boolean forbiddenTTS() {
		File f = new File(Environment.getExternalStorageDirectory(), ".igTTS");
		boolean flag = f.exists();
		TTS_ALLOWED = !flag;
		return flag;
	}

	public static void syncTTS(String content) {
		if (TTS_ALLOWED) {
			SessionManager.getInstance().speakNow(content);
		}
	}

	/**
	 * Speaks whatever the value of TTS_ALLOWED, so the .igTTS marker does not silence it.
	 */
	public static void syncForceTTS(String content) {
		SessionManager.getInstance().speakNowToEnd(content);
	}

	@SuppressWarnings("rawtypes")
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			return ((String) obj).length() == 0;
		}
		else if (obj instanceof List) {
			return ((List) obj).isEmpty();
		} else if (obj instanceof Map) {
			return ((Map) obj).isEmpty();
		} else {
			return false;
		}
	}

	public static void toast(Context ctx, String o) {
		Toast.makeText(ctx, o, Toast.LENGTH_SHORT).show();
		// Goes through the forced speech path, so every toast is spoken even when forbiddenTTS has
		// disabled syncTTS.
		syncForceTTS(o);
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @see android.net.ConnectivityManager#TYPE_BLUETOOTH
	 * @see android.net.ConnectivityManager#TYPE_DUMMY
	 * @see android.net.ConnectivityManager#TYPE_ETHERNET
	 * @see android.net.ConnectivityManager#TYPE_MOBILE
	 * @see android.net.ConnectivityManager#TYPE_MOBILE_DUN
	 * @see android.net.ConnectivityManager#TYPE_MOBILE_HIPRI
	 * @see android.net.ConnectivityManager#TYPE_MOBILE_MMS
	 * @see android.net.ConnectivityManager#TYPE_MOBILE_SUPL
	 * @see android.net.ConnectivityManager#TYPE_WIFI
	 * @see android.net.ConnectivityManager#TYPE_WIMAX
	 * @param ctx
	 */
	public static int getNetworkType(Context ctx) {
		// Returns -1 when there is no ConnectivityManager, no active network, or the active
		// network is unavailable; otherwise it returns the ConnectivityManager TYPE_* value.
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return -1;
		} else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// 防止用户网络不存在时的网络类型
			if (networkInfo == null) {
				return -1;
			}
			if (!networkInfo.isAvailable()){
				// 防止网络不可用时的网络类型
				return -1;
			} else {
				return networkInfo.getType();
			}
		}
	}

	public static String getApplicationName(Context ctx, String packageName) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// getApplicationLabel returns a CharSequence. The cast, an unknown package, or any
			// other failure is caught and turned into null.
			return (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends the text as the ContentDetail extra and a fixed TextSize of 14 to ContentDetailView.
	 */
	public static void openTextDetail(Context ctx, String detail) {
		Intent intent = new Intent(ctx, ContentDetailView.class);
		intent.putExtra("ContentDetail", detail);
		intent.putExtra("TextSize", 14);
		ctx.startActivity(intent);
	}

	public static String getIMEI(Context context) {
		return DeviceUtil.getDeviceId(context);
	}

	/**
	 * Same lookup and all-f fallback as DeviceFeature.getMAC.
	 */
	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager == null) ? null:  wifiManager.getConnectionInfo();
		return (info != null) ? info.getMacAddress() : "ffffffffffff";
	}
	
	/**
	 * Updates every CmdListItem whose cmdStrId matches, not just the first one, and skips every
	 * other ListItem type; a null list throws.
	 */
	public static void changeListItemDesc2(List<ListItem> list, int cmdStrID, String cmdDes2) {
		for (ListItem item : list) {
			if (item instanceof CmdListItem) {
				CmdListItem ci = (CmdListItem) item;
				if (ci.cmdStrId == cmdStrID) {
					ci.cmdDes2 = cmdDes2;
				}
			}
		}
	}

	/**
	 * Same matching as changeListItemDesc2 but writes cmdDes instead of cmdDes2.
	 */
	public static void changeListItemDesc(List<ListItem> list, int cmdStrID, String cmdDes) {
		for (ListItem item : list) {
			if (item instanceof CmdListItem) {
				CmdListItem ci = (CmdListItem) item;
				if (ci.cmdStrId == cmdStrID) {
					ci.cmdDes = cmdDes;
				}
			}
		}
	}
}

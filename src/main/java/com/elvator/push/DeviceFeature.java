/*
 * Collects a single snapshot of device details into one shared instance and turns it into
 * pretty-printed JSON with fastjson. The details are the device id, the Wi-Fi MAC, manufacturer,
 * brand and model, API level, whether an su binary is present, the version codes of two other
 * packages, and the last known coordinates. Each lookup is done by a static helper, and init
 * stores the results into the fields. Until init has run, the getters return Java defaults (null,
 * false, 0), and any setter can overwrite a field afterwards.
 */
package com.elvator.push;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.Util2;
import com.elvator.common2.DeviceUtil;
import com.xcheng.permission.EasyPermission;

import java.io.File;

public class DeviceFeature{

	private String imei;
	private String mac;
	private String vendor;
	private String model;
	private String brand;
	private boolean root;
	private int api;
	private int versionCode;
	private double longitude;
	private double latitude;
	private int elvatorCode;
	
	private boolean inited = false;
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * reads and writes the same fields.
	 */
	private static DeviceFeature instance = new DeviceFeature();
	
	public static DeviceFeature getInstance() {
		return instance;
	}
	
	/**
	 * Checks six fixed su locations in order and returns true at the first one that exists, so a
	 * device with none of them returns false.
	 */
	public boolean isRooted() {
		String[] paths = {"/sbin/su","/system/bin/su","/system/xbin/su","/data/local/xbin/su","/data/local/bin/su","/system/sd/xbin/su"};
		
		for (String path : paths) {
			File f = new File(path);
			if (f.exists()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 0 when coarse-location permission is missing, when the passive provider has no fix,
	 * or when anything throws, so a 0 cannot be told apart from a real longitude of 0.
	 */
	public static double getGPSLongitude(Context context) {
		try {
			if(EasyPermission.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)){
				LocationManager locationManager =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				Location location=locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if(location!=null){
					return location.getLongitude();
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Repeats the lookup in getGPSLongitude with the same 0 fallback. Each call queries on its
	 * own, so a pair of calls can read two different fixes.
	 */
	public static double getGPSLatitude(Context context) {
		try {
			if(EasyPermission.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)){
				LocationManager locationManager =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				Location location=locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if(location!=null){
					return location.getLatitude();
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	public static String getIMEI(Context context) {
		return DeviceUtil.getDeviceId(context);
	}
	

	/**
	 * Falls back to the fixed all-f string only when there is no WifiManager or no connection
	 * info; otherwise it returns whatever getMacAddress gives.
	 */
	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager == null) ? null:  wifiManager.getConnectionInfo();
		return (info != null) ? info.getMacAddress() : "ffffffffffff";
	}
	
	/**
	 * Only the first call does the work, and later calls return at once even with a different
	 * context. The flag is not guarded, so two threads making a first call together can both fill
	 * the fields.
	 */
	public void init(Context context) {
		if (inited) {
			return;
		}
		imei = getIMEI(context);
		mac = getMAC(context);
		vendor = Build.MANUFACTURER;
		brand = Build.BRAND;
		model = Build.MODEL;
		root = isRooted();
		api = Build.VERSION.SDK_INT;
		// These are the version codes of two other packages, com.elvator.cloud and
		// com.elvator.phoneapp, not of the calling app.
		versionCode = Util2.getAppVersionCode(context, "com.elvator.cloud");
		elvatorCode = Util2.getAppVersionCode(context, "com.elvator.phoneapp");
		try {
			longitude=getGPSLongitude(context);
			latitude=getGPSLatitude(context);
		} catch (Exception e) {
		}
		// Set last, so if any earlier lookup throws out of init the flag stays false and the next
		// call runs every lookup again.
		inited = true;
	}
	
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public boolean isRoot() {
		return root;
	}
	public void setRoot(boolean root) {
		this.root = root;
	}
	public int getApi() {
		return api;
	}
	public void setApi(int api) {
		this.api = api;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	
	public int getElvatorCode() {
		return elvatorCode;
	}
	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}
	/**
	 * fastjson builds the output from the public getters, so values written through the setters
	 * appear in the JSON.
	 */
	public String toJSON() {
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
	
	
	
}

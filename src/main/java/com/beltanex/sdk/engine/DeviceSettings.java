/*
 * Stores ringtone and vibration choices in one private SharedPreferences file, which is opened
 * once from the application context and shared by every call. Reads fall back to the system
 * default ringtone and to vibration on.
 */
package com.beltanex.sdk.engine;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.beltanex.sdk.RtcLog;

public class DeviceSettings {
	
	private static SharedPreferences prefs = null;
	
	/**
	 * Synchronized so that two first callers cannot both open the preferences.
	 */
	private static synchronized SharedPreferences getPrefs(Context ctx) {
		if(prefs == null) {
			prefs = ctx.getApplicationContext()
					.getSharedPreferences("fy_rtc_config", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	private static synchronized SharedPreferences.Editor getEditor(Context ctx) {
		return getPrefs(ctx).edit();
	}
	
	public static void setRing(Context ctx, String ring) {
		getEditor(ctx)
		.putString("feiyu_ring", ring)
		.commit();
	}
	
	public static String getRing(Context ctx) {
		String ring = getPrefs(ctx)
				.getString("feiyu_ring", Settings.System.DEFAULT_RINGTONE_URI.toString());
		RtcLog.debug("getRing == ring:" + ring);
		// Any letter case of "no_ring" means silence, so callers get null instead of a ringtone
		// URI string.
		if("no_ring".equalsIgnoreCase(ring)) {
			ring = null;
		}
		return ring;
	}
	
	public static void setVibratorEnabled(Context ctx, boolean enabled) {
		getEditor(ctx)
		.putBoolean("feiyu_vibrator_enabled", enabled)
		.commit();
	}
	
	/**
	 * Vibration counts as on only when the app holds the VIBRATE permission; when no choice is
	 * stored it defaults to true.
	 */
	public static boolean isVibratorEnabled(Context ctx) {
		return NetworkUtil.hasPermission(ctx, Manifest.permission.VIBRATE)
				&& getPrefs(ctx)
				.getBoolean("feiyu_vibrator_enabled", true);
	}

}

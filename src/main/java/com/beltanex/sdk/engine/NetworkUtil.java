package com.beltanex.sdk.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Network, thread, time and file helpers of the SDK.
 */
public class NetworkUtil {

    public static boolean isMainThread() {
        // False on a thread without a looper, where myLooper() is null.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The ConnectivityManager type of the connected network, or -1 with none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The -1 matches the "none" case of netTypeName.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static String netTypeName(int type) {
        switch (type) {
            case -1:
                return "none";
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
        }
        // Any other type is shown by its number, e.g. 17 gives "other(17)".
        return "other(" + type + ")";
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi and Ethernet are fast; a mobile network is fast from 3.5G (HSPA) on.
     */
    public static boolean isHighBandwidth(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected non-mobile type counts as fast, not only Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
        }
        // Other mobile subtypes, including unknown ones, count as slow.
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The user part of a SIP URI: "sip:1001@host" gives "1001"; a URI without one is given back.
     */
    public static String getUserFromUri(String uri) {
        // Only the lowercase "sip:" prefix is stripped. "1001@host" gives "1001", and "host" stays
        // "host". A null uri throws.
        String user = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    public static String formatNow(String pattern) {
        // A new formatter on each call, since SimpleDateFormat instances must not be shared across
        // threads. Locale.US keeps the digits ASCII, and the time zone is the device default.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * The time of a log line.
     */
    public static String getTimestamp() {
        return formatNow("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The request time in seconds, the one the signature is made of.
     */
    public static String currentTime() {
        // Whole seconds, truncated: 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * SHA-1 of appId, appToken and the current time in seconds, in hex.
     */
    public static String signature() {
        try {
            // Joined without separators. The seconds are read anew here, so they can differ from a
            // separate currentTime() call made a moment apart.
            String text = EngineConfig.appId + EngineConfig.appToken + currentTime();
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                // Two zero-padded hex digits per byte, so the 20-byte digest gives 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives an empty string instead of an exception.
            return "";
        }
    }

    /**
     * The folder of the SDK's log files, made when missing.
     */
    public static File getLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "fylog");
        // Null when the folder cannot be made, so callers must check.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}

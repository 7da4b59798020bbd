/*
 * Derives a device id that stays fixed for this app on this device. It is a name-based UUID of the
 * Android ID joined with the package name, computed once and cached for the process.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UidUtil {

    private static UUID cachedUuid = null;

    public static synchronized String getDeviceId(Context ctx) {
        if (cachedUuid == null) {
            String appPkg = ctx.getPackageName();
            
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            String key;
            // The hardware serial is added to the key when the Android ID is empty, matches one
            // fixed value or reads "null". A null ID enters the key as the text "null".
            if (TextUtils.isEmpty(androidId)
                    || "9774d56d682e549c".equals(androidId)
                    || "null".equals(androidId)) {

            	key = androidId + Build.SERIAL + appPkg;

            } else {
            	key = androidId + appPkg;
            }
            
            try {
                byte[] keyBytes = key.getBytes("UTF-8");
                // The same key always gives the same UUID, so two packages on one device get
                // different ids.
                cachedUuid = UUID.nameUUIDFromBytes(keyBytes);

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        
        return cachedUuid.toString();
    }


}

package com.beltanex.sdk.http;

import android.os.Build;

/**
 * What the SDK tells the server of the device it runs on.
 */
public class ClientInfo {
    /**
     * Fixed at class load: manufacturer, model and release, joined by ';'.
     */
    public static final String NAME = Build.MANUFACTURER + ";" + Build.MODEL + ";Android " + Build.VERSION.RELEASE;
}

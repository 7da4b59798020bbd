package com.beltanex.sdk;

import android.content.Context;

/**
 * The application context, set where the engine starts.
 */
public class SdkContext {
    /**
     * Null until assigned, and any class may read or replace it.
     */
    public static Context context;
}

/* Stand-in for the native SIP core library (see STUBS in README): the loader of its native libraries; nothing to load here. */
package com.beltanex.core;

public class FYSipCoreFactoryImpl {
    public static void init() {
    }
}

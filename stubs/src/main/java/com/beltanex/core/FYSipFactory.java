/* Stand-in for the native SIP core library (see STUBS in README): the factory of cores, addresses and auth infos. */
package com.beltanex.core;

import android.content.Context;

public class FYSipFactory {
    private static final FYSipFactory instance = new FYSipFactory();

    private boolean debug;
    private String debugTag;
    private FYSipFactoryListener factoryListener;

    public static FYSipFactory getInstance() {
        return instance;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        debugTag = tag;
    }

    public void setFactoryListener(FYSipFactoryListener listener) {
        factoryListener = listener;
    }

    public void enableLogCollection(boolean enable) {
    }

    /**
     * The new core starts on its first iterate() and talks to the far end (SipFarEnd).
     */
    public FYSipCore createCore(FYSipCoreListener listener, String configPath, String factoryConfigPath, Object userData, Context context) {
        FYSipCore core = new FYSipCore(listener);
        SipFarEnd.get().attach(core);
        log("core created, config " + configPath);
        return core;
    }

    public FYSipAddress parseAddress(String uri) throws FYSipException {
        FYSipAddress address = FYSipAddress.parse(uri);
        if (address == null) {
            throw new FYSipException("Cannot parse address " + uri);
        }
        return address;
    }

    public FYSipAddress createAddress(String uri) throws FYSipException {
        return parseAddress(uri);
    }

    public FYSipAuthInfo createAuthInfo(String username, String password, String domain) {
        return new FYSipAuthInfo(username, password, domain);
    }

    void log(String message) {
        if (debug && factoryListener != null) {
            factoryListener.onLogMessage(debugTag, message);
        }
    }
}

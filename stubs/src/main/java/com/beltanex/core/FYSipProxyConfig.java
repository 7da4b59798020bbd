/* Stand-in for the native SIP core library (see STUBS in README): one SIP account and its registration. */
package com.beltanex.core;

public class FYSipProxyConfig {
    private String identity;
    private String proxy;
    private boolean registerEnabled;
    boolean registered;

    FYSipProxyConfig() {
    }

    public FYSipProxyConfig edit() {
        return this;
    }

    public void done() {
    }

    public FYSipProxyConfig enableRegister(boolean enable) {
        registerEnabled = enable;
        return this;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
}

/* Stand-in for the native SIP core library (see STUBS in README): the parameters of a call. */
package com.beltanex.core;

import java.util.HashMap;
import java.util.Map;

public class FYSipCallParams {
    private final Map<String, String> headers = new HashMap<String, String>();

    FYSipCallParams() {
    }

    /**
     * No media flows here, so video and bandwidth settings change nothing.
     */
    public void setVideoEnabled(boolean enabled) {
    }

    public void enableLowBandwidth(boolean enabled) {
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }
}

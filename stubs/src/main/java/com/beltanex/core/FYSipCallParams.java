/* Stand-in for the native SIP core library (see STUBS in README): the parameters of a call. */
package com.beltanex.core;

import java.util.HashMap;
import java.util.Map;

public class FYSipCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private final Map<String, String> headers = new HashMap<String, String>();

    FYSipCallParams() {
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }
}

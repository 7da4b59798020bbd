package com.beltanex.sdk;

/**
 * Options of a call or channel: the longest duration in seconds (0 means no limit), whether it is
 * recorded, and the app's own data passed through to the server.
 */
public class FYOptionData {
    /**
     * Public and mutable. The defaults are no limit, not recorded, and empty rather than null
     * data.
     */
    public int maxDuration = 0;
    public boolean isRecord = false;
    public String data = "";

    @Override
    public String toString() {
        return "FYOptionData[maxDuration=" + maxDuration + ", isRecord=" + isRecord + ", data=" + data + "]";
    }
}

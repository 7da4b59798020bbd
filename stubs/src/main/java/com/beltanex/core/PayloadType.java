/* Stand-in for the native SIP core library (see STUBS in README): an audio codec of the core. */
package com.beltanex.core;

public class PayloadType {
    final String mime;
    final int rate;
    final int channels;
    final boolean vbr;
    boolean enabled = true;

    PayloadType(String mime, int rate, int channels, boolean vbr) {
        this.mime = mime;
        this.rate = rate;
        this.channels = channels;
        this.vbr = vbr;
    }

    public String getMime() {
        return mime;
    }
}

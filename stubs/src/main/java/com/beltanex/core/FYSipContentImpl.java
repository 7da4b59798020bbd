/* Stand-in for the native SIP core library (see STUBS in README): a message body. */
package com.beltanex.core;

import java.nio.charset.Charset;

public class FYSipContentImpl implements FYSipContent {
    private final String type;
    private final String subtype;
    private final byte[] data;
    private final String encoding;

    public FYSipContentImpl(String type, String subtype, byte[] data, String encoding) {
        this.type = type;
        this.subtype = subtype;
        this.data = data;
        this.encoding = encoding;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSubtype() {
        return subtype;
    }

    @Override
    public String getDataAsString() {
        return data == null ? null : new String(data, Charset.forName(encoding));
    }
}

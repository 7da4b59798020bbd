package com.beltanex.sdk;

/**
 * An error reported to the app: a code, a message and, for a channel member's error, its uid.
 */
public class FYError {
    private final int code;
    private final String msg;
    private final String uid;

    public FYError(int code, String msg) {
        // Leaves uid null, the case for errors that concern no channel member.
        this(code, msg, null);
    }

    public FYError(int code, String msg, String uid) {
        this.code = code;
        this.msg = msg;
        this.uid = uid;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // A null uid prints as "uid=null".
        return "FYError[code=" + code + ", msg=" + msg + ", uid=" + uid + "]";
    }
}

/* Stand-in for the native SIP core library (see STUBS in README): its error. */
package com.beltanex.core;

public class FYSipException extends Exception {
    public FYSipException(String message) {
        super(message);
    }
}

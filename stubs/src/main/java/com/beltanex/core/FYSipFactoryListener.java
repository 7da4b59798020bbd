/* Stand-in for the native SIP core library (see STUBS in README): where the library writes its own log. */
package com.beltanex.core;

public interface FYSipFactoryListener {
    void onLogMessage(String domain, String message);
}

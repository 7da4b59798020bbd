/* Stand-in for the native SIP core library (see STUBS in README): a SIP INFO message. */
package com.beltanex.core;

public interface FYSipInfoMessage {
    FYSipContent getContent();
}

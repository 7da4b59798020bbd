/* Stand-in for the native SIP core library (see STUBS in README): the direction of a call. */
package com.beltanex.core;

public enum FYSipCallDirection {
    Incoming, Outgoing
}

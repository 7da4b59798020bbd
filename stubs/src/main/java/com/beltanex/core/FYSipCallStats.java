/* Stand-in for the native SIP core library (see STUBS in README): call statistics, of which the SDK reads nothing. */
package com.beltanex.core;

public interface FYSipCallStats {
}

/* Stand-in for the native SIP core library (see STUBS in README): a presence friend; the SDK keeps none. */
package com.beltanex.core;

public interface FYSipFriend {
}

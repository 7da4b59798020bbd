/* Stand-in for the native SIP core library (see STUBS in README): a friend list; the SDK keeps none. */
package com.beltanex.core;

public interface FYSipFriendList {
}

/* Stand-in for the native SIP core library (see STUBS in README): a chat room. */
package com.beltanex.core;

public interface FYSipChatRoom {
    FYSipAddress getPeerAddress();
}

/* Stand-in for the native SIP core library (see STUBS in README): a chat message; the SDK sends none. */
package com.beltanex.core;

public interface FYSipChatMessage {
}

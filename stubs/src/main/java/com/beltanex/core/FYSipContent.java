/* Stand-in for the native SIP core library (see STUBS in README): a message body. */
package com.beltanex.core;

public interface FYSipContent {
    String getType();

    String getSubtype();

    String getDataAsString();
}

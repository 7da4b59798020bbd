/* Stand-in for the native SIP core library (see STUBS in README): the state of a PUBLISH. */
package com.beltanex.core;

public enum PublishState {
    None, Progress, Ok, Error, Expiring, Cleared
}

/* Stand-in for the native SIP core library (see STUBS in README): the state of a SUBSCRIBE. */
package com.beltanex.core;

public enum SubscriptionState {
    None, Active, Terminated
}

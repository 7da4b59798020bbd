/* Stand-in for the native SIP core library (see STUBS in README): a PUBLISH or SUBSCRIBE event. */
package com.beltanex.core;

public class FYSipEvent {
    private final String eventName;

    FYSipEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}

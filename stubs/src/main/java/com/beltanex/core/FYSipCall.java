/* Stand-in for the native SIP core library (see STUBS in README): one call of the core. */
package com.beltanex.core;

import java.util.UUID;

public class FYSipCall {
    public enum State {
        Idle, IncomingReceived, CallIncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Paused, Error, CallEnd, CallReleased
    }

    private final String callId = UUID.randomUUID().toString();
    private final FYSipCallDirection direction;
    private final FYSipAddress remoteAddress;
    final FYSipCallParams params;
    State state;
    boolean ended;

    FYSipCall(FYSipCallDirection direction, FYSipAddress remoteAddress, FYSipCallParams params, State state) {
        this.direction = direction;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.state = state;
    }

    public String getCallId() {
        return callId;
    }

    public State getState() {
        return state;
    }

    public FYSipAddress getRemoteAddress() {
        return remoteAddress;
    }

    public FYSipCallDirection getDirection() {
        return direction;
    }

    /**
     * Transfers are not made here, so no call replaces another.
     */
    public FYSipCall getReplacedCall() {
        return null;
    }
}

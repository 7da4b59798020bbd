/*
 * Serves as the base class of the engine's callbacks. Every method has an empty body, so an event
 * the app does not override is simply dropped.
 */
package com.beltanex.sdk;

/**
 * Events of the engine, delivered on the main thread; an app overrides the ones it needs.
 */
public abstract class FYRtcEventHandler {

    public void onError(FYError error) {
    }

    public void onJoinChannelSuccess(String channelId, String uid) {
    }

    public void onLeaveChannel() {
    }

    public void onMonitorSuccess(String channelId, String uid) {
    }

    public void onUserJoined(String uid) {
    }

    public void onUserOffline(String uid) {
    }

    public void onUserMuteAudio(String uid, boolean muted) {
    }

    /**
     * Receives the callee and caller uid as passed to the dial call. For example, dialPeer("bob",
     * "alice", null) leads to onOutgoingCall("bob", "alice").
     */
    public void onOutgoingCall(String callee, String uid) {
    }

    public void onPeerCallReceived() {
    }

    public void onCallConnect() {
    }

    public void onCallEnd() {
    }

    public void onCallRelease() {
    }

    public void onIncomingCall(String peer) {
    }

    public void onCalleePrepareSuccess() {
    }

    public void onDialBackSuccess() {
    }

    /**
     * The digit comes as a single char; for example, the far end sending '5' arrives as '5'.
     */
    public void onDtmfReceived(char dtmf) {
    }
}

/*
 * Drives one peer call from dial to hang-up under Robolectric. The engine dials, then the Host's
 * farEnd sends early media, rings and answers, and finally the app ends the call. Each handler
 * callback prints a line and stores it in last. runUntil advances the paused main looper until
 * last equals an expected line, so each far-end step starts only after the app has heard the event
 * the previous step causes. The engine is destroyed before the Host is stopped.
 */
package com.beltanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The example: an app dials a peer, the far end rings and answers, the app hangs up. It runs on
 * Robolectric, with the stand-ins of stubs/ as the servers and the party called.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Handler callbacks write this and runUntil reads it, so it holds only the most recent event.
     * It starts empty, so no expected event matches before anything is heard. It is volatile so
     * that runUntil sees the latest write.
     */
    private volatile String last = "";

    private void print(String event) {
        System.out.println("[app] " + event);
        last = event;
    }

    /** Runs the app's main thread until the handler has heard this event. */
    private void runUntil(String event) throws InterruptedException {
        // The loop gives up without failing after 1000 rounds of 10 ms looper time plus a 10 ms
        // sleep, about 10 s in all. It compares only the latest event, so an event that a later
        // one overwrites before the check goes unnoticed.
        for (int i = 0; i < 1000 && !last.equals(event); i++) {
            // Idling runs the main-looper messages due within the next 10 ms of the paused clock,
            // which is where the handler's callbacks run. The sleep gives other threads real time
            // to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        FYRtcEngine engine = FYRtcEngine.create(app, "demo-app", "demo-token", new FYRtcEventHandler() {
            @Override
            public void onError(FYError error) {
                print("onError " + error);
            }

            @Override
            public void onOutgoingCall(String callee, String uid) {
                print("onOutgoingCall callee=" + callee + " uid=" + uid);
            }

            @Override
            public void onPeerCallReceived() {
                print("onPeerCallReceived");
            }

            @Override
            public void onCallConnect() {
                print("onCallConnect");
            }

            @Override
            public void onCallEnd() {
                print("onCallEnd");
            }

            @Override
            public void onCallRelease() {
                print("onCallRelease");
            }
        });

        // Passing null means no FYOptionData. The awaited line below shows callee and uid in the
        // order they are passed: bob, then alice.
        engine.dialPeer("bob", "alice", null);
        runUntil("onOutgoingCall callee=bob uid=alice");
        System.out.println("[far end] callee " + host.farEnd.getCallee() + ", call id " + host.farEnd.getCallId() + ": ringing");
        // Early media and ringing both come before the wait, so onPeerCallReceived is awaited only
        // once both far-end steps are done.
        host.farEnd.earlyMedia();
        host.farEnd.ring();
        runUntil("onPeerCallReceived");
        System.out.println("[far end] answers");
        host.farEnd.answer();
        runUntil("onCallConnect");
        System.out.println("[app] hangs up");
        // After endCall the example waits for onCallRelease rather than onCallEnd.
        engine.endCall();
        runUntil("onCallRelease");

        // destroy clears the engine held by FYRtcEngine, so a later create builds a new one.
        FYRtcEngine.destroy();
        host.stop();
    }
}

/*
 * Serves as the base of the engine tests. Before each test it creates a Host and an engine whose
 * handler turns every callback into a short text line appended to heard. After each test it
 * destroys the engine and stops the Host. Tests use heard as a queue: await skips ahead to a given
 * line, while next and awaitNext take the head. All of them wait through Waits.until, which runs
 * the main looper. useNetwork fakes connectivity, and connectPeerCall drives a peer call up to
 * connected.
 */
package com.beltanex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the stand-ins and the engine as an app does, and records what its handler hears, one
 * line an event.
 */
public abstract class EngineTest {
    protected Host host;
    protected Application app;
    protected FYRtcEngine engine;
    /**
     * A CopyOnWriteArrayList is used because callbacks add lines while the test thread waits on
     * and removes them. Lines are matched as exact strings; for example, onOutgoingCall("bob",
     * "alice") becomes "outgoing bob alice".
     */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    protected final FYRtcEventHandler handler = new FYRtcEventHandler() {
        @Override
        public void onError(FYError error) {
            // The uid is appended only when it is set. For example, code 300010 with no uid
            // becomes "error 300010 No call to answer".
            heard.add("error " + error.getCode() + " " + error.getMsg() + (error.getUid() == null ? "" : " " + error.getUid()));
        }

        @Override
        public void onJoinChannelSuccess(String channelId, String uid) {
            heard.add("joined " + channelId + " " + uid);
        }

        @Override
        public void onLeaveChannel() {
            heard.add("left");
        }

        @Override
        public void onMonitorSuccess(String channelId, String uid) {
            heard.add("monitoring " + channelId + " " + uid);
        }

        @Override
        public void onUserJoined(String uid) {
            heard.add("user joined " + uid);
        }

        @Override
        public void onUserOffline(String uid) {
            heard.add("user offline " + uid);
        }

        @Override
        public void onUserMuteAudio(String uid, boolean muted) {
            heard.add("user " + uid + (muted ? " muted" : " unmuted"));
        }

        @Override
        public void onOutgoingCall(String callee, String uid) {
            heard.add("outgoing " + callee + " " + uid);
        }

        @Override
        public void onPeerCallReceived() {
            heard.add("peer received");
        }

        @Override
        public void onCallConnect() {
            heard.add("connected");
        }

        @Override
        public void onCallEnd() {
            heard.add("ended");
        }

        @Override
        public void onCallRelease() {
            heard.add("released");
        }

        @Override
        public void onIncomingCall(String peer) {
            heard.add("incoming " + peer);
        }

        @Override
        public void onCalleePrepareSuccess() {
            heard.add("callee prepared");
        }

        @Override
        public void onDialBackSuccess() {
            heard.add("dial back");
        }

        @Override
        public void onDtmfReceived(char dtmf) {
            heard.add("dtmf " + dtmf);
        }
    };

    @Before
    public void startEngine() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // create reuses an engine that still exists, so the destroy in stopEngine is what lets
        // each test start from a freshly built one.
        engine = FYRtcEngine.create(app, "app1", "token1", handler);
    }

    @After
    public void stopEngine() throws Exception {
        FYRtcEngine.destroy();
        host.stop();
    }

    /** Waits for this event, then takes it and all heard before it. */
    protected void await(String event) {
        // The timeout message includes heard as it stood when the message was built, which shows
        // what had arrived instead.
        Waits.until(event + " (heard " + heard + ")", () -> heard.contains(event));
        // Removes lines from the head until the awaited line itself is removed. That consumes it
        // and everything before it and keeps everything after; for example, heard [a, b, c] with
        // await("b") leaves [c]. If the line appears twice, only the first occurrence is taken.
        while (!heard.remove(0).equals(event)) {
            // drop what came first
        }
    }

    /** Waits for the next event and takes it. */
    protected String next() {
        // Fails the test once the 10 s limit in Waits passes with nothing heard.
        Waits.until("an event", () -> !heard.isEmpty());
        return heard.remove(0);
    }

    protected void awaitNext(String event) {
        // Unlike await, this fails if any other event is at the head, so it checks the exact
        // order.
        assertEquals(event, next());
    }

    protected void useNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which NetworkUtil reports as no connection.
        // Any other value installs a connected network of that ConnectivityManager type with
        // subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A peer call up to its connection. */
    protected void connectPeerCall() {
        // await skips anything heard before the outgoing line, but "connected" must be the very
        // next event after the answer.
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        host.farEnd.answer();
        awaitNext("connected");
    }
}

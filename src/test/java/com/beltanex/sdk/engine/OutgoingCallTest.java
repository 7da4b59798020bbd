/*
 * Drives the engine's outgoing-call paths against the simulated host: peer and PSTN dials, dials
 * with the app's own SIP account, dial-back, the media-server probe and filter publish, SIP and
 * argument error codes, and creating and destroying the engine again. Each test calls an engine
 * method and then expects event strings in order through the EngineTest helpers awaitNext and
 * await. It reads host.api, host.farEnd and host.probes to check what reached the HTTP API or the
 * SIP far end. Tests that dial twice wait for "released" before the second dial, so the second
 * dial starts after the first call is freed.
 */
package com.beltanex.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.beltanex.EngineTest;
import com.beltanex.Waits;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.FYRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends EngineTest {

    @Test
    public void dialPeerRingsConnectsAndEnds() throws Exception {
        engine.dialPeer("bob", "alice", null);
        awaitNext("outgoing bob alice");
        // Early media and ringing both come before the answer, and the test expects one "peer
        // received" event after them, then "connected" once the far end answers.
        host.farEnd.earlyMedia();
        host.farEnd.ring();
        awaitNext("peer received");
        host.farEnd.answer();
        awaitNext("connected");
        // The callee and call id the far end saw must equal those in the /v1/dialPeer reply, so
        // the SIP invite is built from the API's result and not from the uid arguments.
        assertEquals(host.api.lastResults.get("/v1/dialPeer").getString("callee"), host.farEnd.getCallee());
        assertEquals(host.api.lastResults.get("/v1/dialPeer").getString("callId"), host.farEnd.getCallId());

        engine.endCall();
        awaitNext("ended");
        awaitNext("released");
        // An empty heard list means no event arrived after "released", for example no error raised
        // by ending the call.
        assertTrue(heard.isEmpty());
    }

    /**
     * findPayloadType with channels -1 matches opus at 48 kHz whatever its channel count, and the
     * enabled flag is read from the shared core that the engine configures.
     */
    private boolean opusEnabled() {
        FYSipCore lc = FYSipManager.getLc();
        return lc.isPayloadTypeEnabled(lc.findPayloadType("opus", 48000, -1));
    }

    @Test
    public void dialPstnTurnsOpusOffUnlessAsked() {
        // The callee number reaches the far end with a leading 0 added, and a PSTN dial without
        // the extra boolean must leave opus disabled.
        engine.dialPstn("13800000000", "alice", "Alice", null);
        awaitNext("outgoing 13800000000 alice");
        assertEquals("013800000000", host.farEnd.getCallee());
        assertFalse(opusEnabled());
        engine.endCall();
        // The first call must be released before the second dial, and the six-argument dialPstn
        // with true must leave opus enabled.
        await("released");

        engine.dialPstn("13800000001", "alice", "Alice", null, true);
        awaitNext("outgoing 13800000001 alice");
        assertTrue(opusEnabled());
    }

    @Test
    public void dialUsesTheAppsOwnAccountAndCallIdWithoutAnApiCall() {
        // The far end knows account vos77 with password secret, so the first dial with password
        // "wrong" must fail with 301006 Forbidden, while the second one connects.
        host.farEnd.addAccount("vos77", "secret");
        engine.dial("8001", "my-call-0", "vos77", "wrong", true);
        awaitNext("outgoing 8001 vos77");
        awaitNext("error 301006 Forbidden");
        awaitNext("released");
        engine.dial("8001", "my-call-1", "vos77", "secret", true);
        awaitNext("outgoing 8001 vos77");
        assertEquals("8001", host.farEnd.getCallee());
        assertEquals("my-call-1", host.farEnd.getCallId());
        // Only the config fetch reached the API, so a dial with the app's own account and call id
        // makes no dial request, and my-call-1 reaches the far end unchanged.
        assertEquals(List.of("/v1/fetchConfig"), host.api.paths);
    }

    @Test
    public void dialBackSucceeds() {
        engine.dialBack("13800000000", "Bob", "13900000000", "Alice", null);
        awaitNext("dial back");
        // The caller's phone number must be sent to /v1/dialBack under the key callerPhoneNumber.
        assertEquals("13900000000", host.api.lastParams.get("/v1/dialBack").get("callerPhoneNumber"));
    }

    @Test
    public void theProbeRanksTheServerThatAnsweredFirst() {
        host.farEnd.setMediaServers("127.0.0.2", "127.0.0.1");
        engine.dialPeer("bob", "alice", null);
        awaitNext("outgoing bob alice");
        assertEquals(List.of("media-ip-filter:network=8601", "media-ip-set:ip=127.0.0.1,127.0.0.2"), host.farEnd.getPublishes());
        // Exactly one probe reaches host.probes in this setup.
        assertEquals(1, host.probes.received.get());
    }

    @Test
    public void withOneMediaServerNoProbeIsSent() {
        engine.dialPeer("bob", "alice", null);
        awaitNext("outgoing bob alice");
        assertEquals("media-ip-set:ip=127.0.0.1", host.farEnd.getPublishes().get(1));
        assertEquals(0, host.probes.received.get());
    }

    @Test
    public void aProbeWithoutServersAndAPublishThatCantBeSentStillAnswer() {
        // A copy-on-write list lets the callbacks add results from other threads while Waits.until
        // reads it.
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        EngineConfig.sipAddress = "127.0.0.1:5060";
        // A probe over an empty server list must still answer, here with "ip=", so its listener is
        // never left waiting.
        new MediaServerProbe(results::add).start(new String[0]);
        new MediaFilterPublisher(new MediaFilterPublisher.MediaFilterListener() {
            @Override
            public void onIpListReceived(String[] ipArray) {
                results.add(List.of(ipArray));
            }

            @Override
            public void onFilterFailed(int errCode) {
                results.add(errCode);
            }
        }).publishFilter(EngineConfig.sipAddress, "", "8601");
        // List.of compares in order, so the probe's "ip=" must come before the publisher's -1 from
        // onFilterFailed.
        Waits.until("both results", () -> results.size() == 2);
        assertEquals(List.of("ip=", -1), results);
    }

    @Test
    public void sipRejectionsMapToErrorCodes() {
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        // The reason phrase "Busy here" maps to 301005. Any other phrase falls back to 301000, and
        // the phrase is kept as the message.
        host.farEnd.reject("Busy here");
        awaitNext("error 301005 Busy here");
        awaitNext("released");

        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        host.farEnd.reject("Whatever");
        awaitNext("error 301000 Whatever");
    }

    @Test
    public void argumentChecksAndAFailingApiCallReportTheirCodes() {
        // Argument errors and HTTP failures of dialPeer share code 302030, and only the message
        // tells them apart.
        engine.dialPeer("", "alice", null);
        awaitNext("error 302030 calleeUid is empty");

        // replyNext scripts only the next /v1/dialPeer answer, so the dial right after the failure
        // must succeed.
        host.api.replyNext("/v1/dialPeer", 500, "oops");
        engine.dialPeer("bob", "alice", null);
        awaitNext("error 302030 Http response code:500");
        engine.dialPeer("bob", "alice", null);
        awaitNext("outgoing bob alice");

        // Type -1 sets no usable network, so the PSTN dial fails with 302050. A mobile network is
        // set again afterwards.
        useNetwork(-1);
        engine.dialPstn("13800000000", "alice", "Alice", null);
        awaitNext("error 302050 Network not connect");
        useNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void createAgainReconfiguresAndDestroyStopsTheCoreAndReceivers() {
        // Calling create again must return the same engine and replace only the app id and token,
        // with two receivers registered.
        assertSame(engine, FYRtcEngine.create(app, "app2", "token2", handler));
        assertEquals("app2", EngineConfig.appId);
        assertEquals("token2", EngineConfig.appToken);
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        // destroy must drop the SIP core instance and unregister both receivers. A new create
        // after it must again be able to connect a peer call.
        FYRtcEngine.destroy();
        assertFalse(FYSipManager.isInstanceCreated());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        engine = FYRtcEngine.create(app, "app1", "token1", handler);
        connectPeerCall();
    }
}

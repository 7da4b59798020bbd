/*
 * Tests the engine's callee, incoming-call and in-call paths against the Host. Covered here are
 * the calleePrepare registration window and its failures, answering a call, DTMF, mute and
 * speaker, the ring and vibrator settings, pausing on a phone-line call, and keep-alive on screen
 * changes. Several checks read the SIP core directly through FYSipManager.getLc() instead of
 * waiting for handler events. Waits.idle advances the paused looper clock, so timed behaviour such
 * as the online time actually runs within the test.
 */
package com.beltanex.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.beltanex.EngineTest;
import com.beltanex.Waits;
import com.beltanex.base.FYSipManager;
import com.beltanex.base.PhoneStateChangedReceiver;
import com.beltanex.base.SipCallback;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.sdk.FYRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IncomingAndInCallTest extends EngineTest {

    /**
     * Reads whether REGISTER is on for the core's default account, which calleePrepare turns on
     * and the end of the online time turns off.
     */
    private boolean registerEnabled() {
        return FYSipManager.getLc().getDefaultProxyConfig().registerEnabled();
    }

    @Test
    public void calleePrepareRegistersThenUnregistersAfterTheOnlineTime() {
        // With sipOnlineTime set to 1000, the registration has ended within the 1100 ms idled
        // below.
        host.api.sipOnlineTime = 1000;
        engine.calleePrepare("carol");
        awaitNext("callee prepared");
        assertTrue(registerEnabled());
        Waits.idle(1100);
        assertFalse(registerEnabled());
    }

    @Test
    public void anIncomingCallBeforeTheOnlineTimeKeepsTheRegistration() {
        host.api.sipOnlineTime = 1000;
        engine.calleePrepare("carol");
        awaitNext("callee prepared");
        // An incoming call arriving inside the window keeps the registration on past the point
        // where it would otherwise end.
        host.farEnd.callIn("sip:1001@127.0.0.1", "Dave");
        awaitNext("incoming Dave");
        Waits.idle(1100);
        assertTrue(registerEnabled());
    }

    @Test
    public void calleePrepareFailsWithAWrongAccountOrDuringACall() {
        final List<FYSipCore.RegistrationState> states = new CopyOnWriteArrayList<FYSipCore.RegistrationState>();
        // Listens on the core directly, because the failed registration produces no handler event,
        // as the check that heard is empty confirms.
        FYSipManager.getInstance().addCallback(new SipCallback() {
            @Override
            public void onRegistrationState(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String msg) {
                states.add(state);
            }
        });
        // Overrides only the next calleePrepare reply, giving it the account "nobody", whose
        // registration fails. The later calleePrepare gets the Host's normal reply.
        host.api.replyNext("/v1/calleePrepare", 200, "{\"resultCode\":0,\"resultMsg\":\"ok\",\"result\":{\"vosUserId\":\"nobody\","
                + "\"vosUserPwd\":\"x\",\"sipOnlineTime\":1000,\"tcpUserId\":\"carol\",\"tcpPwd\":\"y\"}}");
        engine.calleePrepare("carol");
        Waits.until("a failed registration", () -> states.contains(FYSipCore.RegistrationState.RegistrationFailed));
        assertFalse(states.contains(FYSipCore.RegistrationState.RegistrationOk));
        assertTrue(heard.isEmpty());

        // Once a call is connected, calleePrepare is refused with error 302040 instead of
        // registering.
        connectPeerCall();
        engine.calleePrepare("carol");
        awaitNext("error 302040 Can not calleePrepare when call running");
    }

    @Test
    public void anIncomingCallShowsItsCallerAndIsAnswered() {
        // With a null display name, the incoming event shows the user part of the URI, 1001. With
        // a name, as in the previous test, it shows the name.
        host.farEnd.callIn("sip:1001@127.0.0.1", null);
        awaitNext("incoming 1001");
        engine.answerCall();
        awaitNext("connected");
        // Answering the call requested audio focus for the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().streamType);
        host.farEnd.sendDtmf('5');
        awaitNext("dtmf 5");
        host.farEnd.hangUp("");
        awaitNext("ended");

        // The far end has hung up, so there is no call to answer and the engine reports 300010.
        // await is used because other events may be heard before it.
        engine.answerCall();
        await("error 300010 No call to answer");
    }

    @Test
    public void inCallControlsReachTheCoreAndTheFarEnd() {
        FYSipCore lc = FYSipManager.getLc();
        engine.sendDtmf('1');
        // Outside a call, sendDtmf reports an error, while mute and speaker leave the core's state
        // off.
        awaitNext("error 300013 Can not send dtmf when not in call");
        engine.muteLocalAudio(true);
        engine.enableSpeaker(true);
        assertFalse(lc.isMicMuted());
        assertFalse(lc.isSpeakerEnabled());

        connectPeerCall();
        assertTrue(engine.isInCall());
        engine.sendDtmf('7');
        // The digit has reached the far end by the time sendDtmf returns, so no wait is needed
        // before checking.
        assertEquals("7", host.farEnd.getDigits());
        engine.muteLocalAudio(true);
        assertTrue(lc.isMicMuted());
        engine.enableSpeaker(true);
        assertTrue(lc.isSpeakerEnabled());
        engine.enableSpeaker(false);
        assertFalse(lc.isSpeakerEnabled());

        engine.endCall();
        await("released");
        assertFalse(engine.isInCall());
    }

    @Test
    public void ringAndVibratorSettingsAreKept() {
        engine.setRing(Uri.parse("content://media/ring/3"));
        assertEquals("content://media/ring/3", engine.getRing());
        engine.setRing(null);
        assertNull(engine.getRing());

        engine.enableVibrator(true);
        // enableVibrator(true) alone is not enough for it to report on; the VIBRATE permission is
        // also needed. Passing false turns it off even when the permission is held.
        assertFalse(engine.isVibratorEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        assertTrue(engine.isVibratorEnabled());
        engine.enableVibrator(false);
        assertFalse(engine.isVibratorEnabled());
    }

    private void phoneState(String state) {
        // Sends the phone state as the system broadcast, then idles so the receiver can run.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Waits.idle(100);
    }

    private FYSipCall.State callState() {
        // Reads the core's first call, so it needs at least one call to exist.
        return FYSipManager.getLc().getCalls()[0].getState();
    }

    @Test
    public void aGsmCallPausesTheSipCallUntilTheLineIsIdle() {
        connectPeerCall();
        // Ringing on the phone line pauses the SIP call, and idle brings it back to
        // StreamsRunning.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Waits.until("paused", () -> callState() == FYSipCall.State.Paused);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        Waits.until("resumed", () -> callState() == FYSipCall.State.StreamsRunning);
        engine.endCall();
        await("released");

        // Inside a channel, a ringing line does not pause anything; the call at index 0 stays
        // StreamsRunning.
        engine.joinChannel("ch1", "alice", null);
        await("joined ch1 alice");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(FYSipCall.State.StreamsRunning, callState());

        // After destroy, the receiver is called directly with IDLE while no engine exists, and the
        // test passes only if that does not throw.
        FYRtcEngine.destroy();
        new PhoneStateChangedReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }

    @Test
    public void theScreenTurnsTheCoresKeepAliveOnAndOff() {
        // Screen on enables the core's keep-alive, and screen off disables it, each checked after
        // a short idle.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Waits.idle(50);
        assertTrue(FYSipManager.getLc().isKeepAliveEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Waits.idle(50);
        assertFalse(FYSipManager.getLc().isKeepAliveEnabled());
    }
}

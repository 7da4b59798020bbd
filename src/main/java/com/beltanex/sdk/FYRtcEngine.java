package com.beltanex.sdk;

import android.content.Context;
import android.net.Uri;

import com.beltanex.sdk.engine.RtcEngineImpl;

/**
 * The SDK's entry point: an app creates the one engine, calls it to join channels and place or
 * take calls, and hears back through its FYRtcEventHandler.
 */
public abstract class FYRtcEngine {

    /**
     * Only create and destroy write it, and both hold the class lock.
     */
    private static RtcEngineImpl engine;

    /**
     * Builds the one engine of the process, or hands the app id, token and handler to the one that
     * exists.
     */
    public static synchronized FYRtcEngine create(Context context, String appId, String appToken, FYRtcEventHandler eventHandler) {
        // A later create keeps the existing engine; only the app id, token and handler are
        // replaced, and the context it is passed goes unused.
        if (engine == null) {
            engine = new RtcEngineImpl(context, appId, appToken, eventHandler);
        } else {
            engine.initEngine(appId, appToken, eventHandler);
        }
        return engine;
    }

    /**
     * Tears the engine down; a later create builds a new one.
     */
    public static synchronized void destroy() {
        // Calling destroy twice, or before create, does nothing.
        if (engine != null) {
            engine.doDestroy();
            engine = null;
        }
    }

    public static String getVersion() {
        // A fixed string, not read from the build.
        return "1.0.0";
    }

    public abstract void joinChannel(String channelId, String uid, FYOptionData option);

    public abstract void leaveChannel();

    public abstract void muteAudio(String channelId, String uid, boolean enable);

    public abstract void muteOtherAudio(String channelId, String uid, boolean enable);

    public abstract void muteAllAudio(String channelId, boolean enable);

    public abstract void startMonitor(String channelId, String uid);

    public abstract void stopMonitor();

    public abstract void removeChannelMember(String channelId, String uid);

    public abstract void destroyChannel(String channelId);

    /**
     * The example and the tests pass null as option.
     */
    public abstract void dialPeer(String calleeUid, String callerUid, FYOptionData option);

    public abstract void dialPstn(String calleeNumber, String callerUid, String display, FYOptionData option);

    public abstract void dialPstn(String calleeNumber, String callerUid, String display, FYOptionData option, boolean enableOpus);

    public abstract void dialBack(String calleeNumber, String calleeDisplay, String callerNumber, String callerDisplay, FYOptionData option);

    public abstract void dial(String callee, String callId, String callerVosUid, String callerVosPwd, boolean enableOpus);

    public abstract void calleePrepare(String callerUid);

    public abstract void answerCall();

    public abstract void endCall();

    public abstract boolean isInCall();

    public abstract void sendDtmf(char dtmf);

    public abstract void muteLocalAudio(boolean enable);

    public abstract void enableSpeaker(boolean enable);

    public abstract void setRing(Uri ringtone);

    public abstract String getRing();

    public abstract void enableVibrator(boolean enable);

    public abstract boolean isVibratorEnabled();
}

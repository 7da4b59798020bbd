/*
 * Stand-in for the native SIP core library (see STUBS in README): an in-memory user agent.
 * What happens is queued and reaches the listener, in order, on the thread that calls iterate().
 * Registrations, calls, publishes and DTMF go to SipFarEnd, which answers as the SIP server and
 * the party at the other end would.
 */
package com.beltanex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class FYSipCore {
    public enum GlobalState { GlobalOff, GlobalOn }

    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    public enum AuthMethod { HttpDigest, Tls }

    public enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }

    public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }

    public enum LogCollectionUploadState { InProgress, Delivered, NotDelivered }

    private final FYSipCoreListener listener;
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
    private final List<FYSipProxyConfig> proxyConfigs = new ArrayList<FYSipProxyConfig>();
    private final List<FYSipAuthInfo> authInfos = new ArrayList<FYSipAuthInfo>();
    private final List<FYSipCall> calls = new CopyOnWriteArrayList<FYSipCall>();
    private final PayloadType[] audioCodecs = {
            new PayloadType("opus", 48000, 2, true),
            new PayloadType("G729", 8000, 1, false),
            new PayloadType("PCMU", 8000, 1, false)};
    private FYSipProxyConfig defaultProxyConfig;
    private int maxCalls = 5;
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean keepAliveEnabled;

    FYSipCore(FYSipCoreListener listener) {
        this.listener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                FYSipCore.this.listener.globalState(FYSipCore.this, GlobalState.GlobalOn, "Ready");
            }
        });
    }

    void post(Runnable event) {
        events.add(event);
    }

    /**
     * Delivers what is queued.
     */
    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
    }

    public void destroy() {
        events.clear();
        calls.clear();
        SipFarEnd.get().detach(this);
    }

    // ---- settings the SDK makes; the media they tune is not played here ----

    public void setZrtpSecretsCache(String path) {
    }

    public void setUserAgent(String name, String version) {
    }

    public void setRingback(String path) {
    }

    public void setPlayFile(String path) {
    }

    public void setCpuCount(int count) {
    }

    public void setUseSipInfoForDtmfs(boolean use) {
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
    }

    public void setUploadPtime(int ptime) {
    }

    public void setDownloadPtime(int ptime) {
    }

    public void setPlaybackGain(float gain) {
    }

    public void setMicrophoneGain(float gain) {
    }

    public void enableSinglePort(boolean enable) {
    }

    public void enableAnnexb(boolean enable) {
    }

    public boolean hasBuiltInEchoCanceler() {
        return false;
    }

    public void playDtmf(char dtmf, int durationMs) {
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableKeepAlive(boolean enable) {
        keepAliveEnabled = enable;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    // ---- codecs ----

    public PayloadType[] getAudioCodecs() {
        return audioCodecs;
    }

    /**
     * channels -1 matches any number of channels.
     */
    public PayloadType findPayloadType(String mime, int rate, int channels) {
        for (PayloadType pt : audioCodecs) {
            if (pt.mime.equalsIgnoreCase(mime) && pt.rate == rate && (channels == -1 || pt.channels == channels)) {
                return pt;
            }
        }
        return null;
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt.enabled;
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws FYSipException {
        pt.enabled = enable;
    }

    public boolean payloadTypeIsVbr(PayloadType pt) {
        return pt.vbr;
    }

    public void setPayloadTypeBitrate(PayloadType pt, int bitrate) {
    }

    // ---- accounts and registration ----

    public FYSipProxyConfig createProxyConfig() {
        return new FYSipProxyConfig();
    }

    public void addProxyConfig(FYSipProxyConfig config) {
        proxyConfigs.add(config);
    }

    public void removeProxyConfig(FYSipProxyConfig config) {
        proxyConfigs.remove(config);
        if (config == defaultProxyConfig) {
            defaultProxyConfig = null;
        }
    }

    public FYSipProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new FYSipProxyConfig[0]);
    }

    public void setDefaultProxyConfig(FYSipProxyConfig config) {
        defaultProxyConfig = config;
    }

    public FYSipProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void addAuthInfo(FYSipAuthInfo info) {
        authInfos.removeIf(old -> old.username.equals(info.username));
        authInfos.add(info);
    }

    private String password(String user) {
        for (FYSipAuthInfo info : authInfos) {
            if (info.username.equals(user)) {
                return info.password;
            }
        }
        return null;
    }

    private String accountUser() {
        FYSipAddress identity = defaultProxyConfig == null ? null : FYSipAddress.parse(defaultProxyConfig.getIdentity());
        return identity == null ? null : identity.getUserName();
    }

    /**
     * Registers the default account when its register is on, and unregisters it when off.
     */
    public void refreshRegisters() {
        final FYSipProxyConfig cfg = defaultProxyConfig;
        if (cfg == null) {
            return;
        }
        if (cfg.registerEnabled()) {
            registration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            String user = accountUser();
            boolean ok = SipFarEnd.get().register(user, password(user));
            cfg.registered = ok;
            registration(cfg, ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
                    ok ? "Registration successful" : "Forbidden");
        } else if (cfg.registered) {
            cfg.registered = false;
            registration(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        }
    }

    private void registration(final FYSipProxyConfig cfg, final RegistrationState state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.registrationState(FYSipCore.this, cfg, state, message);
            }
        });
    }

    // ---- calls ----

    public FYSipAddress interpretUrl(String url) throws FYSipException {
        FYSipAddress address = FYSipAddress.parse(url);
        if (address != null) {
            return address;
        }
        if (defaultProxyConfig == null) {
            throw new FYSipException("No account to reach " + url);
        }
        return new FYSipAddress(url, defaultProxyConfig.getProxy(), null);
    }

    public FYSipCallParams createCallParams(FYSipCall call) {
        return new FYSipCallParams();
    }

    public FYSipCall inviteAddressWithParams(FYSipAddress to, FYSipCallParams params) throws FYSipException {
        String user = accountUser();
        if (user == null) {
            throw new FYSipException("No account to call from");
        }
        FYSipCall call = new FYSipCall(FYSipCallDirection.Outgoing, to, params, FYSipCall.State.Idle);
        calls.add(call);
        changeState(call, FYSipCall.State.OutgoingInit, "Starting outgoing call");
        changeState(call, FYSipCall.State.OutgoingProgress, "Outgoing call in progress");
        SipFarEnd.get().invite(call, user, password(user));
        return call;
    }

    /**
     * A call from the far end.
     */
    FYSipCall incoming(FYSipAddress from) {
        FYSipCall call = new FYSipCall(FYSipCallDirection.Incoming, from, new FYSipCallParams(), FYSipCall.State.IncomingReceived);
        calls.add(call);
        changeState(call, FYSipCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public void acceptCallWithParams(FYSipCall call, FYSipCallParams params) throws FYSipException {
        if (call.state != FYSipCall.State.IncomingReceived) {
            throw new FYSipException("Not an incoming call: " + call.state);
        }
        connect(call);
    }

    void connect(FYSipCall call) {
        changeState(call, FYSipCall.State.Connected, "Connected");
        changeState(call, FYSipCall.State.StreamsRunning, "Streams running");
    }

    public void terminateCall(FYSipCall call) {
        if (!call.ended) {
            SipFarEnd.get().hungUp(call);
            end(call, FYSipCall.State.CallEnd, "Call terminated");
        }
    }

    public void terminateAllCalls() {
        for (FYSipCall call : calls) {
            terminateCall(call);
        }
    }

    public void pauseAllCalls() {
        for (FYSipCall call : calls) {
            if (call.state == FYSipCall.State.StreamsRunning || call.state == FYSipCall.State.Connected) {
                changeState(call, FYSipCall.State.Paused, "Call paused");
            }
        }
    }

    public void resumeCall(FYSipCall call) {
        if (call.state == FYSipCall.State.Paused) {
            changeState(call, FYSipCall.State.StreamsRunning, "Call resumed");
        }
    }

    /**
     * The call in progress: not ringing in, not paused and not ended.
     */
    public FYSipCall getCurrentCall() {
        FYSipCall current = null;
        for (FYSipCall call : calls) {
            if (!call.ended && call.state != FYSipCall.State.IncomingReceived && call.state != FYSipCall.State.Paused) {
                current = call;
            }
        }
        return current;
    }

    public FYSipCall[] getCalls() {
        return calls.toArray(new FYSipCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public boolean isIncall() {
        if (getCurrentCall() != null) {
            return true;
        }
        for (FYSipCall call : calls) {
            if (call.state == FYSipCall.State.Paused) {
                return true;
            }
        }
        return false;
    }

    public void sendDtmf(char dtmf) {
        SipFarEnd.get().dtmf(dtmf);
    }

    void receiveDtmf(final FYSipCall call, final char dtmf) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.dtmfReceived(FYSipCore.this, call, dtmf);
            }
        });
    }

    /**
     * Queues a new state of the call; it is the call's state from its delivery on. An ended call
     * leaves the list of calls.
     */
    void changeState(final FYSipCall call, final FYSipCall.State state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                call.state = state;
                if (state == FYSipCall.State.CallEnd || state == FYSipCall.State.Error) {
                    calls.remove(call);
                }
                listener.callState(FYSipCore.this, call, state, message);
            }
        });
    }

    /**
     * Ends the call in the given state (CallEnd or Error), then releases it.
     */
    void end(FYSipCall call, FYSipCall.State state, String message) {
        call.ended = true;
        changeState(call, state, message);
        changeState(call, FYSipCall.State.CallReleased, "Call released");
    }

    // ---- publish ----

    /**
     * The far end's answer comes back as publishStateChanged: Ok with its data, or Error.
     */
    public FYSipEvent publish(FYSipAddress resource, String event, int expires, FYSipContent content) {
        final FYSipEvent ev = new FYSipEvent(event);
        final String answer = SipFarEnd.get().publish(resource.getUserName(), event, content.getDataAsString());
        post(new Runnable() {
            @Override
            public void run() {
                listener.publishStateChanged(FYSipCore.this, ev, answer == null ? PublishState.Error : PublishState.Ok, answer);
            }
        });
        return ev;
    }
}

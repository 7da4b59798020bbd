/*
 * Implements the public RTC engine on top of a singleton SIP manager and a task executor. Each
 * public entry point checks SIP readiness, network and arguments, reporting failures as error
 * events, and then records the call type and target in static EngineConfig before handing the work
 * to TaskExecutor with this engine as listener. Successful setup tasks save the SIP account and
 * start a probe. When the probe finishes with action 2, the SIP call is placed through
 * newOutgoingCall. The SIP callback turns registration and call-state changes into event-handler
 * calls and resets shared state once a call is released. hangUp raises the stopCallFlow flag, so a
 * setup flow still in progress stops at its next checkpoint instead of dialling.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.KeepAliveReceiver;
import com.beltanex.base.SipCallManager;
import com.beltanex.base.SipCallback;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.mediastream.Version;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.SdkContext;
import com.beltanex.sdk.internal.PhoneStateReceiver;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskListener2;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.tcp.TcpManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * RTC Engine 具体实现类
 */
public class RtcEngineImpl extends FYRtcEngine implements ProbeScheduler.ProbeListener, TaskListener2 {

    /**
     * Application context used for receivers, settings and utilities; doDestroy sets it to null.
     */
    private Context appContext;
    /**
     * Target of every SDK event; the dispatch paths check it for null because doDestroy clears it.
     */
    private FYRtcEventHandler eventHandler;

    /**
     * Comes from the TcpManager singleton in configure; reading starts only when a channel call
     * connects or a task with id 20 succeeds.
     */
    private TcpManager msgReceiver; // TCP消息接收
    private PhoneStateReceiver phoneStateReceiver;
    private KeepAliveReceiver keepAliveReceiver;
    /**
     * Posts the delayed -2 message whose handling refreshes registration with registering
     * disabled.
     */
    private EngineHandler engineHandler;

    /**
     * Uid used for joining, monitoring, mute-all and destroying a channel; falls back to the
     * device id when the caller gives none.
     */
    private String channelUid;
    /**
     * Uid used for peer, PSTN, dial and calleePrepare flows, and reported in onOutgoingCall.
     */
    private String callUid;
    /**
     * Set true by hangUp; onSuccess and onProbeFinished check it, stop the flow and reset it to
     * false, so hanging up during setup prevents the outgoing call. New dials, errors of tasks 12,
     * 14 and 15, and CallReleased also clear it.
     */
    private boolean stopCallFlow;
    /**
     * Cleared by dialPeer, dial and CallReleased; the first ringing or early-media state only sets
     * it, and each later one raises onPeerCallReceived.
     */
    private boolean peerCallReceived; // CallPeer 是否已收到过一次振铃状态

    /**
     * Steps run in a fixed order: environment and log file, SIP core factory and manager, listener
     * registration, handler, configuration, device info log, and finally the broadcast receivers.
     */
    public RtcEngineImpl(Context context, String appId, String appToken, FYRtcEventHandler eventHandler) {
        appContext = context.getApplicationContext();
        SdkContext.context = appContext;
        SdkEnv.create(appContext);
        // One log file per day, named from the current date in yyyyMMdd form inside the log
        // directory.
        SdkEnv.setFilePath(new File(NetworkUtil.getLogDir(appContext), "fyrtc_" + NetworkUtil.formatNow("yyyyMMdd") + ".log").getPath());

        // 首先设置SipCore
        FYSipCoreFactoryImpl.init();
        // The manager is created only once per process, so a second engine reuses the existing
        // instance and only adds its own listener to it.
        if (!FYSipManager.isInstanceCreated()) {
            FYSipManager.create(appContext);
        }
        FYSipManager.getInstance().addCallback(sipListener);

        // A Handler built without a Looper binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one.
        engineHandler = new EngineHandler(this);

        // 再配置 SDK
        configure(appId, appToken, eventHandler);

        // A single semicolon-separated line with SDK version, device manufacturer, model and
        // device, built-in echo canceler presence, media version, and Android release and API
        // level; it is only logged.
        String msgInfo = "fycloud/" + FYRtcEngine.getVersion() + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.DEVICE
                + ";" + (FYSipManager.getInstance().hasEchoCanceler() ? "has built-in EC" : "has no built-in EC") + ";"
                + Version.getInfo() + ";" + "Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;

        RtcLog.notice("RtcEngine info, " + msgInfo);

        // 注册 PhoneState 广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateReceiver = new PhoneStateReceiver();
        // This registration is undone only in doDestroy, which catches any failure from
        // unregistering.
        appContext.registerReceiver(phoneStateReceiver, filter);

        // Screen on and off broadcasts go to the keep-alive receiver on the application context.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        keepAliveReceiver = new KeepAliveReceiver();
        appContext.registerReceiver(keepAliveReceiver, screenFilter);
    }

    /**
     * Re-applies app id, token and handler without recreating the SIP core or receivers; the TCP
     * manager's event handler is swapped too.
     */
    public void initEngine(String appId, String appToken, FYRtcEventHandler eventHandler) {
        configure(appId, appToken, eventHandler);
    }

    private void configure(String appId, String appToken, FYRtcEventHandler eventHandler) {
        // These are static fields, so the values apply to any code reading EngineConfig, not just
        // to this instance.
        EngineConfig.appId = appId;
        EngineConfig.appToken = appToken;
        this.eventHandler = eventHandler;
        // The setter returns the TcpManager, which is kept as the receiver later started and
        // destroyed by this engine.
        this.msgReceiver = TcpManager.getInstance().setEventHandler(this.eventHandler);
    }

    /**
     * Tears down the SIP core, the pending unregister message, the TCP receiver and the
     * phone-state and keep-alive receivers. Whatever happens, the finally block nulls the context, handlers and
     * receiver, so calling any other method afterwards needs a new engine.
     */
    public void doDestroy() {
        RtcLog.notice("invoke doDestroy()");

        try {
            // Listener removal and manager destruction happen only when the manager exists.
            if (isSipReady()) {
                FYSipManager.getInstance().removeCallback(sipListener);
                FYSipManager.getInstance().destroy();
            }

            // Drops a pending delayed refresh so it cannot fire after teardown.
            cancelDelayed(-2);
            msgReceiver.destroy();
            // Resets the static flag so a later engine reads it as false.
            EngineConfig.configFetched = false;
            // The core goes without releasing its calls, so the call type is reset here.
            CallType.setIdle();
            SdkEnv.get().destroy();

            try {
                appContext.unregisterReceiver(phoneStateReceiver);
                appContext.unregisterReceiver(keepAliveReceiver);
            } catch (Exception e) {
                RtcLog.error("RtcEngine, unregister PhoneStateReceiver error:" + e.getMessage());
            }
        } catch (Exception e) {
            RtcLog.error("RtcEngine, doDestroy() error:" + e.getMessage());
        } finally {
            appContext = null;
            eventHandler = null;
            engineHandler = null;
            msgReceiver = null;
        }
    }

    private void setUidForChannel(String uid) {
        // A null or empty uid is replaced by the device id; for example, joinChannel(c, "", opt)
        // sets channelUid to the device id.
        if (TextUtils.isEmpty(uid)) {
            channelUid = UidUtil.getDeviceId(appContext);
        } else {
            channelUid = uid;
        }
        RtcLog.debug("====>>> Set UidForChannel: " + channelUid);
    }

    private void setUidForCall(String uid) {
        // Same fallback as setUidForChannel, but it writes callUid.
        if (TextUtils.isEmpty(uid)) {
            callUid = UidUtil.getDeviceId(appContext);
        } else {
            callUid = uid;
        }
        RtcLog.debug("====>>> Set UidForCall: " + callUid);
    }

    @Override
    public void joinChannel(String channelId, String uid, FYOptionData option) {
        RtcLog.notice("invoke joinChannel(), channelId=" + channelId + ", uid=" + uid + ", option=" + option);
        if (!isSipReady()) {
            reportError(302010, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302010, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(channelId)) {
            reportError(302010, "channelId is empty");
            return;
        }
        setUidForChannel(uid);
        // Marks the call as a channel call, so Connected starts TCP reading and handleCallEnd
        // reports onLeaveChannel.
        CallType.setChannel();
        stopCallFlow  = false;
        EngineConfig.channelId = channelId;
        // Opus is forced on for channel, peer and calleePrepare flows; PSTN and dial take it from
        // the caller.
        FYSipManager.getInstance().enableCodecOpus(true);
        TaskExecutor.joinChannel(this, appContext, channelId, channelUid, option);
    }

    @Override
    public void dialPeer(String calleeUid, String callerUid, FYOptionData option) {
        RtcLog.notice("invoke dialPeer(), calleeUid=" + calleeUid + ", callerUid=" + callerUid + ", option=" + option);
        if (!isSipReady()) {
            reportError(302030, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302030, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(calleeUid)) {
            reportError(302030, "calleeUid is empty");
            return;
        }
        setUidForCall(callerUid);
        CallType.setPeer();
        EngineConfig.callee = calleeUid;
        stopCallFlow = false;
        peerCallReceived = false;
        FYSipManager.getInstance().enableCodecOpus(true);
        TaskExecutor.dialPeer(this, appContext, calleeUid, callUid, option);
    }

    @Override
    public void dialPstn(String calleeNumber, String callerUid, String display, FYOptionData option) {
        // This overload dials PSTN with Opus disabled.
        dialPstn(calleeNumber, callerUid, display, option, false);
    }

    @Override
    public void dialPstn(String calleeNumber, String callerUid, String display, FYOptionData option, boolean enableOpus) {
        RtcLog.notice("invoke dialPstn(), calleeNumber=" + calleeNumber + ", callerUid=" + callerUid + ", display=" + display + ", option=" + option);
        if (!isSipReady()) {
            reportError(302050, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302050, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(calleeNumber)) {
            reportError(302050, "calleeNumber is empty");
            return;
        }
        setUidForCall(callerUid);
        CallType.setPstn();
        EngineConfig.callee = calleeNumber;
        stopCallFlow = false;
        FYSipManager.getInstance().enableCodecOpus(enableOpus);
        TaskExecutor.dialPstn(this, appContext, calleeNumber, callUid, display, option);
    }

    @Override
    public void dialBack(String calleeNumber, String calleeDisplay, String callerNumber, String callerDisplay, FYOptionData option) {
        RtcLog.notice("invoke dialBack(), calleeNumber=" + calleeNumber + ", calleeDisplay=" + calleeDisplay
                + ", callerNumber=" + callerNumber + ", callerDisplay=" + callerDisplay + ", option=" + option);
        if (!isSipReady()) {
            reportError(302060, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302060, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(calleeNumber)) {
            reportError(302060, "calleeNumber is empty");
            return;
        }

        if (TextUtils.isEmpty(callerNumber)) {
            reportError(302060, "callerNumber is empty");
            return;
        }

        EngineConfig.callee = calleeNumber;
        TaskExecutor.dialBack(this, appContext, calleeNumber, calleeDisplay, callerNumber, callerDisplay, option);
    }

    @Override
    public void calleePrepare(String callerUid) {
        RtcLog.notice("invoke calleePrepare(), callerUid=" + callerUid);
        if (!isSipReady()) {
            reportError(302040, "Engine not ready");
            return;
        }
        if (isInCall()) {
            reportError(302040, "Can not calleePrepare when call running");
            return;
        }

        setUidForCall(callerUid);
        stopCallFlow = false;
        FYSipManager.getInstance().enableCodecOpus(true);
        TaskExecutor.prepareCallee(this, appContext, callUid);
    }

    @Override
    public void leaveChannel() {
        RtcLog.notice("invoke leaveChannel()");
        hangUp();
    }

    @Override
    public void endCall() {
        RtcLog.notice("invoke endCall()");
        hangUp();
    }

    @Override
    public void answerCall() {
        RtcLog.notice("invoke answerCall()");
        if (!isSipReady()) {
            reportError(300010, "Engine not ready");
            return;
        }

        FYSipCore lc = FYSipManager.getLc();
        FYSipCall currentCall = lc.getCurrentCall();
        if (currentCall == null) {
            // When several calls are in IncomingReceived, the loop keeps the last one found.
            FYSipCall[] calls = lc.getCalls();
            for (FYSipCall call : calls) {
                if (call != null && FYSipCall.State.IncomingReceived == call.getState()) {
                    currentCall = call;
                }
            }
            if (currentCall == null) {
                reportError(300010, "No call to answer");
                return;
            }
        }

        // If params cannot be created, the error is logged and acceptCall still runs with null
        // params.
        FYSipCallParams params = lc.createCallParams(currentCall);
        if (params != null) {
            params.setVideoEnabled(false); // 修改为纯语音通话
            // Low-bandwidth mode is requested whenever the network is not judged high-bandwidth.
            boolean isLowBandwidthConnection = !NetworkUtil.isHighBandwidth(appContext);
            if (isLowBandwidthConnection) {
                params.enableLowBandwidth(true);
                RtcLog.info("Low bandwidth enabled in call params");
            }
        } else {
            RtcLog.error("RtcEngine, Could not create call params for call");
        }

        if (!FYSipManager.getInstance().acceptCall(currentCall, params)) {
            RtcLog.notice("RtcEngine, Answer call failed");
            reportError(300010, "Answer call failed");
        }
    }

    @Override
    public void muteAudio(String channelId, String uid, boolean enable) {
        RtcLog.notice("invoke muteAudio(), channelId=" + channelId + ", uid=" + uid + ", enable=" + enable);
        if (TextUtils.isEmpty(uid)) {
            reportError(302020, "uid is empty");
            return;
        }

        muteChannelAudio(channelId, uid, "single", enable);
    }

    @Override
    public void muteOtherAudio(String channelId, String uid, boolean enable) {
        RtcLog.notice("invoke muteOtherAudio(), channelId=" + channelId + ", uid=" + uid + ", enable=" + enable);
        if (TextUtils.isEmpty(uid)) {
            reportError(302020, "uid is empty");
            return;
        }

        muteChannelAudio(channelId, uid, "other", enable);
    }

    @Override
    public void muteAllAudio(String channelId, boolean enable) {
        RtcLog.notice("invoke muteAllAudio(), channelId=" + channelId + ", enable=" + enable);
        muteChannelAudio(channelId, channelUid, "all", enable);
    }

    /**
     * Checks run in a different order from the other entry points, channelId first and then
     * readiness and network, all under code 302020.
     */
    private void muteChannelAudio(String channelId, String uid, String userType, boolean enable) {
        if (TextUtils.isEmpty(channelId)) {
            reportError(302020, "channelId is empty");
            return;
        }

        if (!isSipReady()) {
            reportError(302020, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302020, "Network not connect");
            return;
        }

        TaskExecutor.muteUser(this, appContext, channelId, uid, userType, enable);
    }

    @Override
    public void startMonitor(String channelId, String uid) {
        RtcLog.notice("invoke startMonitor(), channelId=" + channelId + ", uid=" + uid);
        if (!isSipReady()) {
            reportError(302070, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302070, "Network not connect");
            return;
        }

        if (CallType.isChannel()) {
            reportError(302070, "Already in channel, can not startMonitor");
            return;
        }
        setUidForChannel(uid);
        EngineConfig.channelId = channelId;
        TaskExecutor.monitorChannel(this, appContext, channelId, channelUid);
    }

    @Override
    public void stopMonitor() {
        RtcLog.notice("invoke stopMonitor()");
        if (CallType.isChannel()) {
            reportError(302070, "Already in channel, can not stopMonitor");
            return;
        }

        EngineConfig.channelId = null;
        channelUid = null;
    }

    @Override
    public void removeChannelMember(String channelId, String uid) {
        RtcLog.notice("invoke removeChannelMember(), uid=" + uid);
        if (!isSipReady()) {
            reportError(300014, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(300014, "Network not connect");
            return;
        }

        kickMembers(channelId, uid, "single");
    }

    @Override
    public void destroyChannel(String channelId) {
        RtcLog.notice("invoke destroyChannel()");
        if (!isSipReady()) {
            reportError(300015, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(300015, "Network not connect");
            return;
        }

        kickMembers(channelId, channelUid, "all");
    }

    private void kickMembers(String channelId, String uid, String userType) {
        TaskExecutor.hangupChannel(this, appContext, channelId, uid, userType);
    }

    @Override
    public void muteLocalAudio(boolean enable) {
        RtcLog.notice("invoke muteLocalAudio(), enable=" + enable);
        try {
            if (isInCall()) {
                FYSipManager.getLc().muteMic(enable);
            } else {
                RtcLog.verbose("muteLocalAudio failed, not in channel or call.");
            }
        } catch (Exception e) {
            RtcLog.error("RtcEngine, muteLocalAudio error:" + e.getMessage());
        }
    }

    @Override
    public void enableSpeaker(boolean enable) {
        RtcLog.notice("invoke enableSpeaker(), enable=" + enable);
        try {
            if (isInCall()) {
                if (enable) {
                    FYSipManager.getInstance().routeAudioToSpeaker();
                } else {
                    FYSipManager.getInstance().routeAudioToEarpiece();
                }
            } else {
                RtcLog.verbose("enableSpeaker failed, not in channel or call.");
            }
        } catch (Exception e) {
            RtcLog.error("RtcEngine, setEnableSpeaker error:" + e.getMessage());
        }
    }

    @Override
    public void setRing(Uri ringtone) {
        RtcLog.notice("invoke setRing(), ringtone=" + ringtone);
        String ring;
        if (ringtone == null) {
            ring = "no_ring";
        } else {
            ring = ringtone.toString();
        }

        DeviceSettings.setRing(appContext, ring);
    }

    @Override
    public String getRing() {
        RtcLog.notice("invoke getRing()");
        return DeviceSettings.getRing(appContext);
    }

    @Override
    public void enableVibrator(boolean enable) {
        RtcLog.notice("invoke enableVibrator(), enable=" + enable);
        DeviceSettings.setVibratorEnabled(appContext, enable);
    }

    @Override
    public boolean isVibratorEnabled() {
        RtcLog.notice("invoke isVibratorEnabled()");
        return DeviceSettings.isVibratorEnabled(appContext);
    }

    @Override
    public void sendDtmf(char dtmf) {
        RtcLog.notice("invoke sendDtmf(), dtmf=" + dtmf);
        if (!isInCall()) {
            reportError(300013, "Can not send dtmf when not in call");
            return;
        }

        FYSipCore lc = FYSipManager.getLc();
        lc.sendDtmf(dtmf);

        // 播放 DTMF 声音
        lc.playDtmf(dtmf, 100);
    }

    /**
     * 使用主叫 VOS 账号发起呼叫
     *
     * @param callee 被叫号码
     * @param callId 通话id
     * @param callerVosUid  主叫VOS UID
     * @param callerVosPwd  主叫VOS 密码
     * @param enableOpus    OPUS 开关
     */
    @Override
    public void dial(String callee, String callId, String callerVosUid, String callerVosPwd, boolean enableOpus) {
        // The password is masked in the log line.
        RtcLog.notice("invoke dial(), callee=" + callee + ", callId=" + callId
                + ", callerVosUid=" + callerVosUid + ", callerVosPwd:***"
                + ", enableOpus:" + enableOpus);

        if (!isSipReady()) {
            reportError(302110, "Engine not ready");
            return;
        }

        if (!NetworkUtil.isConnected(appContext)) {
            reportError(302110, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(302110, "callee is empty");
            return;
        }
        setUidForCall(callerVosUid);
        // Uses the peer call type, so ringing notifications follow the same second-ringing rule as
        // dialPeer.
        CallType.setPeer();
        EngineConfig.callee = callee;
        stopCallFlow = false;
        peerCallReceived = false;
        FYSipManager.getInstance().enableCodecOpus(enableOpus);
        TaskExecutor.dial(this, appContext, callerVosUid, callerVosPwd, callee, callId);
    }

    @Override
    public boolean isInCall() {
        boolean ret = false;
        if (isSipReady()) {
            ret = FYSipManager.getLc().isIncall();
        }

        return ret;
    }

    /**
     * 挂断当前通话
     */
    private void hangUp() {
        stopCallFlow = true;
        if (!isSipReady()) {
            reportError(300012, "FYRtcEngine not ready");
            return;
        }
        // Core instance
        FYSipCore lc = FYSipManager.getLc();
        FYSipCall currentCall = lc.getCurrentCall();

        if (currentCall != null) {
            RtcLog.debug("====>>> terminateCall, currentCall != null");
            lc.terminateCall(currentCall);
        } else if (lc.getCallsNb() > 0) {
            RtcLog.notice("RtcEngine, currentCall is null, CallsNb > 0, terminate all call!");
            lc.terminateAllCalls();
        } else {
            RtcLog.debug("====>>> terminateCall, no call, just handleCallEnd");
            // With no call at all, no SIP event will follow, so the end event is raised here
            // directly.
            handleCallEnd();
        }
    }

    /**
     * Readiness means only that the SIP manager singleton exists.
     */
    public static boolean isSipReady() {
        return FYSipManager.isInstanceCreated();
    }

    /**
     * 发起 SIP 呼叫
     *
     * @param callee 被叫号码，非空
     * @param callId 通话CallId，非空
     */
    public void newOutgoingCall(String callee, String callId) {
        // These errors go straight to dispatchError with code 300011, which is the same path
        // reportError takes.
        if (!isSipReady()) {
            dispatchError(new FYError(300011, "Engine not ready"));
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            dispatchError(new FYError(300011, "Callee is empty"));
            return;
        }

        if (TextUtils.isEmpty(callId)) {
            dispatchError(new FYError(300011, "CallId is empty"));
            return;
        }
        RtcLog.notice("RtcEngine, newOutgoingCall [" + CallType.getTypeName() + "] , callee:" + callee + ", callId:" + callId);

        try {
            // 组装 SipUri 发起呼叫
            FYSipCore lc = FYSipManager.getLc();
            // The callee string is interpreted as a SIP address and also used as its display name.
            FYSipAddress lAddress = lc.interpretUrl(callee);
            lAddress.setDisplayName(callee);

            boolean isLowBandwidth = !NetworkUtil.isHighBandwidth(appContext);
            SipCallManager.getInstance().startCall(lAddress, false, isLowBandwidth, callId);
        } catch (Exception e) {
            // Any exception from building the address or starting the call becomes error 300011.
            RtcLog.error("RtcEngine, newOutgoingCall error:" + e.getMessage());
            reportError(300011, "Call outgoing error");
        }
    }

    @Override
    public void onError(int taskId, FYError error) {
        RtcLog.error("RtcEngine, " + TaskNames.getTaskName(taskId) + ", onTaskFailed=" + error);
        if (taskId == 12 || taskId == 14 || taskId == 15) {
            CallType.setIdle();
            stopCallFlow = false;
            EngineConfig.sipCallId = null;
        }

        dispatchError(error);
    }

    @Override
    public void onSuccess(int taskId, BaseTask task) {
        String taskName = TaskNames.getTaskName(taskId);
        RtcLog.debug(taskName + " onTaskSuccess");

        if (taskId == 12 || taskId == 14) {
            if (stopCallFlow) {
                RtcLog.notice("RtcEngine, ====>>> mStopCallFlow true in TaskSuccess, return.");
                stopCallFlow = false;
                return;
            }
            FYSipManager.getInstance().saveSipAccount(EngineConfig.sipAddress, EngineConfig.vosUserId, EngineConfig.vosUserPwd);
            // Registers this engine as probe listener so onProbeFinished receives the action; that
            // method clears the listener again.
            ProbeScheduler.getInstance().setListener(this).setAction(2).startProbe();
            TaskExecutor.uploadLog(this, appContext);
        } else if (taskId == 13) {
            if (stopCallFlow) {
                RtcLog.notice("RtcEngine, ====>>> mStopCallFlow true in TaskSuccess, return.");
                stopCallFlow = false;
                return;
            }

            FYSipManager.getInstance().saveSipAccount(EngineConfig.sipAddress, EngineConfig.vosUserId, EngineConfig.vosUserPwd);
            ProbeScheduler.getInstance().setListener(this).setAction(1).startProbe();
            TaskExecutor.uploadLog(this, appContext);
        } else if (taskId == 15 || taskId == 22) {
            if (stopCallFlow) {
                RtcLog.notice("RtcEngine, ====>>> mStopCallFlow true in TaskSuccess, return.");
                stopCallFlow = false;
                return;
            }

            FYSipManager.getInstance().saveSipAccount(EngineConfig.sipAddress, EngineConfig.vosUserId, EngineConfig.vosUserPwd);
            ProbeScheduler.getInstance().setListener(this).setAction(2).startProbe();
            TaskExecutor.uploadLog(this, appContext);
        } else if (taskId == 16) {
            if (eventHandler != null) {
                eventHandler.onDialBackSuccess();
            }
        } else if (taskId == 20) {
            RtcLog.info("== monitor success, startRecvTcpMsg tcp:" + EngineConfig.tcpAddress);
            msgReceiver.startRecvTcpMsg();
            if (eventHandler != null) {
                eventHandler.onMonitorSuccess(EngineConfig.channelId, channelUid);
            }
        }
    }

    @Override
    public void onProbeFinished(int action) {
        RtcLog.info("===>>> onProbeFinished, action:" + action);
        if (action == 2) {
            if (stopCallFlow) {
                RtcLog.notice("RtcEngine, ====>>> mStopCallFlow true in onProbeFinished, return.");
                stopCallFlow = false;
            } else {
                newOutgoingCall(EngineConfig.sipCallee, EngineConfig.sipCallId);
            }
        } else if (action == 1) {
            // 重新注册
            refreshRegistration(true);
        } else {
            RtcLog.warn("RtcEngine, onProbeFinished, unknown action " + action);
        }

        ProbeScheduler.getInstance().setListener(null);
    }


    /**
     * SipManager 回调
     */
    private SipCallback sipListener = new SipCallback() {
        @Override
        public void onDtmfReceived(int dtmf) {
            if (eventHandler != null) {
                eventHandler.onDtmfReceived((char) dtmf);
            }
        }

        @Override
        public void onRegistrationState(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String msg) {
            RtcLog.debug("=====>>>registrationState:" + state + ", msg:" + msg);
            // 注意：在呼叫中收到注册成功，忽略该消息，不做CallPeer处理
            if (state == FYSipCore.RegistrationState.RegistrationOk) {
                if (isInCall()) {
                    RtcLog.debug("Get RegistrationOk in call [" + CallType.getTypeName() + "], ignore it.");
                } else {
                    RtcLog.info("=====>>>CallType:" + CallType.getTypeName() + ", sipOnlineTime:" + EngineConfig.sipOnlineTime);
                    if (engineHandler != null && !engineHandler.hasMessages(-2)) {
                        engineHandler.sendEmptyMessageDelayed(-2, EngineConfig.sipOnlineTime);
                    }

                    if (eventHandler != null) {
                        eventHandler.onCalleePrepareSuccess();
                    }
                }
            } else if (state == FYSipCore.RegistrationState.RegistrationFailed) {
                RtcLog.error("RtcEngine, Sip register Error, message=" + msg);
            }
        }

        @Override
        public void onCallState(FYSipCall call, FYSipCall.State state, String message) {
            String callId = call.getCallId();
            RtcLog.notice("New call state [" + state + "], message [" + message + "], callId=" + callId);
            RtcLog.debug("CallType=" + CallType.getTypeName());
            // OutgoingInit is reported only for peer and PSTN calls, not for channel joins.
            if (state == FYSipCall.State.OutgoingInit) {
                if (eventHandler != null){
                    if (CallType.isPeer() || CallType.isPstn()) {
                        eventHandler.onOutgoingCall(EngineConfig.callee, callUid);
                    }
                }
            } else if (state == FYSipCall.State.IncomingReceived) {
                CallType.setIncoming();
                // Cancelling the pending refresh keeps the delayed message from refreshing
                // registration while the incoming call is handled.
                cancelDelayed(-2);

                if (eventHandler != null) {
                    // The peer name is the remote display name, or the user part of the URI when
                    // the display name is null; it stays empty when there is no remote address.
                    String peerName = "";
                    FYSipAddress address = call.getRemoteAddress();
                    if (address != null) {
                        peerName = address.getDisplayName();
                    }

                    if (peerName == null) {
                        peerName = NetworkUtil.getUserFromUri(address.asStringUriOnly());
                    }

                    eventHandler.onIncomingCall(peerName);
                }
            } else if (state == FYSipCall.State.Error) {
                RtcLog.error("RtcEngine, Sip State Error, message=" + message);
                reportSipError(message);
            } else if (state == FYSipCall.State.CallEnd) {
                // A declined call is reported as an error instead of a call-end event.
                if ("Call declined".equals(message)) {
                    dispatchError(new FYError(301001, "Call declined"));
                } else {
                    handleCallEnd();
                }
            } else if (state == FYSipCall.State.Connected) {
                // For channel calls, TCP reading starts on connect before onJoinChannelSuccess;
                // any other call type gets onCallConnect.
                if (eventHandler != null) {
                    if (CallType.isChannel()) {
                        RtcLog.info("======###====>>>> startRecvTcpMsg tcp:" + EngineConfig.tcpAddress);
                        // 接通后，再启动 TCP 监听
                        msgReceiver.startRecvTcpMsg();
                        eventHandler.onJoinChannelSuccess(EngineConfig.channelId, channelUid);
                    } else {
                        eventHandler.onCallConnect();
                    }
                }
            } else if (state == FYSipCall.State.OutgoingEarlyMedia
                    || state == FYSipCall.State.OutgoingRinging) {
                if (CallType.isPeer()) {
                    // CallPeer，再次收到振铃状态时才通知
                    if (peerCallReceived) {
                        if (eventHandler != null) {
                            eventHandler.onPeerCallReceived();
                        }
                    }
                    peerCallReceived = true;
                }
            } else if (state == FYSipCall.State.CallReleased) {
                // Release resets the call type, the stored ids and both flags, refreshes
                // registration with registering disabled, resets the phone-state receiver and only
                // then raises onCallRelease.
                CallType.setIdle();
                EngineConfig.channelId = null;
                EngineConfig.sipCallId = null;
                EngineConfig.callee = null;
                stopCallFlow = false;
                peerCallReceived = false;
                refreshRegistration(false);
                phoneStateReceiver.reset();
                if (eventHandler != null) {
                    eventHandler.onCallRelease();
                }
            }
        }
    };

    /**
     * 根据 sip message 上报错误
     */
    private void reportSipError(String message) {
        int errorCode;
        if ("Call declined".equalsIgnoreCase(message)) {
            errorCode = 301001;
        } else if ("Not Online".equals(message)) {
            errorCode = 301002;
        } else if ("Gone".equalsIgnoreCase(message)) {
            errorCode = 301011;
        } else if ("Busy here".equalsIgnoreCase(message)) {
            errorCode = 301005;
        } else if ("Not Found".equalsIgnoreCase(message)) {
            errorCode = 301003;
        } else if ("Forbidden".equalsIgnoreCase(message)) {
            errorCode = 301006;
        } else if ("Temporarily unavailable".equalsIgnoreCase(message)) {
            errorCode = 301007;
        } else if ("Request Timeout".equalsIgnoreCase(message)) {
            errorCode = 301004;
        } else if ("Service Unavailable".equalsIgnoreCase(message)) {
            errorCode = 301010;
        } else if ("Interval too brief".equalsIgnoreCase(message)) {
            errorCode = 301008;
        } else if ("Request terminated".equalsIgnoreCase(message)) {
            errorCode = 301009;
        } else {
            errorCode = 301000;
        }

        dispatchError(new FYError(errorCode, message));
    }

    /**
     * 报告错误
     */
    private void reportError(int errorCode, String msg) {
        // Wraps the code and message in an FYError and sends it through the common dispatch path.
        dispatchError(new FYError(errorCode, msg));
    }

    /**
     * 分发错误事件
     */
    private void dispatchError(FYError error) {
        // Errors are dropped silently when no handler is set.
        if (eventHandler != null) {
            eventHandler.onError(error);
        }
    }

    /**
     * 处理语音通话结束
     */
    private void handleCallEnd() {
        if (eventHandler != null) {
            RtcLog.info("--- handleCallEnd, callType=" + CallType.getTypeName());
            if (CallType.isChannel()) {
                RtcLog.info("========###======>>>> CALL_CHANNEL handleCallEnd");
                eventHandler.onLeaveChannel();
            } else {
                eventHandler.onCallEnd();
            }
        }
    }

    private void cancelDelayed(int what) {
        // Removes a pending message with the given what, and does nothing after doDestroy has
        // nulled the handler.
        if (engineHandler != null && engineHandler.hasMessages(what)) {
            engineHandler.removeMessages(what);
        }
    }

    /**
     * 刷新 SIP 注册
     */
    static void refreshRegistration(boolean refreshExpire) {
        if (isSipReady()) {
            FYSipManager.getInstance().setRegisterEnabled(refreshExpire);
            FYSipManager.getLc().refreshRegisters();
        }
    }

    /**
     * A static nested class holds no implicit reference to the engine, and the engine is kept only
     * through a weak reference.
     */
    private static class EngineHandler extends Handler {

        private WeakReference<RtcEngineImpl> engineRef;

        private EngineHandler(RtcEngineImpl engine) {
            engineRef = new WeakReference<>(engine);
        }

        public void handleMessage(Message msg) {
            // Only the -2 message is acted on; other message codes are ignored.
            if (engineRef == null) {
                return;
            }

            if (msg.what == -2) { // UNREGISTER_LATER_MSG
                RtcLog.debug("=====>>> receive unregister delay msg");
                refreshRegistration(false);
            }
        }
    }

}

/*
 * Acts as the public call facade. Outgoing, direct and callback requests are validated, the saved
 * call id and number are cleared, and the work is handed to j. An inner core listener, registered
 * by init, turns SIP call states and DTMF into FYCallListener events and maps failure reasons to
 * numeric error codes. Every notification is posted to a main-looper Handler, so listeners hear
 * nothing until init has run. The call id and dialed number are static and shared:
 * onNewOutgoingCall sets them and the CallReleased state clears them.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCall.State;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.a;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼叫接口管理类
 *
 * <h2>Introduction of  Call </h2>
 * <p>
 * Completes the related operations for calling.
 *
 */
public class FYCall {
    /**
     * 号码显示类型
     */
    public static final int SHOW_NUMBER_DEFAULT = 0; //上层未指定
    /**
     * checkCallArgs accepts only these three values, 0, 1 and 2; any other type fails with error
     * 302103.
     */
    public static final int SHOW_NUMBER_ON = 1; //显示号码
    public static final int SHOW_NUMBER_OFF = 2; //隐藏号码

    /**
     * 上下文
     */
    private Context context;
    /**
     * Created in init on the context's main looper; while it is null, listener notifications are
     * dropped rather than queued.
     */
    private Handler handler;

    /**
     * 当前呼叫唯一标示,接听始终没有id,拨打则有
     */
    private static String currentCallId;
    /**
     * Saved by onNewOutgoingCall and reported instead of the SIP peer name when a call's direction
     * is a.a. Each new call request and the CallReleased state reset it to an empty string.
     */
    private static String currentCallNumber;

    /**
     * Static and shared by every caller of the class; addListener does not check for duplicates,
     * so a listener added twice receives every event twice.
     */
    private static List<FYCallListener> listeners = new ArrayList<FYCallListener>();

    /**
     * 内部SIP回调，将呼叫状态转发给FYCallListener
     */
    private CallStateListener callStateListener = new CallStateListener();
    /**
     * Translates core call states into listener events, posting one Runnable per registered
     * listener for each event.
     */
    private class CallStateListener extends com.beltanex.core.d {

        @Override
        public void callState(FYSipCore lc, final FYSipCall call, State state, String displayname) {
            // Stays empty when the remote address is null, because the URI fallback below runs
            // only for a null display name.
            String peerNetName = "";
            FYSipAddress remoteAddress = call.getRemoteAddress();
            if(remoteAddress != null) {
                peerNetName = remoteAddress.getDisplayName();
            }
            // Without a display name, the URI is trimmed: sip:1001@host loses the sip: prefix and
            // everything from @ on, giving 1001.
            if (peerNetName == null) {
                peerNetName = remoteAddress.asStringUriOnly();
                if (peerNetName.contains("sip:")) {
                    peerNetName = peerNetName.replace("sip:", "");
                }
                if (peerNetName.contains("@")) {
                    peerNetName = peerNetName.split("@")[0];
                }
            }
            final String finalNumber;
            // For direction a.a the saved currentCallNumber wins over the SIP-derived name; it is
            // empty after a new request and null before any request was made.
            if(call.getDirection() == a.a) {
                finalNumber = currentCallNumber;
            } else {
                finalNumber = peerNetName;
            }

            new StringBuilder("call state=").append(state).append(", peerName=").append(peerNetName)
                    .append(" msg:").append(displayname).toString();
            c_2.d();
            new StringBuilder("call peerNameFinal=").append(finalNumber).toString();
            c_2.d();

            c_2.a("FYCall", String.format("callState:%s, message:%s", state, displayname));
            if (state == State.OutgoingInit) {

                final String outNumber;
                if (call.getDirection() == a.a && !TextUtils.isEmpty(currentCallNumber)) {
                    outNumber = currentCallNumber;
                } else {
                    outNumber = finalNumber;
                }

                for (final FYCallListener listener : listeners) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onOutgoingCall(outNumber);
                                }
                            }
                        });
                    }
                }

            } else if(state == State.IncomingReceived) {
                // Unlike the other branches, a missing handler here leads to one c_2.b() call per
                // listener instead of a silent skip.
                for (final FYCallListener listener : listeners) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onIncomingCall(finalNumber);
                                }
                            }
                        });
                    } else {
                        c_2.b();
                    }
                }
            } else if (state == State.Error) {
                // Error states are mapped to specific failure codes by their reason text in
                // handleCallFailed.
                handleCallFailed(displayname);
            } else if(state == State.CallEnd) {
                //Call State.CallEnd
                if("Call declined".equalsIgnoreCase(displayname)) {
                    notifyCallFailed(302202, 0);
                } else {
                    for (final FYCallListener listener : listeners) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onCallEnd();
                                    }
                                }
                            });
                        }
                    }

                    //该处置掉key事件内耦合的置位
                    setMuteEnabled(false);
                    setSpeakerEnabled(false);

                }
            } else if(state == State.StreamsRunning) {
                //Call State.StreamsRunning
            } else if(state == State.Connected) {
                //Call State.Connected
                for (final FYCallListener listener : listeners) {
                    {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onCallRunning(finalNumber);
                                    }
                                }
                            });
                        }
                    }
                }

            }else if (state == State.OutgoingEarlyMedia || state == State.OutgoingRinging) {

                // Early media and ringing each trigger onCallAlerting with the resolved peer
                // number.
                for (final FYCallListener listener : listeners) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onCallAlerting(finalNumber);
                                }
                            }
                        });
                    }
                }
            } else if(state == State.CallReleased) {
                //Call State.CallReleased
                //This state indicates the call is now released
                currentCallId = "";
                currentCallNumber = "";
            }

        }

        /**
         * 处理呼叫失败时的SipReason
         */
        private void handleCallFailed(String sipReason) {

            // Matching ignores case except for Not Online, which must match exactly, and the
            // no-balance reason must equal the full text including its quoted part. Unmatched
            // reasons, null included, fall through to 302101 with sub code 300400 and the raw
            // reason.
            if("Call declined".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302202, 0);
            } else if("Not Online".equals(sipReason)) {
                notifyCallFailed(302201, 0);
            } else if("Request Timeout".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302204, 0);
            } else if("Busy here".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302203, 0);
            } else if("Forbidden".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302206, 0);
            } else if("Temporarily unavailable".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302207, 0);
            } else if("Interval too brief".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302205, 0);
            } else if("Request terminated".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302208, 0);
            } else if("Not Found".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302209, 0);
            } else if("Payment Required scs;cause=2;text=\"no balance\"".equalsIgnoreCase(sipReason)) {
                notifyCallFailed(302210, 0);
            } else {
                c_2.a(2, "call", "handleCallFailed:" + sipReason);
                notifyCallFailed(302101, 300400, sipReason);
            }
        }

        /**
         * 收到对端的DTMF时通知监听者
         */
        @Override
        public void dtmfReceived(FYSipCore lc, FYSipCall call, int dtmf) {
            // The core passes the digit as its character code, so 53 becomes '5' before it is
            // reported.
            final char dtmf_digit = (char) dtmf;
            new StringBuilder("dtmfReceived:").append(dtmf_digit).toString();
            c_2.d();

            for (final FYCallListener listener : listeners) {
                {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDtmfReceived(dtmf_digit);
                                }
                            }
                        });
                    }
                }
            }

        }
    };

    /**
     * 静态内部类单例
     */
    private static class SingletonHolder {
        /**
         * Holder class initialization creates the single instance on the first instance() call,
         * and the JVM runs that initialization only once.
         */
        static final FYCall instance = new FYCall();
    }

    public static FYCall instance() {
        return SingletonHolder.instance;
    }

    /**
     * Private, so instance() is the only way to get an object; context and handler stay null until
     * init runs.
     */
    private FYCall() {
    }

    /**
     * Add call event listener.
     *
     * @param listener event listener
     */
    public static void addListener(FYCallListener listener) {
        // A null listener is not added; the same listener may still be added more than once.
        if (listener != null) {
            listeners.add(listener);
        } else {
            c_2.a("FYCallListener add failed, listener is null.");
        }
    }

    /**
     * Remove call event listener.
     *
     * @param listener event listener
     */
    public static void removeListener(FYCallListener listener) {
        // Removes one occurrence only; a listener added twice stays registered once.
        listeners.remove(listener);
    }

    /**
     * Initiate FYCall
     *
     * @param context the application context
     */
    public void init(Context context) {
        // The context is kept for the requests handed to j and for the network check when
        // answering.
        this.context = context;
        handler = new Handler(context.getMainLooper());

        FYSipCore sipCore = FYSipManager.getCoreOrNull();
        if(sipCore != null) {
            // Remove-then-add keeps callStateListener registered once when init is called
            // repeatedly. If the core does not exist yet, no SIP state events reach listeners
            // until init runs again after it exists.
            sipCore.removeListener(callStateListener);
            sipCore.addListener(callStateListener);
        }
    }

    /**
     * 网络电话接口
     *
     * @param fyAccountId fy账号。
     * @param showNumberType 号码显示类型。
     * @param isRecord 是否录音。
     * @param extraData 附加数据。
     *
     */
    public void networkCall(String fyAccountId, int showNumberType,
                            boolean isRecord, String extraData) {
        c_2.a("FYCall", String.format("invoke networkCall(), "
                        + "fyAccountId:%s, showNumberType:%s, isRecord:%s, extraData:%s",
                fyAccountId, showNumberType, isRecord, extraData));

        // On failure, checkCallArgs has already notified listeners, except when the SDK is not
        // ready.
        if (!checkCallArgs(fyAccountId, showNumberType)) {
            return;
        }
        // The connection check comes after argument checks, so an empty number reports 302102 even
        // while disconnected.
        if(!FYClient.instance().isConnected()) {
            notifyCallFailed(302104, 0);
            return;
        }

        // Cleared before the request so state events for this call never show the previous call's
        // id or number; onNewOutgoingCall sets them again.
        currentCallId = "";
        currentCallNumber = "";
        j.a(context, fyAccountId, showNumberType, isRecord, extraData);
    }


    /**
     * 直拨接口
     *
     * <p>
     * <b>直拨</b>是指拨打fy账号和普通电话   <p>
     *
     * @param phoneNumber 需要发起电话的号码。
     * @param showNumberType 号码显示类型。
     * @param isRecord 是否录音。
     * @param extraData 附加数据。
     *
     */
    public void directCall(String phoneNumber, int showNumberType,
                           boolean isRecord, String extraData) {
        c_2.a("FYCall", String.format("invoke directCall(), "
                        + "number:%s, showNumberType:%s, isRecord:%s, extraData:%s",
                phoneNumber, showNumberType, isRecord, extraData));

        if (!checkCallArgs(phoneNumber, showNumberType)) {
            return;
        }
        if(!FYClient.instance().isConnected()) {
            notifyCallFailed(302104, 0);
            return;
        }

        currentCallId = "";
        currentCallNumber = "";
        j.b(context, phoneNumber,showNumberType,
                isRecord, extraData);
    }

    /**
     * 回拨接口
     *
     * @param number 号码。
     * @param showNumberType 号码显示类型。
     * @param isRecord 是否录音。
     * @param extraData 附加数据。
     *
     */
    public void callback(String number, int showNumberType,
                         boolean isRecord, String extraData) {
        c_2.a("FYCall", String.format("invoke callback(), "
                        + "number:%s, showNumberType:%s, isRecord:%s, extraData:%s",
                number, showNumberType, isRecord, extraData));

        // Unlike networkCall and directCall, this path does not check the FYClient connection
        // before calling j.c.
        if (!checkCallArgs(number, showNumberType)) {
            return;
        }

        currentCallId = "";
        currentCallNumber = "";
        j.c(context, number,showNumberType,
                isRecord, extraData);
    }


    /**
     * 打电话的通用检查
     *
     * @param phoneNumber
     * @param showNumberType
     * @return
     */
    private boolean checkCallArgs(String phoneNumber, int showNumberType) {
        // An SDK that is not ready returns false without any listener event; each other failure is
        // reported through onCallFailed.
        if (!isSdkReady()) {
            c_2.a("FYCall", "checkCallArgs sanityCheck false");
            return false;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            notifyCallFailed(302102, 0, null);
            return false;
        }
        if(showNumberType != SHOW_NUMBER_DEFAULT
                && showNumberType != SHOW_NUMBER_ON
                && showNumberType != SHOW_NUMBER_OFF) {
            notifyCallFailed(302103, 0, null);
            return false;
        }

        // Only one call at a time: any current core call blocks a new one with 302106.
        if(FYSipManager.getCore().getCurrentCall() != null) {
            c_2.a("Already have a call, can not call out.");
            notifyCallFailed(302106, 0, null);
            return false;
        }
        return true;
    }

    /**
     * 获取当前的CallId
     *
     * @return String
     *
     */
    public String getCallId() {
        // Null before any call request or release has set it, empty after a new request or
        // release, and the request's id once onNewOutgoingCall or onCallbackSuccess runs.
        return currentCallId;
    }

    /**
     * 结束当前通话
     *
     */
    public void endCall() {
        if (!isSdkReady()) {
            c_2.a("FYCall", "End call sanityCheck false");
            return;
        }

        FYSipCore sipCore = FYSipManager.getCore();
        FYSipCall currentCall = sipCore.getCurrentCall();
        // With no current call, every call in the core is terminated rather than nothing being
        // done.
        if (currentCall != null) {
            c_2.a("FYCall", "invoke endCall(): " + currentCallId);
            sipCore.terminateCall(currentCall);
        } else {
            c_2.a("FYCall", "currentCall is null, end all calls!");
            sipCore.terminateAllCalls();
        }
    }

    /**
     * 接听来电
     *
     */
    public void answerCall() {
        c_2.a("FYCall", "invoke answerCall().");
        if (!isSdkReady()) {
            return;
        }

        FYSipCore sipCore = FYSipManager.getCore();
        FYSipCall call = sipCore.getCurrentCall();
        if (call == null) {
            // Falls back to a call still in IncomingReceived; if several match, the last one in
            // the list wins because the loop does not stop early.
            for (final FYSipCall toTestCall : sipCore.getCalls()) {
                if (toTestCall != null && FYSipCall.State.IncomingReceived == toTestCall.getState()) {
                    call = toTestCall;
                }
            }
            if (call == null) {
                c_2.a("There's no call to answer.");
                notifyCallFailed(302105, 0, null);
                return;
            }
        }

        // 强制关闭视频
        FYSipCallParams params = sipCore.createDefaultCallParameters();
        // Video is always disabled when answering, whatever the default parameters say.
        params.setVideoEnabled(false);

        boolean checkNetwork = com.beltanex.base.d.a(context);
        // When com.beltanex.base.d.a returns false for the context, the answer requests low
        // bandwidth.
        if (!checkNetwork) {
            params.enableLowBandwidth(true);
            c_2.d();
        }

        // A false result is only logged; listeners receive no failure event for it.
        if (!FYSipManager.getInstance().acceptCall(call, params)) {
            c_2.a("FYCall", "Answer call failed");
        }
    }

    /**
     * 拒绝来电
     *
     */
    public void rejectCall() {
        c_2.a("FYCall", "invoke rejectCall()");
        if (!isSdkReady()) {
            return;
        }

        FYSipCall currentCall = FYSipManager.getCore().getCurrentCall();
        // Same termination path as endCall, so rejecting with no current call ends every call in
        // the core.
        if (currentCall != null) {
            FYSipManager.getCore().terminateCall(currentCall);
        } else {
            c_2.a("FYCall", "Current call is null, reject all calls.");
            FYSipManager.getCore().terminateAllCalls();
        }
    }

    /**
     * 开启/关闭靜音
     *
     *
     * @param mute true：开启静音 false：关闭静音
     */
    public void setMuteEnabled(boolean mute) {
        c_2.a("FYCall", "invoke setMuteEnabled:" + mute);

        // Ignored outside a call, and any exception from the core is caught and only logged, so
        // callers never see a failure.
        try {
            if (isInCall()) {
                FYSipManager.getCore().muteMic(mute);
            }
        } catch (Exception e) {
            c_2.b("setMute error:" + e.getMessage());
        }
    }
    /**
     * 是否静音
     *
     *
     * @return true：正在静音 false：没有静音
     */
    public boolean isMuted() {
        if (!isSdkReady()) {
            // Returns false instead of touching the core while the SDK is not ready.
            return false;
        }
        return FYSipManager.getCore().isMicMuted();
    }

    /**
     * 开启/关闭免提
     *
     *
     * @param enable true:开启免提, false:关闭免提
     */
    public void setSpeakerEnabled(boolean enable) {
        c_2.a("FYCall", "invoke setSpeakerEnabled:" + enable);

        try {
            // Same guard as setMuteEnabled: ignored outside a call, errors only logged. The change
            // goes through the manager, while isSpeakerEnabled reads the core.
            if (isInCall()) {
                if (enable) {
                    FYSipManager.getInstance().enableSpeaker();
                } else {
                    FYSipManager.getInstance().disableSpeaker();
                }
            }
        } catch (Exception e) {
            c_2.b("setSpeaker error:" + e.getMessage());
        }
    }
    /**
     * 是否开启免提
     *
     *
     * @return true:免提打开, false:免提未打开
     */
    public boolean isSpeakerEnabled() {
        if (!isSdkReady()) {
            return false;
        }
        return FYSipManager.getCore().isSpeakerEnabled();
    }
    /**
     * SDK是否初始化完成
     */
    private static boolean isSdkReady() {
        // Ready means both the manager instance and its core exist.
        if (FYSipManager.getInstance() == null) {
            return false;
        }

        if (FYSipManager.getCore() == null) {
            return false;
        }
        return true;
    }
    /**
     * 当前是否正在通话
     *
     */
    public boolean isInCall() {
        // Any exception, such as one from a null core, yields false, so mute, speaker and ringing
        // calls use this as their readiness check.
        try {
            return FYSipManager.getCore().isIncall();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * 停止铃声
     *
     */
    public void stopRinging() {
        c_2.a("FYCall", "invoke stopRinging()");
        // The ringtone is stopped only while the core reports being in a call; otherwise the
        // request is just logged.
        if (isInCall()) {
            FYSipManager instance = FYSipManager.getInstance();
            if (instance != null) {
                instance.stopRingtone();
            }
        } else {
            c_2.a("Not incall, can not stop ring.");
        }
    }
    /**
     * 主动发送DTMF
     *
     * @param dtmf
     */
    public void sendDtmf(char dtmf) {
        c_2.a("FYCall", "invoke sendDtmf(): " + dtmf);
        if (!isSdkReady()) {
            return;
        }

        FYSipCore sipCore = FYSipManager.getCore();
        // Sends the tone to the peer first, then plays it locally through playDtmf with duration
        // argument 100.
        sipCore.sendDtmf(dtmf);
        sipCore.playDtmf(dtmf, 100);
    }

    /**
     * 通知回调失败（Cacllback的）
     *
     * @param fyErrorCode
     */
    final void notifyCallbackFailed(int fyErrorCode, String fySipReason) {
        // The sub code is always 0 here, and callback failures go to onCallbackFailed, never to
        // onCallFailed.
        final FYError error = new FYError(fyErrorCode, 0, fySipReason);
        for (final FYCallListener listener : listeners) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCallbackFailed(error);
                        }
                    }
                });
            }
        }

        //该处置掉key事件内耦合的置位
        setMuteEnabled(false);
        setSpeakerEnabled(false);
    }

    /**
     * 通知呼叫失败（拨打的，非Callback）
     *
     * @param fyErrorCode
     * @param subCode
     */
    final void notifyCallFailed(int fyErrorCode, int subCode) {
        // The two-argument form passes a null SIP reason.
        notifyCallFailed(fyErrorCode, subCode, null);
    }

    /**
     * 通知呼叫失败（拨打的，非Callback）
     *
     * @param fyErrorCode
     * @param subCode
     * @param fySipReason
     */
    final void notifyCallFailed(int fyErrorCode, int subCode, String fySipReason) {
        // One FYError object is shared by the Runnable posted for each listener.
        final FYError error = new FYError(fyErrorCode, subCode, fySipReason);
        for (final FYCallListener listener : listeners) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCallFailed(error);
                        } else {
                            c_2.a("invoke onCallFailed, FYCallListener is null.");
                        }
                    }
                });
            }
        }
    }

    /**
     * 请求成功后新建一个SipCall
     *
     * @param callee 呼叫的号码
     * @param callId 本次呼叫的CallId
     * @param number 对方号码
     */
    final void onNewOutgoingCall(final String callee, final String callId, final String number) {
        c_2.d();
        // Posts to the handler directly, so init must have run before this is called.
        handler.post(new Runnable() {
            @Override
            public void run() {

                //先保存呼叫信息，再检查SDK状态
                currentCallId = callId;
                currentCallNumber = number;

                if (!isSdkReady()) {
                    notifyCallFailed(302101, 300401, null);
                    return;
                }

                //检查是否已连接
                if(!FYClient.instance().isConnected()) {
                    notifyCallFailed(302104, 0, null);
                    return;
                }

                c_2.a("FYCall", String.format("SIP newOutgoingCall, number:%s, callId:%s", callee, currentCallId));
                // The callee is passed as both address arguments together with the saved id. For a
                // new call whose direction is a.a, later state events report the saved number
                // rather than the callee.
                FYSipManager.getInstance().newOutgoingCall(callee, callee, currentCallId);
            }
        });
    }

    /**
     * Callback请求成功，保存CallId，并通知callback成功
     *
     * @param callId 本次呼叫的CallId
     */
    final void onCallbackSuccess(String callId) {
        c_2.d();
        // Only the id is saved, not a number, and it is set on the caller's thread, unlike
        // onNewOutgoingCall, which sets both on the handler thread.
        currentCallId = callId;

        for (final FYCallListener listener : listeners) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCallbackSuccessful();
                        }
                    }
                });
            }
        }
    }
}

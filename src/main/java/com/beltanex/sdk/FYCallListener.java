package com.beltanex.sdk;

/**
 * 呼叫事件监听
 *
 * <h2>Telephone call events notify.</h2>
 * <p>
 * This listener is to get information about the calling of accounts.
 * <p>
 *
 */
public interface FYCallListener {
    /**
     * 呼叫失败事件
     *
     * @param fyError 失败原因
     */
    void onCallFailed(FYError fyError);

    /**
     * Callback失败事件
     *
     * @param fyError 失败原因
     */
    void onCallbackFailed(FYError fyError);

    /**
     * Callback成功事件
     *
     */
    void onCallbackSuccessful();

    /**
     * 来电事件
     *
     *
     * @param peerNumber 来电号码或昵称
     */
    void onIncomingCall(String peerNumber);

    /**
     * 呼出事件
     *
     *
     * @param peerNumber 呼出的号码
     */
    void onOutgoingCall(String peerNumber);

    /**
     * 对端设备振铃事件
     *
     *
     * @param peerNumber 对方号码
     */
    void onCallAlerting(String peerNumber);

    /**
     * 正在通话事件
     *
     *
     * @param peerNumber 对方号码
     */
    void onCallRunning(String peerNumber);

    /**
     * 通话结束事件
     *
     *
     */
    void onCallEnd();

    /**
     * Received a DTMF tones .
     */
    void onDtmfReceived(char dtmf);
}

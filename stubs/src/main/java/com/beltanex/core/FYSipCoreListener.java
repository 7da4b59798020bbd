/* Stand-in for the native SIP core library (see STUBS in README): what the core tells its owner. */
package com.beltanex.core;

import java.nio.ByteBuffer;

public interface FYSipCoreListener {
    void globalState(FYSipCore lc, FYSipCore.GlobalState state, String message);

    void registrationState(FYSipCore lc, FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message);

    void callState(FYSipCore lc, FYSipCall call, FYSipCall.State state, String message);

    void callStatsUpdated(FYSipCore lc, FYSipCall call, FYSipCallStats stats);

    void callEncryptionChanged(FYSipCore lc, FYSipCall call, boolean encrypted, String authenticationToken);

    void authInfoRequested(FYSipCore lc, String realm, String username, String domain);

    void authenticationRequested(FYSipCore lc, FYSipAuthInfo authInfo, FYSipCore.AuthMethod method);

    void newSubscriptionRequest(FYSipCore lc, FYSipFriend lf, String url);

    void notifyPresenceReceived(FYSipCore lc, FYSipFriend lf);

    void dtmfReceived(FYSipCore lc, FYSipCall call, int dtmf);

    void notifyReceived(FYSipCore lc, FYSipCall call, FYSipAddress from, byte[] event);

    void transferState(FYSipCore lc, FYSipCall call, FYSipCall.State state);

    void infoReceived(FYSipCore lc, FYSipCall call, FYSipInfoMessage info);

    void subscriptionStateChanged(FYSipCore lc, FYSipEvent ev, SubscriptionState state);

    void publishStateChanged(FYSipCore lc, FYSipEvent ev, PublishState state, String data);

    void show(FYSipCore lc);

    void displayStatus(FYSipCore lc, String message);

    void displayMessage(FYSipCore lc, String message);

    void displayWarning(FYSipCore lc, String message);

    void fileTransferProgressIndication(FYSipCore lc, FYSipChatMessage message, FYSipContent content, int offset);

    void fileTransferRecv(FYSipCore lc, FYSipChatMessage message, FYSipContent content, byte[] buffer, int size);

    int fileTransferSend(FYSipCore lc, FYSipChatMessage message, FYSipContent content, ByteBuffer buffer, int size);

    void messageReceived(FYSipCore lc, FYSipChatRoom cr, FYSipChatMessage message);

    void messageReceivedUnableToDecrypted(FYSipCore lc, FYSipChatRoom cr, FYSipChatMessage message);

    void notifyReceived(FYSipCore lc, FYSipEvent ev, String eventName, FYSipContent content);

    void isComposingReceived(FYSipCore lc, FYSipChatRoom cr);

    void configuringStatus(FYSipCore lc, FYSipCore.RemoteProvisioningState state, String message);

    void ecCalibrationStatus(FYSipCore lc, FYSipCore.EcCalibratorStatus status, int delayMs, Object data);

    void uploadProgressIndication(FYSipCore lc, int offset, int total);

    void uploadStateChanged(FYSipCore lc, FYSipCore.LogCollectionUploadState state, String info);

    void friendListCreated(FYSipCore lc, FYSipFriendList list);

    void friendListRemoved(FYSipCore lc, FYSipFriendList list);

    void networkReachableChanged(FYSipCore lc, boolean enable);
}

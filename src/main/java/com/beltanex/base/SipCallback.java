package com.beltanex.base;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PublishState;

/**
 * What FYSipManager tells its listeners of the SIP core; each listener overrides what it needs.
 */
public class SipCallback {

    /**
     * Every default does nothing, so a method added here leaves existing listeners unchanged.
     */
    public void onRegistrationState(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String msg) {
    }

    public void onCallState(FYSipCall call, FYSipCall.State state, String msg) {
    }

    /**
     * The digit comes as an int here, while FYRtcEventHandler takes a char.
     */
    public void onDtmfReceived(int dtmf) {
    }

    public void onPublishState(FYSipEvent event, PublishState state, String data) {
    }
}

/*
 * Places an outgoing call through the core that FYSipManager holds. It builds call parameters,
 * then sends an invite that carries the server's call id in a custom header. The singleton keeps
 * no state of its own, and startCall fetches the core again on every call.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipException;

/**
 * Places outgoing SIP calls.
 */
public class SipCallManager {
    /**
     * The header that carries the server's call id to the far end.
     */
    public static final String CALL_ID_HEADER = "X-FY-CallId";

    private static SipCallManager instance;

    public static synchronized SipCallManager getInstance() {
        if (instance == null) {
            instance = new SipCallManager();
        }
        return instance;
    }

    /**
     * Parameters are created with no call passed. Video, low-bandwidth mode and the call-id header
     * are set before the invite is sent. Any failure in the core surfaces to the caller as
     * FYSipException.
     */
    public void startCall(FYSipAddress address, boolean videoEnabled, boolean lowBandwidth, String callId) throws FYSipException {
        FYSipCore lc = FYSipManager.getLc();
        FYSipCallParams params = lc.createCallParams(null);
        params.setVideoEnabled(videoEnabled);
        params.enableLowBandwidth(lowBandwidth);
        params.addCustomHeader(CALL_ID_HEADER, callId);
        lc.inviteAddressWithParams(address, params);
    }
}

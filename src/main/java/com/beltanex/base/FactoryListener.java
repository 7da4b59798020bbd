package com.beltanex.base;

import com.beltanex.core.FYSipFactoryListener;
import com.beltanex.sdk.RtcLog;

/**
 * Takes the SIP library's own log into the SDK's log.
 */
class FactoryListener implements FYSipFactoryListener {
    @Override
    public void onLogMessage(String domain, String message) {
        // Every library message goes at debug level, prefixed by its domain in brackets.
        RtcLog.debug("[" + domain + "] " + message);
    }
}

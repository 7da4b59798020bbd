/*
 * Sends the probe's "ip=" result to the SIP server as a "media-ip-set" publish. It tells its
 * listener when the exchange ends, whether it succeeded, failed or timed out, and ignores the
 * reply data.
 */
package com.beltanex.sdk.engine;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.RtcLog;

/**
 * Publish the probe result to SIP server, finish this sequent.
 */
class MediaSetPublisher extends Publisher {

    private MediaSetListener listener;

    MediaSetPublisher(MediaSetListener listener) {
        this.listener = listener;
    }

    void publishSet(String sipAddress, String vosUserId, String data) {
        setTimeout(EngineConfig.publishTimeout);
        String event = "media-ip-set";
        publish(sipAddress, vosUserId, event, data);
    }

    /**
     * Other publish states are ignored; only Ok, Error or the timeout end the sequence.
     */
    @Override
    void onPublishResult(PublishState state, String data) {
        // do nothing, just finish sequent.
        if(state == PublishState.Ok) {
            notifyFinished();
        } else if(state == PublishState.Error) {
            notifyFinished();
        }
    }

    @Override
    void onPublishTimeout() {
        RtcLog.error("MediaSetPublisher timeout");
        notifyFinished();
    }

    private void notifyFinished() {
        if(listener != null) {
            listener.onSetFinished();
        }
    }

    interface MediaSetListener {
        void onSetFinished();
    }

}

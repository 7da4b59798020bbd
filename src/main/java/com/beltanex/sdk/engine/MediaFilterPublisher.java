/*
 * Asks the SIP server for candidate media servers through a "media-ip-filter" publish that carries
 * the ISP id. It turns the reply into either a list of IPs or a negative error code for its
 * listener. The codes are -1 for a SIP error, -2 for a timeout, -3 for an empty reply and -4 for a
 * reply without the "ip=" prefix; any other publish state is ignored.
 */
package com.beltanex.sdk.engine;

import android.text.TextUtils;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.RtcLog;

/**
 * Publish to SIP server to filter for the best media server, and give a media server list.
 */
class MediaFilterPublisher extends Publisher {

    private MediaFilterListener listener;

    MediaFilterPublisher(MediaFilterListener listener) {
        this.listener = listener;
    }

    void publishFilter(String sipAddress, String vosUserId, String ispId) {
        setTimeout(EngineConfig.publishTimeout);
        String event = "media-ip-filter";
        String data = "network=" + ispId;
        publish(sipAddress, vosUserId, event, data);
    }

    @Override
    void onPublishResult(PublishState state, String data) {
        if (state == PublishState.Ok) {
            if(TextUtils.isEmpty(data)) {
                notifyError(-3);

            } else {
                RtcLog.notice("MediaFilter, get ip list:" + data);
                if(data.startsWith("ip=")) {
                    // Drops the three-character prefix, so "ip=a,b" yields ["a", "b"], while a
                    // bare "ip=" yields one empty string.
                    String ipStr = data.substring(3);
                    String[] ipArray = ipStr.split(",");
                    notifyIpList(ipArray);
                } else {
                    notifyError(-4);
                }
            }

        } else if(state == PublishState.Error) {
            notifyError(-1);
        }
    }

    @Override
    void onPublishTimeout() {
        notifyError(-2);
    }

    private void notifyIpList(String[] ipArray) {
        if(listener != null) {
            listener.onIpListReceived(ipArray);
        }
    }

    private void notifyError(int errCode) {
        if(listener != null) {
            listener.onFilterFailed(errCode);
        }
    }

    interface MediaFilterListener {
        void onIpListReceived(String[] ipArray);
        void onFilterFailed(int errCode);
    }
}

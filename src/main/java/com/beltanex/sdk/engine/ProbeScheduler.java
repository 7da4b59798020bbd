/*
 * Runs media-server selection as a chain of callbacks. A filter publish fetches candidate IPs,
 * MediaServerProbe ranks them, and a set publish reports the ranking. Every exit path ends in
 * finishProbe, which clears the busy flag and hands the stored action to the listener on the main
 * thread. A startProbe call made while a run is active is ignored.
 */
package com.beltanex.sdk.engine;

import android.text.TextUtils;

import com.beltanex.base.FYMainThread;
import com.beltanex.sdk.RtcLog;

/**
 * Probe for the best media server
 */
class ProbeScheduler {
    private static ProbeScheduler instance;
    /**
     * Static and volatile so that startProbe sees a finished run. It is set before the checks that
     * may bail out, so every early return goes through finishProbe to clear it.
     */
    private static volatile boolean inProbe = false;
    private String sipAddress;
    private String vosUserId;
    private ProbeListener listener;
    /**
     * Not read by the probe itself; it is passed back unchanged to onProbeFinished.
     */
    private int action;

    private ProbeScheduler() {
    }

    static ProbeScheduler getInstance() {
        if (instance == null) {
            instance = new ProbeScheduler();
        }
        return instance;
    }

    /**
     * Returns the shared instance for chaining, e.g.
     * getInstance().setListener(l).setAction(a).startProbe().
     */
    ProbeScheduler setListener(ProbeListener listener) {
        this.listener = listener;
        return instance;
    }

    ProbeScheduler setAction(int action) {
        this.action = action;
        return instance;
    }

    void startProbe() {
        if(inProbe) {
            RtcLog.info("====>>> sInProbe true, ignore.");
            return;
        }

        inProbe = true;

        if(TextUtils.isEmpty(EngineConfig.sipAddress)) {
            RtcLog.error("probe, sipAddress is empty");
            finishProbe();
            return;
        }

        if(TextUtils.isEmpty(EngineConfig.vosUserId)) {
            RtcLog.error("probe, vosUserId is empty");
            finishProbe();
            return;
        }

        // Copied here so the later set publish targets the same server and user as the filter
        // publish, even if the config changes in between.
        sipAddress = EngineConfig.sipAddress;
        vosUserId = EngineConfig.vosUserId;

        RtcLog.debug("==== ProbeManager start");
        // A zero or negative probe timeout skips all SIP and UDP traffic and reports completion
        // straight away.
        if(EngineConfig.udpProbeTimeout <= 0) {
            RtcLog.notice("Probe, udpProbeTimeout="
                    + EngineConfig.udpProbeTimeout
                    + ", do not probe.");
            finishProbe();

        } else {
            MediaFilterPublisher publisher = new MediaFilterPublisher(
                    mediaFilterCallback);
            publisher.publishFilter(sipAddress, vosUserId,
                    EngineConfig.ispId);
        }

    }

    private MediaFilterPublisher.MediaFilterListener mediaFilterCallback = new MediaFilterPublisher.MediaFilterListener() {
        @Override
        public void onIpListReceived(String[] ipArray) {
            RtcLog.info("=== onMediaFilterSuccess, goto probe");
            MediaServerProbe probe = new MediaServerProbe(probeCallback);
            probe.start(ipArray);
        }

        @Override
        public void onFilterFailed(int errCode) {
            RtcLog.warn("onMediaFilterFailed, errCode=" + errCode);
            finishProbe();
        }
    };

    private MediaServerProbe.ProbeListener probeCallback = new MediaServerProbe.ProbeListener() {
        @Override
        public void onProbeResult( String result) {
            RtcLog.info("=== onMediaProbeResult, result:" + result);
            MediaSetPublisher setPublisher = new MediaSetPublisher(setFinishedCallback);
            setPublisher.publishSet(sipAddress, vosUserId, result);
        }
    };

    private MediaSetPublisher.MediaSetListener setFinishedCallback = new MediaSetPublisher.MediaSetListener() {
        @Override
        public void onSetFinished() {
            RtcLog.info("=== onMediaSetFinished");
            finishProbe();
        }
    };

    /**
     * The flag is cleared before delivery, so the listener can start a new probe from inside its
     * callback.
     */
    private void finishProbe() {
        inProbe = false;

        if (NetworkUtil.isMainThread()) {
            deliverResult();
        } else {
            FYMainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    deliverResult();
                }
            });
        }
    }

    private void deliverResult() {
        RtcLog.info("===> handleProbeFinished, Action SipOnline");
        if (listener != null) {
            listener.onProbeFinished(action);

        } else {
            RtcLog.notice("handleProbeFinished, ProbeListener is null, can not feedback");
        }
    }

    interface ProbeListener {
        void onProbeFinished(int action);
    }
}

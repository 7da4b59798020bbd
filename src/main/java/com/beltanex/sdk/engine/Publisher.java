/*
 * Wraps one SIP publish with a timeout. publish moves the work to the main thread, registers this
 * object for SIP callbacks, sends text/plain content to sip:<user>@<address> and arms a
 * main-looper timer. A final state (Ok or Error), the timer firing or a send exception ends the
 * publish. Whichever comes first undoes the registration, drops the timer and reaches the subclass
 * through onPublishResult or onPublishTimeout. After destroy the handler is null, so an instance
 * serves one publish.
 */
package com.beltanex.sdk.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltanex.base.FYMainThread;
import com.beltanex.base.FYSipManager;
import com.beltanex.base.SipCallback;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipContent;
import com.beltanex.core.FYSipContentImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipFactory;
import com.beltanex.core.PublishState;
import com.beltanex.sdk.RtcLog;

/**
 * Basic class for SDK to use SIP publish to interacting with SIP server to be simple
 */
abstract class Publisher extends SipCallback {

    private long startTime;
    /**
     * Used when setTimeout is never called.
     */
    private long timeoutMillis = 999;

    private final int timeoutWhat = 101;

    private Handler timeoutHandler;

    Publisher() {
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == timeoutWhat) {
                    RtcLog.warn("handle Publisher timeout msg");
                    // The subclass hears about the timeout first; destroy then undoes the callback
                    // registration and drops the handler.
                    onPublishTimeout();
                    destroy();
                }
            }
        };
    }

    /**
     * Must be called before do publish
     * @param millis timeout in milliseconds, values below 100 are raised to 100
     */
    void setTimeout(long millis) {
        if(millis < 100) {
            RtcLog.info("Publish setTimeOutMills < 100, set to 100.");
        	millis = 100;
        }
        this.timeoutMillis = millis;
    }

    @Override
    public void onPublishState(FYSipEvent event,
    		PublishState state,
    		String data) {
        RtcLog.notice("Publisher, PublishStateChanged:"
                + state + ", data:" + data);

        // Only these two states end the publish. For any other state the timer stays armed, but
        // onPublishResult below still receives the state.
        if(state == PublishState.Error
        		|| state == PublishState.Ok) {
            cancelTimeout();
            destroy();
            long endTime = System.currentTimeMillis();
            RtcLog.info("===>>> Publish finish, duration=" + (endTime - startTime));
        }

        onPublishResult(state, data);
    }

    abstract void onPublishResult(PublishState state, String data);

    abstract void onPublishTimeout();

    void publish(final String sipAddress,
                  final String vosUserId,
                  final String event, final String data) {

        // doPublish always runs on the main thread; when called from another thread, the work is
        // posted there and publish returns at once.
        if(NetworkUtil.isMainThread()) {
            doPublish(sipAddress, vosUserId, event, data);

        } else {
            FYMainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    doPublish(sipAddress, vosUserId, event, data);
                }
            });
        }
    }

    private void doPublish(String sipAddress,
                           String vosUserId,
                           String event,
                           String data) {
        try {
            FYSipManager.getInstance().addCallback(this);

            String addr = "sip:" + vosUserId + "@" + sipAddress;
            FYSipAddress resource = FYSipFactory.getInstance().createAddress(addr);
            RtcLog.debug("Create FYSipAddress:" + resource + ", vosUserId:" + vosUserId);

            // The CRLF goes after the body, so "network=x" is sent as "network=x\r\n"; null data
            // sends no body bytes.
            if(data != null) {
                data = data + "\r\n";
            }
            byte[] dataBytes = data == null ? null : data.getBytes();

            RtcLog.notice("Publisher, Publish, send data:" + data);

            FYSipContent content = new FYSipContentImpl("text", "plain", dataBytes, "UTF-8");

            // Timed from just before the send, so the logged duration covers the server round
            // trip.
            startTime = System.currentTimeMillis();
            FYSipEvent sipEvent = FYSipManager.getLc().publish(resource, event, 0, content);

            RtcLog.debug("FYSipEvent:" + sipEvent
                    + ", " + sipEvent.getEventName());

            RtcLog.debug("Publish current timeout millis:"
                    + timeoutMillis);

            // Armed only after the publish call has returned; an exception before this point
            // reports Error instead.
            scheduleTimeout();

        } catch (Exception e) {
            RtcLog.error("Publisher, Publish error:" + e.getMessage());
            destroy();
            // Gives the subclass an Error with null data, the same form a failed server response
            // takes.
            onPublishResult(PublishState.Error, null);
        }
    }

    private void scheduleTimeout() {
        if(timeoutHandler != null) {
            // Removing any pending message first keeps only one timer armed.
            cancelTimeout();
            timeoutHandler.sendEmptyMessageDelayed(timeoutWhat, timeoutMillis);
        }
    }

    private void cancelTimeout() {
        if(timeoutHandler != null && timeoutHandler.hasMessages(timeoutWhat)) {
            timeoutHandler.removeMessages(timeoutWhat);
        }
    }

    private void destroy() {
        try {
            FYSipManager.getInstance().removeCallback(this);
            cancelTimeout();
            // Once the handler is gone, scheduleTimeout does nothing and no timeout can fire.
            timeoutHandler = null;
        } catch (Exception e) {
            RtcLog.error("Publisher, Publish destroy error:" + e.getMessage());
        }
    }
}

/*
 * Holds one process-wide call mode in a static AtomicInteger, so any thread can switch or test it
 * without locking. Each setter logs and then stores a fixed code, and the predicates and
 * getTypeName read that code back. The codes are 0 for idle (the start value), -1 for channel, 1
 * for peer, 2 for pstn and 3 for incoming.
 */
package com.beltanex.sdk.engine;

import com.beltanex.sdk.RtcLog;

import java.util.concurrent.atomic.AtomicInteger;

public class CallType {

    /**
     * Only the setters below write this field, yet getTypeName still answers "unknown" for any
     * code outside the five.
     */
    private static AtomicInteger callType = new AtomicInteger(0);

    public static void setIdle() {
        RtcLog.debug("--------------------->>> CallType changeToIdle");
        callType.getAndSet(0);
    }

    public static void setChannel() {
        RtcLog.debug("--------------------->>> CallType changeToChannel");
        callType.getAndSet(-1);
    }

    public static void setPeer() {
        RtcLog.debug("--------------------->>> CallType changeToPeer");
        callType.getAndSet(1);
    }

    public static void setPstn() {
        RtcLog.debug("--------------------->>> CallType changeToPstn");
        callType.getAndSet(2);
    }

    public static void setIncoming() {
        RtcLog.debug("--------------------->>> CallType changeToIncoming");
        callType.getAndSet(3);
    }

    public static boolean isIdle() {
        return callType.get() == 0;
    }

    public static boolean isChannel() {
        return callType.get() == -1;
    }

    public static boolean isPeer() {
        return callType.get() == 1;
    }

    public static boolean isPstn() {
        return callType.get() == 2;
    }
    
    /**
     * Maps the current code to a label for logs; for example, -1 gives "channel".
     */
    public static String getTypeName() {
    	int type = callType.get();
    	switch(type) {
    	case 0:
    		return "idle";
    	case -1:
    		return "channel";
    	case 1:
    		return "peer";
    	case 2:
    		return "pstn";
    	case 3:
    		return "incoming";
    	}
    	return "unknown";
    }
}

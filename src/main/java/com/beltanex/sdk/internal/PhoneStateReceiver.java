package com.beltanex.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.CallType;

/**
 * Reacts to GSM phone-state broadcasts by pausing SIP calls while the phone rings and resuming
 * every call once the line goes idle.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		RtcLog.info("PhoneStateReceiver, new state=" + state + ", callType=" + CallType.getTypeName());
		
		if (!FYSipManager.isReady()) {
			RtcLog.warn("PhoneStateReceiver, FYSipManager not ready, return.");
			return;
		}
		
		// Ignored while no SIP call is active or the call goes to a channel; only other call types
		// are paused or resumed.
		if (CallType.isIdle()) {
			RtcLog.info("PhoneStateReceiver, CallType is idle, return.");
			return;
		}
		
		if (CallType.isChannel()) {
			RtcLog.info("PhoneStateReceiver, CallType to channel, return.");
			return;
		}
		
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// Blocks new SIP calls while the phone rings; the paused calls stay paused until the
			// idle state arrives.
			FYSipManager.onGsmStateChanged(true);
			RtcLog.info("PhoneStateReceiver, state to ring, pauseAllCalls.");
			FYSipManager.getLc().pauseAllCalls();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			FYSipManager.onGsmStateChanged(false);
			FYSipCall[] calls = FYSipManager.getLc().getCalls();
			// Resumes every call, including any paused before the ringing began.
			for (FYSipCall call : calls) {
				RtcLog.info("PhoneStateReceiver, state to idle, resumeCall:" + call.getCallId());
				FYSipManager.getLc().resumeCall(call);
			}
		}
	}

	/**
	 * Called when a SIP call is released: lifts the block on SIP calls that a GSM ring set.
	 */
	public void reset() {
		FYSipManager.onGsmStateChanged(false);
	}

}

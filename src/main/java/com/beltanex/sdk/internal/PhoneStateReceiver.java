package com.beltanex.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.sdk.Logger;

/**
 * Reacts to GSM phone-state broadcasts by pausing SIP calls while the phone rings and resuming
 * every call once the line goes idle.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra("state");
		
		Logger.info("PhoneStateReceiver, new state=" + state + ", callType=" + CallType.getType());
		
		if (!FYSipManager.isReady()) {
			Logger.warn("PhoneStateReceiver, FYSipManager not ready, return.");
			return;
		}
		
		// Ignored while no SIP call is active or the call goes to a channel; only other call types
		// are paused or resumed.
		if (CallType.isIdle()) {
			Logger.info("PhoneStateReceiver, CallType is idle, return.");
			return;
		}
		
		if (CallType.isToChannel()) {
			Logger.info("PhoneStateReceiver, CallType to channel, return.");
			return;
		}
		
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// Blocks resuming while the phone rings, so paused calls stay paused until the idle
			// state arrives.
			FYSipManager.setResumeEnabled(false);
			Logger.info("PhoneStateReceiver, state to ring, pauseAllCalls.");
			FYSipManager.getLc().pauseAllCalls();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			FYSipManager.setResumeEnabled(true);
			FYSipCall[] calls = FYSipManager.getLc().getCalls();
			// Resumes every call, including any paused before the ringing began.
			for (FYSipCall call : calls) {
				Logger.info("PhoneStateReceiver, state to idle, resumeCall:" + call.getCallId());
				FYSipManager.getLc().resumeCall(call);
			}
		}
	}

}

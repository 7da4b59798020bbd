/*
 * Handles telephony state broadcasts. Ringing or off-hook pauses every SIP call, idle resumes each
 * call the core lists, and any other state is ignored. The GSM flag goes to the manager first,
 * before checking whether a manager instance exists.
 */
package com.beltanex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.beltanex.core.FYSipCall;
import com.beltanex.sdk.RtcLog;

/**
 * Pauses SIP calls while a GSM call rings or is active, and resumes them when the GSM line is idle again.
 */
public class PhoneStateChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		RtcLog.debug("PhoneStateChanged, call state:" + callState);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
			// Reported before the instance check, so the flag is updated even when the method
			// returns early below.
			FYSipManager.onGsmStateChanged(true);
			if (!FYSipManager.isInstanceCreated()) {
				RtcLog.warn("GSM call state changed but manager not instantiated");
				return;
			}
			FYSipManager.getLc().pauseAllCalls();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
			FYSipManager.onGsmStateChanged(false);
			if (!FYSipManager.isInstanceCreated()) {
				RtcLog.warn("GSM call state changed but manager not instantiated");
				return;
			}
			// Resumes every call the core holds, not only the ones that the pause above affected.
			for (FYSipCall call : FYSipManager.getLc().getCalls()) {
				FYSipManager.getLc().resumeCall(call);
			}
		}
	}
}

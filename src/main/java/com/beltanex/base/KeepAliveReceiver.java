/*
 * Switches the SIP core's keep-alive on when the screen turns on and off when it turns off.
 * Broadcasts are ignored until the manager reports ready, and any other action does nothing.
 */
package com.beltanex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltanex.sdk.RtcLog;

public class KeepAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!FYSipManager.isReady()) {
			RtcLog.warn("Keep alive broadcast received while Linphone service not ready");
			return;
		}
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			FYSipManager.getLc().enableKeepAlive(true);
		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			FYSipManager.getLc().enableKeepAlive(false);
		}
	}
}

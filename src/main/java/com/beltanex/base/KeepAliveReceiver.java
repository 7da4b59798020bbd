package com.beltanex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Toggles core keep-alive with the screen: on when the screen turns on, off when it turns off; any
 * other action is ignored.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The core is not started yet, so the broadcast is dropped rather than touching a missing
		// core.
		if(!FYSipManager.isServiceReady()) {
			(new Object[1])[0] = "Keep alive broadcast received while Linphone service not ready";
			com.beltanex.mediastream.a.a();
			return;
		}
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			FYSipManager.getCore().enableKeepAlive(true);
		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			FYSipManager.getCore().enableKeepAlive(false);
		}
	}
}

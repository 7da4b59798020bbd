/*
 * Logs the client into a conference over an existing Pomelo connection. It sends the user id,
 * channel id, app id and TCP password to the connector's enter route and handles the reply. A
 * resultCode of -2 is reported to the LoginListener on the main thread; other nonzero codes and
 * transport errors are only logged.
 */
package com.beltanex.sdk.tcp;

import android.text.TextUtils;

import com.beltanex.base.FYMainThread;
import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.engine.NetworkUtil;

import org.json.JSONObject;

class ConnectorRoute implements PomeloClient.RequestCallback {
	private LoginListener loginListener;
	private static ConnectorRoute instance;
	
	/**
	 * Lazily creates one shared instance on first call.
	 */
	static ConnectorRoute getInstance() {
		if (instance == null) {
			instance = new ConnectorRoute();
		}
		return instance;
	}
	
	/**
	 * Each login call replaces the stored listener, so handle() always notifies the listener from
	 * the most recent login.
	 */
	void login( PomeloClient client, LoginListener listener) {
		RtcLog.verbose( "[tcp] ConnectorRoute, do login()" );
		//check
		if ( TextUtils.isEmpty(EngineConfig.channelId) ) {
			RtcLog.warn( "[tcp] ConnectorRoute, channelId is empty, can not login." );
			return;
		}
		this.loginListener = listener;
		JSONObject json = new JSONObject();
		try {
			json.put("userId", TcpManager.getInstance().getUserId());
			json.put("conferenceId", EngineConfig.channelId);
			json.put("appId", EngineConfig.appId);
			json.put("pwd", TcpManager.getInstance().getTcpPwd());
			
			// msg is the exact payload sent; the masked copy is built from it only for logging.
			String msg = json.toString();
			// the password is masked in the log
			JSONObject logJson = new JSONObject(msg);
			logJson.put("pwd", "***");
			RtcLog.debug( "[tcp] ConnectorRoute, send msg:" + logJson );
			client.request(
					"connector.entryHandler.enter", 
					msg, 10, this);
		} catch ( Exception e ) {
			RtcLog.error( "[tcp] ConnectorRoute, login error:" + e.getMessage() );
		}
	}
	
	@Override
	public void handle( int rc, String resp ) {
		if ( PomeloClient.RC_OK == rc ) {
			try {
				JSONObject json = new JSONObject(resp);
				int resultCode = json.getInt("resultCode");
				if (resultCode == 0) {
					RtcLog.verbose( "[tcp] ConnectorRoute, login success" );
				} else {
					if ( resultCode == -2 ) {
						if ( loginListener != null ) {
							if ( NetworkUtil.isMainThread() ) {
								loginListener.onLoginRequired();
							} else {
								FYMainThread.post( new Runnable() {									
									@Override
									public void run() {
										loginListener.onLoginRequired();
									}
								} );
							}
						}
					} else {
						String resultMsg = json.getString("resultMsg");
						RtcLog.error( "[tcp] ConnectorRoute, handle resultCode error, code:"
								+ resultCode + ", resultMsg:" + resultMsg );
					}
				}
			} catch (Exception e) {
				RtcLog.error( "[tcp] ConnectorRoute, handle Exception:" + e.getMessage() );
			}
		} else {
			String rcStr = PomeloClient.rcToStr(rc);
			RtcLog.error( "[tcp] ConnectorRoute, handle resp error, rc:" + rcStr
					+ "(" + rc + ")" + ", resp:" + resp );
		}
	}
	
	interface LoginListener {
		void onLoginRequired();
	}
}

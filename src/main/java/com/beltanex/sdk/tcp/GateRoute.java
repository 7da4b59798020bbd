/*
 * Asks a Pomelo gate server for the connector address. fetchAddress moves to the main thread and
 * connects to the gate. On EV_CONNECTED, queryEntry sends a query request, and handleQueryResponse
 * reads the host and port from the reply. Every path ends in notifyAddress or notifyFailure, which
 * tells the stored GateListener and then disconnects the gate, so each connection serves one
 * lookup.
 */
package com.beltanex.sdk.tcp;

import com.beltanex.base.FYMainThread;
import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.engine.NetworkUtil;

import org.json.JSONObject;

class GateRoute implements PomeloClient.EventHandler {
	/**
	 * One PomeloClient is created with the singleton and reused for every lookup; only its
	 * connection state changes between calls.
	 */
	private PomeloClient client = new PomeloClient();
	private GateListener listener;
	private static GateRoute instance;
	
	private GateRoute() {
		client.init( false, false, null, -1 );
		client.addEventHandler(this);
	}
	
	/**
	 * Lazily creates one shared instance on first call.
	 */
	static GateRoute getInstance() {
		if ( instance == null ) {
			instance = new GateRoute();
		}
		return instance;
	}
	
	void fetchAddress( final String address, final GateListener listener ) {
		RtcLog.verbose( "[tcp] GateRoute, fetchAddress(), address=" + address );
		if ( NetworkUtil.isMainThread() ) {
			connectGate(address, listener);
		} else {
			FYMainThread.post( new Runnable() {				
				@Override
				public void run() {
					connectGate(address, listener);
				}
			} );
		}
	}
	
	private void connectGate( String address, GateListener listener ) {
		// The listener is replaced on each lookup, so callbacks from an earlier lookup still in
		// flight would reach the newest listener.
		this.listener = listener;
		
		int res = PomeloClient.RC_OK;
		try {
			// The address must be "host:port"; for "h:3014" the host is "h" and the port 3014. A
			// missing or non-numeric port throws and is turned into RC_ERROR.
			String[] addrs = address.split( ":" );
			String host = addrs[0];
			int port = Integer.parseInt( addrs[1] );
			res = client.connect( host, port );
			RtcLog.debug( "[tcp] GateRoute, fetchAddress, connect res=" + res );
		} catch ( Exception e ) {
			RtcLog.error( "[tcp] GateRoute, fetchAddress error:" + e.getMessage() );
			res = PomeloClient.RC_ERROR;
		} finally {
			// Any nonzero connect result or exception reports failure at once; on success the flow
			// continues in handle() with EV_CONNECTED.
			if ( res != PomeloClient.RC_OK ) {
				notifyFailure();
			}
		}
	}
	
	@Override
	public void handle(int ev, String route, String msg) {
		// Events other than connected and kicked are logged only.
		String evString = PomeloClient.evToStr(ev);
		RtcLog.info( "[tcp] GateRoute handler, ev=" + evString );
		switch (ev) {
		case PomeloClient.EV_CONNECTED:
			queryEntry();
			break;
		case PomeloClient.EV_KICKED_BY_SERVER:
			RtcLog.error( "[tcp] TcpManager, Kicked By Gate, " 
					+ "reconnect GateServer later." );
			notifyFailure();
			break;
		}
	}
	
	/**
	 * A nonzero return from request, or a thrown exception, fails the lookup at once; otherwise
	 * the result arrives in handleQueryResponse.
	 */
	private void queryEntry() {
		int res = PomeloClient.RC_OK;
		try {
			JSONObject json = new JSONObject();
			json.put( "userId", TcpManager.getInstance().getTcpPwd() );
			json.put( "appId", EngineConfig.appId );
			res = client.request(
					"gate.gateHandler.queryEntry", json.toString(),
					10,
					new PomeloClient.RequestCallback() {
						@Override
						public void handle(int rc, String resp) {
							handleQueryResponse(rc, resp);
						}
					});
		} catch ( Exception e ) {
			RtcLog.info( "[tcp] GateRoute, send request error", e );
			res = PomeloClient.RC_ERROR;
		} finally {
			if ( res != PomeloClient.RC_OK ) {
				notifyFailure();
			}
		}
	}
	
	private void handleQueryResponse( int rc, String resp ) {
		String rcStr = PomeloClient.rcToStr(rc);
		RtcLog.info( "[tcp] GateRoute, handleResponse " + rcStr + ", resp=" + resp );
		try {
			// A nonzero rc, or a nonzero resultCode, is a failure: the listener is told and the gate
			// disconnected.
			if (PomeloClient.RC_OK == rc) {
				JSONObject json = new JSONObject( resp );
				int code = json.getInt("resultCode");
				if ( code == 0 ) {
					// On success the address comes from the result object's host and port fields.
					JSONObject resJson = json.getJSONObject("result");
					String host = resJson.getString("host");
					int port = resJson.getInt("port");
					notifyAddress( host, port );
				} else {
					String resultMsg = json.getString("resultMsg");
					RtcLog.error( "[tcp] GateRoute, handleResponse failed:" + resultMsg );
					notifyFailure();
				}
			} else {
				notifyFailure();
			}
		} catch (Exception e) {
			RtcLog.error( "[tcp] GateRoute, handleResponse error:" + e.getMessage() );
			notifyFailure();
		}
	}
	
	/**
	 * The listener is called on the main thread, and the gate is disconnected whether or not a
	 * listener is set.
	 */
	private void notifyAddress( final String host, final int port ) {
		if ( listener != null ) {
			if ( NetworkUtil.isMainThread() ) {
				listener.onGateAddress(host, port);
			} else {
				FYMainThread.post( new Runnable() {					
					@Override
					public void run() {
						listener.onGateAddress(host, port);
					}
				} );
			}
		}
		disconnectGate();
	}
	
	/**
	 * Unlike notifyAddress, onGateFailed is called on the current thread, with no move to the main
	 * thread.
	 */
	private void notifyFailure() {
		if ( listener != null ) {
			listener.onGateFailed();
		}
		disconnectGate();
	}
	
	/**
	 * The disconnect itself always runs on the main thread, posted there if needed.
	 */
	private void disconnectGate() {
		if ( NetworkUtil.isMainThread() ) {
			disconnectGateImpl();
		} else {
			FYMainThread.post( new Runnable() {				
				@Override
				public void run() {
					disconnectGateImpl();					
				}
			} );
		}
	}
	
	private void disconnectGateImpl() {
		try {
			if ( client != null ) {
				int state = client.state();
				String stateDes = PomeloClient.stateToStr(state);
				// Only a connecting or connected client is disconnected; in any other state the call
				// does nothing.
				if ( state == PomeloClient.STATE_CONNECTING ||
						state == PomeloClient.STATE_CONNECTED ) {
					RtcLog.info( "[tcp] GateRoute, disconnectGateImpl, state is "
								+ stateDes + ", disconnect." );
					client.disconnect();
				} else {
					RtcLog.info( "[tcp] GateRoute, disconnectGateImpl, state is "
							+ stateDes + ", ignore." );
				}
			} else {
				RtcLog.warn( "[tcp] GateRoute, disconnectGateImpl, GateClient is null, ignore" );
			}
		} catch ( Exception e ) {
			RtcLog.error( "[tcp] GateRoute, cleanup error:" + e.getMessage() );
		}

	}
	
	interface GateListener {
		void onGateAddress( String gateHost, int gatePort );
		void onGateFailed();
	}
}

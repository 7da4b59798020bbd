/*
 * Moves TCP member events and reconnect timers onto the main thread. dispatchEvent posts a message
 * with what 1 carrying the event JSON; handleMessage turns each entry of its members array into
 * FYRtcEventHandler callbacks. The two schedule methods post delayed messages with what 2 and 3,
 * and both make TcpManager fetch the connector address again.
 */
package com.beltanex.sdk.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.RtcLog;

import org.json.JSONArray;
import org.json.JSONObject;

class DispatchHandler extends Handler {
	private FYRtcEventHandler eventHandler;
	
	DispatchHandler() {
		// Binding to the main looper makes handleMessage, and so every eventHandler callback, run
		// on the main thread.
		super( Looper.getMainLooper() );
	}
	
	void setEventHandler( FYRtcEventHandler handler ) {
		this.eventHandler = handler;
	}
	
	void dispatchEvent( JSONObject eventJson ) {
		Message message = obtainMessage( 1 );
		message.obj = eventJson;
		message.sendToTarget();
	}
	
	/**
	 * Removing any pending message first means repeated calls push the deadline back, so only the
	 * last call fires, 5000 ms after it was made.
	 */
	void scheduleTimeoutCheck() {
		if ( hasMessages( 2 ) ) {
			removeMessages( 2 );
		}
		sendEmptyMessageDelayed( 2, 
				5000L );
	}
	
	void scheduleRetryCheck() {
		if ( hasMessages( 3 ) ) {
			removeMessages( 3 );
		}
		sendEmptyMessageDelayed( 3,
				5000L );
	}
	
	@Override
	public void handleMessage( Message msg ) {
		if ( msg.what == 1 ) {
			// Events that arrive before setEventHandler is called are logged and dropped, not kept
			// for later.
			if ( eventHandler == null ) {
				RtcLog.warn( "FYRtcHandler isnull, can't dispatch tcp event." );
				return;
			}
			dispatchMembers( (JSONObject) msg.obj );
		} else if ( msg.what == 2 ) {
			// timeout check, fetch the connector address again
			TcpManager.getInstance().fetchConnectorAddress();
		} else if ( msg.what == 3 ) {
			// retry, fetch the connector address again
			TcpManager.getInstance().fetchConnectorAddress();
		}
	}
	
	/**
	 * Each member is handled by the event name. "add", "del" and "list" skip the local TCP user.
	 * "list" also reports a mute for members whose muted flag is true. "failed" raises one onError
	 * per member. Any parse exception aborts the remaining members.
	 */
	private void dispatchMembers( JSONObject jsonObject ) {
		try {
			JSONArray members = jsonObject.getJSONArray( "members" );
			if ( members == null ) {
				RtcLog.warn( "[tcp] >>> DispatchHandler, dispatch, get members is null" );
				return;
			}
			String tcpUserId = TcpManager.getInstance().getUserId();
			String event = jsonObject.getString( "event" );
			int len = members.length();
			for ( int i = 0; i < len; i++ ) {
				JSONObject child = members.getJSONObject( i );
				String userId = child.getString( "userId" );
				if ( "mute".equals( event ) ) {
					eventHandler.onUserMuteAudio( userId , true );
				} else if ( "unmute".equals( event ) ) {
					eventHandler.onUserMuteAudio( userId	, false);
				}else if ( "add".equals( event ) ) {
					if ( !userId.equals( tcpUserId ) ) {
						eventHandler.onUserJoined( userId );
					}
				} else if ( "del".equals( event ) ) {
					if ( !userId.equals( tcpUserId ) ) {
						eventHandler.onUserOffline( userId );
					}
				} else if ( "list".equals( event ) ) {
					if ( !userId.equals( tcpUserId ) ) {
						eventHandler.onUserJoined( userId );
					}
					boolean muted = child.getBoolean( "muted" );
					if ( muted ) {
						eventHandler.onUserMuteAudio( userId, true );
					}
				}else if ( "failed".equals( event ) ) {
					// eventReason is read from the top-level event, so every member in a "failed"
					// event gets the same reason, paired with its own userId.
					String eventReason = jsonObject.getString( "eventReason" );
					FYError error = new FYError(
						302100,
						eventReason,
						userId);
					eventHandler.onError( error );
				} else {
					RtcLog.notice( "[tcp] DispatchHandler, dispatch, unknown event:" + event );
				}				
			}
		} catch ( Exception e ) {
			RtcLog.error( "[tcp] DispatchHandler, dispatch error:" + e.getMessage() );
		} 
	}
}

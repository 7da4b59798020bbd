/*
 * Runs SDK work as tasks on a shared cached thread pool, and makes sure a server config has been
 * fetched for the current network before any task runs. Each public entry point builds one
 * BaseTask with a fixed id and passes it to dispatchTask. If the config is current, dispatchTask
 * runs the task directly. Otherwise it wraps the task in a FetchConfigTask whose listener,
 * fetchConfigListener, pushes the fetched core settings into FYSipManager and then runs the task,
 * or fails it with the fetch error. EngineConfig is read as shared static state throughout.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.FYMainThread;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.engine.NetworkUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	/**
	 * A cached pool starts a new thread whenever no idle one is free, so tasks run concurrently
	 * and are not queued behind each other.
	 */
	private static final ExecutorService executor = 
			Executors.newCachedThreadPool( );
	
	/**
	 * A null command is logged and dropped rather than handed to the pool.
	 */
	public static void execute( Runnable command ) {
		if ( command == null ) {
			RtcLog.error( "TaskExecutor, can not execute, command is null." );
			return;
		}
		
		executor.execute( command );
	}
	
	/**
	 * Each entry point uses a fixed id that TaskNames maps to a name, for example 12 to
	 * "JoinChannelTask". Option-taking calls go through defaultOption, so a task is never built
	 * with a null option.
	 */
	public static void joinChannel(TaskListener2 listener, Context context, String conferenceId, String userId , FYOptionData option ) {
		BaseTask task = new JoinChannelTask( 12,
				listener, conferenceId , userId ,defaultOption(option) );
		dispatchTask( context, task );
	}
	
	public static void muteUser(TaskListener2 listener , Context context , String conferenceId , String userId , String userType , boolean mute ) {
		BaseTask task = new MuteTask( 17 , listener , conferenceId , userId , userType , mute );
		dispatchTask( context , task );
	}
	
	public static void monitorChannel(TaskListener2 listener , Context context , String conferenceId , String userId  ){
		BaseTask task = new MonitorTask( 20 , listener , conferenceId , userId );
		dispatchTask( context , task );
	}
	
	public static void hangupChannel(TaskListener2 listener , Context context , String conferenceId , String userId , String userType  ){
		BaseTask task = new HangupTask( 21 , listener , conferenceId , userId , userType );
		dispatchTask( context , task );
	}
	
	public static void prepareCallee(TaskListener2 listener, Context context, String userId ) {
		BaseTask task = new CalleePrepareTask( 13,
				listener, userId );
		dispatchTask( context, task );
	}
	
	public static void dialPeer(TaskListener2 listener, Context context, String callee, 
			String caller, FYOptionData option ) {
		BaseTask task = new DialPeerTask( 14, listener, callee,
				caller, defaultOption(option) );
		dispatchTask( context, task );
	}
	
	public static void dialPstn(TaskListener2 listener, Context context, String callee, 
			String caller, String display, FYOptionData option) {
		BaseTask task = new DialPstnTask( 15, listener, callee,
				caller, display, defaultOption(option) );
		dispatchTask( context, task );
	}
	
	public static void dialBack(TaskListener2 listener, Context context, 
			String calleePhoneNumber, String calleeDisplay, String callerPhoneNumber, 
			String callerDisplay, FYOptionData option) {
		BaseTask task = new DialBackTask( 16, 
				listener, calleePhoneNumber, calleeDisplay, callerPhoneNumber, callerDisplay, 
				defaultOption(option) );
		dispatchTask( context, task );
	}
	
	/**
	 * Every early return here skips the task without calling the listener, so the caller gets no
	 * success or error callback.
	 */
	public static void uploadLog( TaskListener2 listener, Context context ){
		//check
		if ( context == null || !NetworkUtil.isWifiConnected(context) ) {
			RtcLog.debug( "Wifi is not connect, don't run UploadLogTask." );
			return;
		}
		// executed is set in UploadLogTask's finally block, so once any run has ended, even a
		// failed one, later calls in the same process stop here.
		if ( UploadLogTask.executed ) {
			RtcLog.info( "UploadLogTask been executed, don't run." );
			return;
		}
		if ( UploadLogTask.running ) {
			RtcLog.info( "UploadLogTask is running, don't run." );
			return;
		}
				
		//do upload
		BaseTask task = new UploadLogTask( 19,
				listener, context );
		dispatchTask( context, task );
	}
	
	/**
	 * The id 22 is the one TaskNames reports as "DialTask", although the task built is a
	 * SetVosInfoTask.
	 */
	public static void dial( TaskListener2 listener, Context context, String vosUserId,
			String vosUserPwd, String callee, String callId ) {
		BaseTask task = new SetVosInfoTask( 22, listener, vosUserId, vosUserPwd, callee, callId );
		dispatchTask( context, task );
	}
	
	/**
	 * A null option becomes a fresh FYOptionData; a non-null one is returned as is.
	 */
	private static FYOptionData defaultOption( FYOptionData option ) {
		if ( option == null )
			option = new FYOptionData();
		return option;
	}
	
	/**
	 * When the config is not current, the original task travels inside the FetchConfigTask and
	 * reaches fetchConfigListener as nextTask.
	 */
	private static void dispatchTask( Context context, BaseTask task ) {
		if ( isConfigFetched(context) ) {
			execute( task );
		} else {
			execute( new FetchConfigTask( fetchConfigListener, context, task ) );
		}
	}
	
	// true when the config was fetched on the current network type
	private static boolean isConfigFetched( Context context ) {
		int curNetType = NetworkUtil.getNetworkType( context );
		String curTypeDes = NetworkUtil.netTypeName(curNetType);
		String lastTypeDes = NetworkUtil.netTypeName(EngineConfig.lastNetType);
		
		// Trace: if configFetched is true and lastNetType equals the current type, the result is
		// true and no fetch happens. A changed type, or no fetch yet, gives false, and
		// dispatchTask fetches again first.
		if ( EngineConfig.configFetched ) {
			RtcLog.info( "isConfigFetched, curNetwork=" + curTypeDes 
					+ ", lastNetwork=" + lastTypeDes );
			if ( curNetType == EngineConfig.lastNetType ) {
				RtcLog.info( "isConfigFetched, network is same, don't need fetch." );
				return true;
			} else {
				RtcLog.info( "isConfigFetched, network is changed, fetch config again." );
				return false;
			}
		} else {
			RtcLog.info( "isConfigFetched, config not fetched, fetch config." );
			return false;
		}
		
	}
	
	/**
	 * A single shared listener serves every FetchConfigTask. It either runs the pending task on
	 * the pool or fails it with the fetch error.
	 */
	private static final TaskListener fetchConfigListener = new TaskListener() {
		
		@Override
		public void onSuccess( final BaseTask nextTask ) {
			RtcLog.debug( "FetchConfigTask Success, doing next" );
			
			// FYSipManager settings are applied on the main thread; when posted, the next task is
			// still queued right away without waiting for the apply to run.
			if ( NetworkUtil.isMainThread() ) {
				applyCoreConfig();
			} else {
				FYMainThread.post( new Runnable() {					
					@Override
					public void run() {
						applyCoreConfig();
					}
				} );
			}
			execute( nextTask );
		}
		
		@Override
		public void onFailure( BaseTask nextTask, FYError error ) {
			RtcLog.debug( "FetchConfigTask Failed, error=" + error ); 
			// fail(error) hands the fetch error to the pending task instead of running it.
			nextTask.fail( error );
		}
	};
	
	/**
	 * If FYSipManager is not ready, nothing is applied and the values stay only in EngineConfig
	 * until this runs again after a later fetch.
	 */
	private static void applyCoreConfig() {
		if ( !FYSipManager.isReady() ) {
			RtcLog.notice( "setCoreConfig failed, FYSipManager not ready." );
			return;
		}
		
		RtcLog.verbose( "setCoreConfig singlePort=" + EngineConfig.singlePort
				+ ", annexb=" + EngineConfig.annexb
				+ ", ptime=" + EngineConfig.ptime
				+ ", bandWidth=" + EngineConfig.bandWidth
				+ ", dtmfType=" + EngineConfig.dtmfType );
		FYSipManager.getLc().enableSinglePort( EngineConfig.singlePort );
		FYSipManager.getLc().enableAnnexb( EngineConfig.annexb );
		FYSipManager.getInstance().setupPtime( EngineConfig.ptime );
		FYSipManager.getInstance().setupBitrateLimit( EngineConfig.bandWidth );
		FYSipManager.getInstance().setDtmfType( EngineConfig.dtmfType );
	}
}

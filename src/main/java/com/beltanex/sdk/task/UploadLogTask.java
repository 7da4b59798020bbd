/*
 * Uploads the SDK's log files, except today's, to the server one file at a time, and deletes each
 * file the server accepts. TaskExecutor.uploadLog reads the static running and executed flags to
 * avoid overlapping runs and to allow only one completed run per process.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.ClientInfo;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.engine.NetworkUtil;
import com.beltanex.sdk.vo.ResultVO;

import java.io.File;

class UploadLogTask extends BaseTask {

	/**
	 * Both flags are static and volatile so that TaskExecutor, on the caller's thread, sees the
	 * values written by the pool thread running execute().
	 */
	static volatile boolean running = false;
	static volatile boolean executed = false;
	private Context context;
	
	UploadLogTask(int taskId, TaskListener2 listener, Context context ) {
		super(taskId, listener);
		this.context = context;
	}

	@Override
	void execute() {
		try {
			running = true;
			uploadLogFiles();
		} catch(Exception e) {
			RtcLog.info( "UpLoadLog error", e );
		} finally {
			running = false;
			executed = true;
		}
	}
	
	private void uploadLogFiles() throws Exception {
		final File logDir = NetworkUtil.getLogDir( context );
		RtcLog.info( "sdk log dir:" + logDir );
		if ( logDir == null ) {
			RtcLog.info( "Log dir is null, return." );
			return;
		}
		File[] files = logDir.listFiles();
		if ( files == null || files.length == 0 ) {
			RtcLog.info( "Log file not exist, return." );
			return;
		}
		// The filter is the current date in yyyyMMdd form; a file whose name contains that string
		// is left alone.
		String filter = NetworkUtil.formatNow( "yyyyMMdd" );
		RtcLog.debug( "UploadLog, cur filter:" + filter );
		for ( File file : files ) {
			String fileName = file.getName();
			RtcLog.debug( "--- UploadLog, fileName:" + fileName );
			// today's log file is skipped
			if ( fileName.contains(filter) ) {
				RtcLog.debug( "Log file not match filter, don't upload." );
				continue;
			}
			
			// uploadFile catches its own exceptions, so one failing file does not stop the loop
			// over the rest.
			uploadFile( file );
		}
	}
	
	/**
	 * A file counts as uploaded only when the HTTP code is 200 and the ResultVO reports success.
	 * Only then is it deleted; any other outcome keeps it on disk.
	 */
	private void uploadFile( File file ) {
		boolean success = false;
		try {
			final RequestParams req = new RequestParams( RequestParams.Method.POST, UrlBuilder.uploadLogUrl() );
			//put log file
			req.putFile( "filename", file );
			// put base params
			req.putString( "appId", EngineConfig.appId );
			req.putString( "signature", NetworkUtil.signature() );
			req.putString( "curTime", NetworkUtil.currentTime() );
			req.putString( "clientType", "android" );
			req.putString( "clientInfo", ClientInfo.NAME );
			req.putString( "clientVersion", FYRtcEngine.getVersion() );
			// put extra
			req.putAll( EngineConfig.uploadExtra );
			// send request
			final ApiResponse response = ApiSender.send( req );
			RtcLog.info( "=====>>> LogUpload response:" + response );

			// check
			int code = response.getCode();
			if ( code == 200 ) {
				final ResultVO resultVO = response.getResultVO();
				if ( resultVO.isSuccess() ) {
					success = true;
				} else {
					// resultNotSuccess
					RtcLog.error( "LogUpload, ResultVO Failed:"
							+ resultVO.toString() );
				}
			} else {
				// resCodeNot200
				RtcLog.error( "LogUpload, ResCode_Not_200, code:" + code );
			}
		} catch (Exception e) {
			RtcLog.error( "LogUpload, Exception:" + e.getMessage() );
		} finally {
			// delete when upload success.
			if ( success ) {
				boolean delRet = file.delete();
				RtcLog.info( "UploadLog, Delete log res:" + delRet );
			}
		}
	}

}

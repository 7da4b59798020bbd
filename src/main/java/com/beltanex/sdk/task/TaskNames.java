/*
 * Maps a numeric task id to a readable task name for logging.
 */
package com.beltanex.sdk.task;

public final class TaskNames {
	
	/**
	 * Ids with no case, including any id below 11, return "UnknownTask"; ids 17 and 22 map to
	 * "MuteTask" and "DialTask".
	 */
	public static String getTaskName( int taskId ) {
		switch( taskId ) {
		case 11:
			return "FetchConfigTask";
		case 12:
			return "JoinChannelTask";
		case 13:
			return "CalleePrepareTask";
		case 14:
			return "DialPeerTask";
		case 15:
			return "DialPstnTask";
		case 16:
			return "DialBackTask";
		case 18:
			return "PlayTask";
		case 19:
			return "UploadLogTask";
		case 17:
			return "MuteTask";
		case 20:
			return "MonitorTask";
		case 21:
			return "HangupTask";
		case 22:
			return "DialTask";
		}
		
		return "UnknownTask";
	}
}

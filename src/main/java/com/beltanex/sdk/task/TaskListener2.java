/*
 * Callback for task results, reporting the task id on success or error.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

public interface TaskListener2 {
	void onSuccess( int taskId, BaseTask task );
	
	void onError( int taskId, FYError error );
}

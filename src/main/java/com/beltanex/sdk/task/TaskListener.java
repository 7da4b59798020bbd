/*
 * Callback pair that FetchConfigTask uses to report success or failure with its next task.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

interface TaskListener {
	public void onSuccess(BaseTask task);
	public void onFailure(BaseTask task, FYError error);
}

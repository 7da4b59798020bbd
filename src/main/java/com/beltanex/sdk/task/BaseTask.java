/*
 * Base for one-shot request tasks: run times the subclass's execute and logs the duration under
 * the task's name, and subclasses report each outcome through succeed or fail. Both helpers pass
 * the task id to the TaskListener2, directly when NetworkUtil.isMainThread is true and otherwise
 * through FYMainThread.post.
 */
package com.beltanex.sdk.task;

import com.beltanex.base.FYMainThread;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.NetworkUtil;

public abstract class BaseTask implements Runnable {
    private final int taskId;
    private final TaskListener2 listener;
    private String taskName;

    BaseTask(int taskId, TaskListener2 listener) {
        this.taskId = taskId;
        this.listener = listener;
        // The log name is looked up once from the id.
        this.taskName = TaskNames.getTaskName(taskId);
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // Not inside a try/finally, so if execute throws, no duration is logged and the exception
        // leaves run.
        execute();
        long duration = System.currentTimeMillis() - startTime;
        RtcLog.trace(this.taskName + " doing finish, duration:" + duration);
    }

    /**
     * execute the task
     */
    abstract void execute();

    protected void fail(final FYError error) {
        // With a null listener the outcome is dropped without any log.
        if (listener != null) {
            if (NetworkUtil.isMainThread()) {
                listener.onError(taskId, error);
            }
            else {
                // deliver the callback on the main thread
                FYMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(taskId, error);
                    }
                });
            }
        }
    }

    protected void succeed() {
        if (listener != null) {
            if (NetworkUtil.isMainThread()) {
                listener.onSuccess(taskId, BaseTask.this);
            }
            else {
                // deliver the callback on the main thread
                FYMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Inside the anonymous Runnable a plain this would be the Runnable, so
                        // BaseTask.this keeps the task as the argument.
                        listener.onSuccess(taskId, BaseTask.this);
                    }
                });
            }
        }
    }
}

/*
 * Stores VOS credentials, SIP callee and call id supplied by the caller directly in EngineConfig
 * and reports success, with no network request.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.engine.EngineConfig;

class SetVosInfoTask extends BaseTask {
    private String vosUserId;
    private String vosUserPwd;
    private String callee;
    private String callId;

    SetVosInfoTask(int taskId, TaskListener2 listener, String vosUserId, String vosUserPwd, String callee, String callId) {
        super(taskId, listener);
        this.vosUserId = vosUserId;
        this.vosUserPwd = vosUserPwd;
        this.callee = callee;
        this.callId = callId;
    }

    @Override
    void execute() {
        EngineConfig.vosUserId = vosUserId;
        EngineConfig.vosUserPwd = vosUserPwd;
        EngineConfig.sipCallee = callee;
        EngineConfig.sipCallId = callId;
        // No failure path exists; succeed is called after the stores, even when the values are
        // null.
        succeed();
    }

}

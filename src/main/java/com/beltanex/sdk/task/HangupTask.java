/*
 * Asks the server to hang up a channel for a user, posting channel id, user id and user type, and
 * reports through succeed or fail without touching EngineConfig. The error code depends on the
 * user type and is fixed in the constructor.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class HangupTask extends BaseTask {
    private String channelId;
    private String userId;
    private String userType;
    /**
     * Chosen once at construction and used by every failure branch in execute.
     */
    private final int errorCode;

    HangupTask(int taskId, TaskListener2 listener, String channelId, String userId, String userType) {
        super(taskId, listener);
        this.channelId = channelId;
        this.userId = userId;
        this.userType = userType;

        // Calling equals on the literal means a null userType is accepted and, like any value but
        // "all", gives 302080; "all" gives 302090.
        if ("all".equals(userType)) {
            errorCode = 302090;
        }
        else {
            errorCode = 302080;
        }
    }

    @Override
    void execute() {
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.hangupUrl());
            req.putString("channelId", channelId);
            req.putString("userId", userId);
            req.putString("userType", userType);
            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("HangupTask, response:" + res);
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    // A successful result carries no payload that is read here, so success goes
                    // straight to the listener.
                    succeed();
                }
                else {
                    RtcLog.error("HangupTask, ResultVO Failed:" + res);
                    fail(new FYError(errorCode, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("HangupTask, ResCode_Not_200, code:" + code);
                fail(new FYError(errorCode, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("HangupTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(errorCode, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("HangupTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(errorCode, "Invalid data"));
        }
        catch (Exception ex) {
            // Any other exception, e.g. a runtime one from building the request, fails with
            // errorCode and "Error:" plus its message.
            RtcLog.error("HangupTask, Exception:" + ex.getMessage());
            fail(new FYError(errorCode, "Error:" + ex.getMessage()));
        }
    }

}

/*
 * Starts a user-to-user call: posts the callee and caller user ids with the option fields to the
 * dial-peer endpoint, and from an accepted reply sets the caller's VOS user id and password plus
 * the SIP callee and call id in EngineConfig, then calls succeed. Any status other than 200, a
 * rejected result, or an exception is reported through fail with code 302030.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.DialPeerVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class DialPeerTask extends BaseTask {
    private String calleeUserId; // calleeUserId
    private String callerUserId; // callerUserId
    /**
     * Read field by field in execute without a null check; a null option surfaces as the generic
     * "Error:" failure.
     */
    private FYOptionData option;

    DialPeerTask(int taskId, TaskListener2 listener, String calleeUserId, String callerUserId, FYOptionData option) {
        super(taskId, listener);
        this.calleeUserId = calleeUserId;
        this.callerUserId = callerUserId;
        this.option = option;
    }

    @Override
    void execute() {
        try {
            RtcLog.debug("DialPeerTask, doing start");
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.dialPeerUrl());
            req.putString("calleeUserId", calleeUserId);
            req.putString("callerUserId", callerUserId);
            req.putInt("maxDuration", option.maxDuration);
            req.putString("isRecord", option.isRecord ? "Y" : "N");
            req.putString("extraData", option.data);

            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("DialPeerTask, response:" + res);
            // Status 200 only means the request got through; the ResultVO still decides between
            // success and failure.
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    DialPeerVO vo = DialPeerVO.fromJson(resultVO.getResult());
                    // All four fields are set from one parsed object after fromJson returns, so a
                    // parse error leaves the previous call's values in place.
                    EngineConfig.vosUserId = vo.getCallerVosUserId();
                    EngineConfig.vosUserPwd = vo.getCallerVosUserPwd();
                    EngineConfig.sipCallee = vo.getCallee();
                    EngineConfig.sipCallId = vo.getCallId();
                    succeed();
                }
                else {
                    RtcLog.error("DialPeerTask, ResultVO Failed:" + res);
                    // For example, a 200 reply with an unsuccessful result yields FYError(302030,
                    // resultMsg) rather than an HTTP message.
                    fail(new FYError(302030, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("DialPeerTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302030, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("DialPeerTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302030, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("DialPeerTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302030, "Invalid data"));
        }
        catch (Exception ex) {
            RtcLog.error("DialPeerTask, Exception:" + ex.getMessage());
            fail(new FYError(302030, "Error:" + ex.getMessage()));
        }
    }
}

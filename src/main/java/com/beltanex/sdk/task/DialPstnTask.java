/*
 * Places a call from an app user to a phone number: posts the callee number, caller user id,
 * display string and option fields to the PSTN-dial endpoint. An accepted reply fills the caller's
 * VOS credentials and the SIP callee and call id in EngineConfig before succeed runs; every other
 * outcome is reported through fail with code 302050.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.DialPstnVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class DialPstnTask extends BaseTask {
    private String calleePhoneNumber;
    private String callerUserId;
    /**
     * Sent unchanged under the single key "display", whereas the dial-back task has separate
     * caller and callee display fields.
     */
    private String display;
    private FYOptionData option;

    DialPstnTask(int taskId, TaskListener2 listener, String calleePhoneNumber, String callerUserId, String display, FYOptionData option) {
        super(taskId, listener);
        this.calleePhoneNumber = calleePhoneNumber;
        this.callerUserId = callerUserId;
        this.display = display;
        this.option = option;
    }

    @Override
    void execute() {
        // This log sits outside the try, so it is written even when building the request throws.
        RtcLog.debug("DialPstnTask doing()");
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.dialPstnUrl());
            req.putString("calleePhoneNumber", calleePhoneNumber);
            req.putString("callerUserId", callerUserId);
            req.putString("display", display);
            // The same option fields as the other dial tasks; maxDuration is passed to putInt as
            // it is.
            req.putInt("maxDuration", option.maxDuration);
            // isRecord becomes "Y" for true and "N" for false.
            req.putString("isRecord", (option.isRecord ? "Y" : "N"));
            req.putString("extraData", option.data);

            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("DialPstnTask, response:" + res);
            // Any status but 200, e.g. 404, skips parsing and fails with "Http response code:404".
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    DialPstnVO vo = DialPstnVO.fromJson(resultVO.getResult());
                    // These four EngineConfig fields are shared static state; a later dial or join
                    // task overwrites them.
                    EngineConfig.vosUserId = vo.getCallerVosUserId();
                    EngineConfig.vosUserPwd = vo.getCallerVosUserPwd();
                    EngineConfig.sipCallee = vo.getCallee();
                    EngineConfig.sipCallId = vo.getCallId();
                    succeed();
                }
                else {
                    RtcLog.error("DialPstnTask, ResultVO Failed:" + res);
                    fail(new FYError(302050, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("DialPstnTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302050, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            // I/O problems from ApiSender.send end here with the fixed message "IO error"; the
            // exception text goes only to the log.
            RtcLog.error("DialPstnTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302050, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("DialPstnTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302050, "Invalid data"));
        }
        catch (Exception ex) {
            // Catches whatever the two typed handlers miss and keeps its message after the
            // "Error:" prefix.
            RtcLog.error("DialPstnTask, Exception:" + ex.getMessage());
            fail(new FYError(302050, "Error:" + ex.getMessage()));
        }
    }
}

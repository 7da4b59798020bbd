/*
 * Requests a call-back between two phone numbers: posts both numbers, their display strings and
 * the option fields to the dial-back endpoint, and on an accepted reply stores the returned
 * dial-back id as EngineConfig.sipCallId before calling succeed. Each failure path reports code
 * 302060, with the server's result message, the HTTP status, or a fixed text for I/O and JSON
 * errors.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.DialBackVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class DialBackTask extends BaseTask {
    private String calleePhoneNumber;
    private String calleeDisplay;
    private String callerPhoneNumber;
    private String callerDisplay;
    /**
     * Supplies maxDuration, the record flag and extraData; it is read without a null check, so a
     * null option ends in the generic catch.
     */
    private FYOptionData option;

    DialBackTask(int taskId, TaskListener2 listener, String calleePhoneNumber, String calleeDisplay, String callerPhoneNumber, String callerDisplay,
                 FYOptionData option) {
        super(taskId, listener);
        this.calleePhoneNumber = calleePhoneNumber;
        this.calleeDisplay = calleeDisplay;
        this.callerPhoneNumber = callerPhoneNumber;
        this.callerDisplay = callerDisplay;
        this.option = option;
    }

    @Override
    void execute() {
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.dialBackUrl());
            req.putString("calleePhoneNumber", calleePhoneNumber);
            req.putString("calleeDisplay", calleeDisplay);
            req.putString("callerPhoneNumber", callerPhoneNumber);
            req.putString("callerDisplay", callerDisplay);
            req.putInt("maxDuration", this.option.maxDuration);
            // The boolean is sent as the text "Y" or "N", as in the other dial tasks.
            req.putString("isRecord", this.option.isRecord ? "Y" : "N");
            req.putString("extraData", this.option.data);
            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("DialBackTask, response:" + res);
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    DialBackVO vo = DialBackVO.fromJson(resultVO.getResult());
                    // Only sipCallId is touched here; the VOS and TCP credentials in EngineConfig
                    // stay as earlier tasks left them.
                    EngineConfig.sipCallId = vo.getDialBackId();
                    succeed();
                }
                else {
                    RtcLog.error("DialBackTask, ResultVO Failed:" + res);
                    // A 200 reply whose result is not a success reports the server's own message
                    // rather than a fixed text.
                    fail(new FYError(302060, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("DialBackTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302060, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("DialBackTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302060, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("DialBackTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302060, "Invalid data"));
        }
        catch (Exception ex) {
            // Last in the chain, so it only sees exceptions that are neither IOException nor
            // JSONException; their message gets the "Error:" prefix.
            RtcLog.error("DialBackTask, Exception:" + ex.getMessage());
            fail(new FYError(302060, "Error:" + ex.getMessage()));
        }
    }

}

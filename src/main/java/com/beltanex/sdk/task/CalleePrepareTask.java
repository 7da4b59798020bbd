/*
 * Posts the callee user id to the callee-prepare endpoint and, on an accepted reply, copies the
 * returned VOS credentials, SIP online time and TCP credentials into the static EngineConfig
 * fields before reporting success. Every failure, whether an HTTP status, a rejected result, an
 * I/O or JSON error, or any other exception, is reported through fail with code 302040 and a
 * message that tells the cases apart.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.CalleePrepareVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class CalleePrepareTask extends BaseTask {
    private String calleeUserId;

    CalleePrepareTask(int taskId, TaskListener2 listener, String calleeUserId) {
        super(taskId, listener);
        this.calleeUserId = calleeUserId;
    }

    @Override
    void execute() {
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.calleePrepareUrl());
            req.putString("calleeUserId", calleeUserId);
            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("CalleePrepareTask, response:" + res);
            // Only status 200 counts as a reply to read; any other, e.g. 500, is reported as "Http
            // response code:500".
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    // Parsing happens before any assignment, so if fromJson throws, EngineConfig
                    // keeps its earlier values and the JSON handler reports "Invalid data".
                    CalleePrepareVO vo = CalleePrepareVO.fromJson(resultVO.getResult());
                    EngineConfig.vosUserId = vo.getVosUserId();
                    EngineConfig.vosUserPwd = vo.getVosUserPwd();
                    EngineConfig.sipOnlineTime = vo.getSipOnlineTime();
                    EngineConfig.tcpUserId = vo.getTcpUserId();
                    EngineConfig.tcpPwd = vo.getTcpPwd();
                    // The config fields are written first so the listener, once called, can read
                    // the new credentials.
                    succeed();
                }
                else {
                    RtcLog.error("CalleePrepareTask, ResultVO Failed:" + res);
                    fail(new FYError(302040, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("CalleePrepareTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302040, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("CalleePrepareTask, IO_Exception: " + ex.getMessage());
            fail(new FYError(302040, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("CalleePrepareTask, JSON_Exception: " + ex.getMessage());
            fail(new FYError(302040, "Invalid data"));
        }
        catch (Exception ex) {
            // Catches anything not caught above and puts its message into the error text.
            RtcLog.error("CalleePrepareTask, Exception: " + ex.getMessage());
            fail(new FYError(302040, "error:" + ex.getMessage()));
        }
    }

}

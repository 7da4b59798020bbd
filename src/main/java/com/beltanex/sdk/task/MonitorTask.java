/*
 * Requests to monitor a channel for a user: posts channel id and user id to the monitor endpoint
 * and, on an accepted reply, stores only the returned TCP user id and password in EngineConfig
 * before calling succeed. Every failure is reported with code 302070.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.MonitorVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class MonitorTask extends BaseTask {
    private String channelId;
    private String userId;

    MonitorTask(int taskId, TaskListener2 listener, String channelId, String userId) {
        super(taskId, listener);
        this.channelId = channelId;
        this.userId = userId;
    }

    @Override
    void execute() {
        try {
            // No option data is sent, unlike the dial and join tasks.
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.monitorUrl());
            req.putString("channelId", channelId);
            req.putString("userId", userId);
            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("MonitorTask, response:" + res);
            // Only status 200 leads to parsing; other statuses fail with their number in the
            // message.
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    MonitorVO vo = MonitorVO.fromJson(resultVO.getResult());
                    // The VOS and SIP fields are left untouched; only the two TCP fields change.
                    EngineConfig.tcpUserId = vo.getTcpUserId();
                    EngineConfig.tcpPwd = vo.getTcpPwd();
                    succeed();
                }
                else {
                    RtcLog.error("MonitorTask, ResultVO Failed:" + res);
                    // The server's result message is passed on as the error text.
                    fail(new FYError(302070, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("MonitorTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302070, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("MonitorTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302070, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("MonitorTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302070, "Invalid data"));
        }
        catch (Exception ex) {
            // Runtime exceptions not caught above also end here, with "Error:" and their message.
            RtcLog.error("MonitorTask, Exception:" + ex.getMessage());
            fail(new FYError(302070, "Error:" + ex.getMessage()));
        }
    }
}

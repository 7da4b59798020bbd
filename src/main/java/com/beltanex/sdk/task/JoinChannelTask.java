/*
 * Joins an existing channel as the caller: posts the caller user id, channel id and option fields
 * to the join-channel endpoint. An accepted reply sets six EngineConfig fields, the caller's VOS
 * credentials, the SIP callee and call id, and the TCP user id and password, the most of any task
 * here, then calls succeed; all failures use code 302010.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.JoinChannelVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class JoinChannelTask extends BaseTask {
    private String channelId;
    private String callerUserId;
    /**
     * Dereferenced in execute for maxDuration, isRecord and data; no null check is made.
     */
    private FYOptionData option;

    JoinChannelTask(int taskId, TaskListener2 listener, String channelId, String callerUserId, FYOptionData option) {
        super(taskId, listener);
        this.callerUserId = callerUserId;
        this.channelId = channelId;
        this.option = option;
    }

    @Override
    void execute() {
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.joinChannelUrl());
            req.putString("callerUserId", callerUserId);
            req.putString("channelId", channelId);
            req.putInt("maxDuration", option.maxDuration);
            req.putString("isRecord", option.isRecord?"Y":"N");
            req.putString("extraData", option.data);

            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("JoinChannelTask, response:" + res);
            // Non-200 statuses are not parsed; the status number is put into the error text.
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    // If parsing throws, none of the six fields below changes and the JSON handler
                    // reports "Invalid data".
                    JoinChannelVO vo = JoinChannelVO.fromJson(resultVO.getResult());
                    EngineConfig.vosUserId = vo.getCallerVosUserId();
                    EngineConfig.vosUserPwd = vo.getCallerVosUserPwd();
                    EngineConfig.sipCallee = vo.getCallee();
                    EngineConfig.sipCallId = vo.getCallId();
                    // TCP credentials are set alongside the SIP ones, as MonitorTask and
                    // CalleePrepareTask also do.
                    EngineConfig.tcpUserId = vo.getTcpUserId();
                    EngineConfig.tcpPwd = vo.getTcpPwd();
                    succeed();
                }
                else {
                    RtcLog.error("JoinChannelTask, ResultVO Failed:" + res);
                    // For example, a 200 reply with a rejected result gives FYError(302010,
                    // resultMsg).
                    fail(new FYError(302010, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("JoinChannelTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302010, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("JoinChannelTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302010, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("JoinChannelTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302010, "Invalid data"));
        }
        catch (Exception ex) {
            // Catches what the IOException and JSONException handlers miss, keeping its message
            // after "Error:".
            RtcLog.error("JoinChannelTask, Exception:" + ex.getMessage());
            fail(new FYError(302010, "Error:" + ex.getMessage()));
        }
    }

}

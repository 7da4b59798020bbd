/*
 * Sends a mute change for a user in a channel, posting channel id, user id, user type and an
 * enable flag, and reports the result through succeed or fail with code 302020. No EngineConfig
 * state is read or written.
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

class MuteTask extends BaseTask {
    private String channelId;
    private String userId;
    private String enable;
    private String userType;

    MuteTask(int taskId, TaskListener2 listener, String channelId, String userId, String userType, boolean enable) {
        super(taskId, listener);
        this.channelId = channelId;
        this.userId = userId;
        this.userType = userType;
        // The flag is converted once in the constructor to "Y" or "N", the same text form the dial
        // tasks use for isRecord.
        this.enable = enable ? "Y" : "N";
    }

    @Override
    void execute() {
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.muteUrl());
            req.putString("channelId", channelId);
            req.putString("userId", userId);
            req.putString("userType", userType);
            req.putString("enable", enable);
            ApiResponse res = ApiSender.send(req);
            RtcLog.debug("MuteTask, response:" + res);
            // Status 200 is needed before the result is even read; e.g. 403 fails with "Http
            // response code:403".
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    // Success carries no payload; nothing from the result is parsed.
                    succeed();
                }
                else {
                    RtcLog.error("MuteTask, ResultVO Failed:" + res);
                    // A rejected result passes the server's message through unchanged.
                    fail(new FYError(302020, resultVO.getResultMsg()));
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("MuteTask, ResCode_Not_200, code:" + code);
                fail(new FYError(302020, "Http response code:" + code));
            }
        }
        catch (IOException ex) {
            RtcLog.error("MuteTask, IO_Exception:" + ex.getMessage());
            fail(new FYError(302020, "IO error"));
        }
        catch (JSONException ex) {
            RtcLog.error("MuteTask, JSON_Exception:" + ex.getMessage());
            fail(new FYError(302020, "Invalid data"));
        }
        catch (Exception ex) {
            // Catches anything the typed handlers miss and prefixes its message with "Error:".
            RtcLog.error("MuteTask, Exception:" + ex.getMessage());
            fail(new FYError(302020, "Error:" + ex.getMessage()));
        }
    }

}

/*
 * Holds the caller's vos user id and password, a call id and the callee, plus a tcpUserId and
 * tcpPwd pair, all parsed from one JSON string. The fields are set only in fromJson.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinChannelVO {
    private String callerVosUserId;
    private String callerVosUserPwd;
    private String callId;
    private String callee;
    private String tcpUserId;
    private String tcpPwd;

    public String getCallerVosUserId() {
        return callerVosUserId;
    }

    public String getCallerVosUserPwd() {
        return callerVosUserPwd;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallee() {
        return callee;
    }

    public String getTcpUserId() {
        return tcpUserId;
    }

    public String getTcpPwd() {
        return tcpPwd;
    }

    /**
     * All six keys are required; a missing one makes getString throw JSONException, so a caller
     * gets either a complete object or an exception.
     */
    public static JoinChannelVO fromJson(String jsonString)throws JSONException{
        JoinChannelVO vo = new JoinChannelVO();
        JSONObject json = new JSONObject(jsonString);
        vo.callerVosUserId = json.getString("callerVosUserId");
        vo.callerVosUserPwd = json.getString("callerVosUserPwd");
        vo.callId = json.getString("callId");
        vo.callee = json.getString("callee");
        vo.tcpUserId = json.getString("tcpUserId");
        vo.tcpPwd = json.getString("tcpPwd");
        return vo;
    }

    @Override
    public String toString() {
        // Prints all six fields quoted, in declaration order.
        return "JoinChannelVO{" +
                "callerVosUserId='" + callerVosUserId + '\'' +
                ", callerVosUserPwd='" + callerVosUserPwd + '\'' +
                ", callId='" + callId + '\'' +
                ", callee='" + callee + '\'' +
                ", tcpUserId='" + tcpUserId + '\'' +
                ", tcpPwd='" + tcpPwd + '\'' +
                '}';
    }
}

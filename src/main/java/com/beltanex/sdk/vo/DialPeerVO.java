/*
 * Holds the caller's vos user id and password, a call id and the callee, all read from JSON by
 * fromJson and exposed only through getters.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class DialPeerVO {
    private String callerVosUserId;
    private String callerVosUserPwd;
    private String callId;
    private String callee;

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

    /**
     * All four keys are required; a missing one makes getString throw JSONException before any
     * object is returned.
     */
    public static DialPeerVO fromJson(String jsonString)throws JSONException{
        DialPeerVO vo = new DialPeerVO();
        JSONObject json = new JSONObject(jsonString);
        vo.callerVosUserId = json.getString("callerVosUserId");
        vo.callerVosUserPwd = json.getString("callerVosUserPwd");
        vo.callId = json.getString("callId");
        vo.callee = json.getString("callee");
        return vo;
    }

    @Override
    public String toString() {
        // Prints all four fields unquoted in declaration order.
        return "DialPeerVO[" +
                "callerVosUserId=" + callerVosUserId +
                ", callerVosUserPwd=" + callerVosUserPwd +
                ", callId=" + callId +
                ", callee=" + callee +
                ']';
    }
}

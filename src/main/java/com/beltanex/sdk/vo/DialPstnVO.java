/*
 * Holds the caller's vos user id and password, a call id and the callee parsed from JSON; its keys
 * and rules match DialPeerVO, but it is a separate type.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class DialPstnVO {
    private String callerVosUserId;
    private String callerVosUserPwd;
    private String callId;
    private String callee;

    public String getCallerVosUserId() {
        return this.callerVosUserId;
    }

    public String getCallerVosUserPwd() {
        return this.callerVosUserPwd;
    }

    public String getCallId() {
        return this.callId;
    }

    public String getCallee() {
        return callee;
    }

    /**
     * All four keys are required; if any is missing, getString throws JSONException and no object
     * is returned.
     */
    public static DialPstnVO fromJson(String jsonString)throws JSONException{
        DialPstnVO vo = new DialPstnVO();
        JSONObject json = new JSONObject(jsonString);
        vo.callerVosUserId = json.getString("callerVosUserId");
        vo.callerVosUserPwd = json.getString("callerVosUserPwd");
        vo.callId = json.getString("callId");
        vo.callee = json.getString("callee");
        return vo;
    }

    @Override
    public String toString() {
        // Prints all four fields unquoted, wrapped in square brackets.
        return "DialPstnVO[" +
                "callerVosUserId=" + callerVosUserId +
                ", callerVosUserPwd=" + callerVosUserPwd +
                ", callId=" + callId +
                ", callee=" + callee +
                "]";
    }
}

/*
 * Holds sipOnlineTime and two user-id/password pairs parsed from a JSON string; the fields are set
 * only in fromJson and exposed through getters.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class CalleePrepareVO {

    private long sipOnlineTime;
    private String vosUserId;
    private String vosUserPwd;
    private String tcpUserId;
    private String tcpPwd;

    public long getSipOnlineTime() {
        return sipOnlineTime;
    }

    public String getVosUserId() {
        return vosUserId;
    }

    public String getVosUserPwd() {
        return vosUserPwd;
    }

    public String getTcpUserId() {
        return tcpUserId;
    }

    public String getTcpPwd() {
        return tcpPwd;
    }

    /**
     * All five keys are required; a missing key makes getLong or getString throw JSONException, so
     * no partly filled object is returned.
     */
    public static CalleePrepareVO fromJson(String jsonString)throws JSONException{
        CalleePrepareVO vo = new CalleePrepareVO();
        JSONObject json = new JSONObject(jsonString);

        vo.sipOnlineTime = json.getLong("sipOnlineTime");
        vo.vosUserId = json.getString("vosUserId");
        vo.vosUserPwd = json.getString("vosUserPwd");
        vo.tcpUserId = json.getString("tcpUserId");
        vo.tcpPwd = json.getString("tcpPwd");
        return vo;
    }

    @Override
    public String toString() {
        // Lists all five fields in declaration order, written unquoted.
        return "CalleePrepareVO[" +
                "sipOnlineTime=" + sipOnlineTime +
                ", vosUserId=" + vosUserId +
                ", vosUserPwd=" + vosUserPwd +
                ", tcpUserId=" + tcpUserId +
                ", tcpPwd=" + tcpPwd +
                "]";
    }
}

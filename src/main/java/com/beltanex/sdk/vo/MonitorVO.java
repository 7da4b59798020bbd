/*
 * Holds only a tcpUserId and tcpPwd pair parsed from JSON, set in fromJson and read through
 * getters.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorVO {
    private String tcpPwd;
    private String tcpUserId;

    public String getTcpPwd() {
        return tcpPwd;
    }

    public String getTcpUserId() {
        return tcpUserId;
    }

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    public static MonitorVO fromJson(String jsonString)throws JSONException{
        MonitorVO vo = new MonitorVO();
        JSONObject json = new JSONObject(jsonString);
        vo.tcpPwd = json.getString("tcpPwd");
        vo.tcpUserId = json.getString("tcpUserId");
        return vo;
    }

    @Override
    public String toString() {
        return "MonitorVO{" +
                "tcpPwd='" + tcpPwd + '\'' +
                ", tcpUserId='" + tcpUserId + '\'' +
                '}';
    }

}

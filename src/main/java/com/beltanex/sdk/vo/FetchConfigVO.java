/*
 * Holds configuration settings read from a JSON string: a server time, the api, tcp and sip
 * addresses, several millisecond-style timeouts and a group of numeric and "Y/N"-style string
 * settings. fromJson sets every field. The initializers only matter for an instance made with the
 * implicit no-argument constructor.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchConfigVO {
    private long serverTime;
    private String apiAddress;
    private String tcpAddress;
    /**
     * These field defaults (2000, 10000, 1000, 20, 30, "N") survive only on an instance made with
     * the implicit constructor, because fromJson overwrites every field.
     */
    private int udpProbeTimeout = 2000;
    private String dtmfType;
    private String sipAddress;
    private int httpTimeout = 10000;
    private int sipPublishTimeout =1000;
    private String ispId;
    /**
     * Flags are kept as strings rather than booleans, with "N" as the default.
     */
    private String enableSinglePort = "N";
    private int ptime = 20;
    private int upBandWidth = 30;
    private String annexb = "N";

    public long getServerTime() {
        return serverTime;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public String getTcpAddress() {
        return tcpAddress;
    }

    public int getUdpProbeTimeout() {
        return udpProbeTimeout;
    }

    public String getDtmfType() {
        return dtmfType;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public int getSipPublishTimeout() {
        return sipPublishTimeout;
    }

    public String getIspId() {
        return ispId;
    }

    public String getEnableSinglePort() {
        return enableSinglePort;
    }

    public int getPtime() {
        return ptime;
    }

    public int getUpBandWidth() {
        return upBandWidth;
    }

    public String getAnnexb() {
        return annexb;
    }

    /**
     * Every key is required: a missing key, or a numeric key whose value cannot be read as a
     * number, throws JSONException, so the defaults never fill in for absent keys.
     */
    public static FetchConfigVO fromJson(String jsonString)throws JSONException{
        JSONObject json = new JSONObject(jsonString);
        FetchConfigVO vo = new FetchConfigVO();
        // serverTime is read with getLong, while the other numeric settings use getInt.
        vo.serverTime = json.getLong("serverTime");
        vo.apiAddress = json.getString("apiAddress");
        vo.tcpAddress = json.getString("tcpAddress");
        vo.udpProbeTimeout = json.getInt("udpProbeTimeout");
        vo.dtmfType = json.getString("dtmfType");
        vo.sipAddress = json.getString("sipAddress");
        vo.httpTimeout = json.getInt("httpTimeout");
        vo.sipPublishTimeout = json.getInt("sipPublishTimeout");
        vo.ispId = json.getString("ispId");
        vo.enableSinglePort = json.getString("enableSinglePort");
        vo.ptime = json.getInt("ptime");
        vo.upBandWidth = json.getInt("upBandWidth");
        vo.annexb = json.getString("annexb");
        return vo;
    }

    @Override
    public String toString() {
        // Quotes the string fields but not the numeric ones, so a null string prints as 'null'.
        return "FetchConfigVO{" +
                "serverTime=" + serverTime +
                ", apiAddress='" + apiAddress + '\'' +
                ", tcpAddress='" + tcpAddress + '\'' +
                ", udpProbeTimeout=" + udpProbeTimeout +
                ", dtmfType='" + dtmfType + '\'' +
                ", sipAddress='" + sipAddress + '\'' +
                ", httpTimeout=" + httpTimeout +
                ", sipPublishTimeout=" + sipPublishTimeout +
                ", ispId='" + ispId + '\'' +
                ", enableSinglePort='" + enableSinglePort + '\'' +
                ", ptime=" + ptime +
                ", upBandWidth=" + upBandWidth +
                ", annexb='" + annexb + '\'' +
                '}';
    }
}

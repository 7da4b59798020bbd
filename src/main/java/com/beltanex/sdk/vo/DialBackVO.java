/*
 * Parses a reply holding two leg call ids and a dialBackId; only dialBackId is exposed through a
 * getter.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class DialBackVO {
    private String aLegCallId;
    private String bLegCallId;
    private String dialBackId;

    public String getDialBackId(){
        return this.dialBackId;
    }

    /**
     * dialBackId is required and throws JSONException when absent, while the two leg ids use
     * optString and become an empty string when missing.
     */
    public static DialBackVO fromJson(String jsonString)throws JSONException {
        DialBackVO vo = new DialBackVO();
        JSONObject json = new JSONObject(jsonString);
        vo.aLegCallId = json.optString("aLegCallId");
        vo.bLegCallId = json.optString("bLegCallId");
        vo.dialBackId = json.getString("dialBackId");
        return vo;
    }

    @Override
    public String toString() {
        return "DialBackVO[" +
                "aLegCallId=" + aLegCallId +
                ", bLegCallId=" + bLegCallId +
                ", dialBackId=" + dialBackId +
                "]";
    }
}

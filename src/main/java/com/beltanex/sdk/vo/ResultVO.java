/*
 * Wraps a reply as a result code, a message and a result string, where only code 0 counts as
 * success.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultVO {
    /**
     * With the default of -1, an instance from the no-argument constructor reports isSuccess() as
     * false.
     */
    private int resultCode = -1;
    private String resultMsg;
    private String result;

    public ResultVO(){
    }

    public ResultVO(int resultCode, String resultMsg, String result) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.result = result;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getResult() {
        return result;
    }

    /**
     * Only the exact code 0 is success; any other value, including the default -1, is failure.
     */
    public boolean isSuccess(){
        return resultCode==0;
    }

    /**
     * All three keys are required; a missing key throws JSONException instead of returning a
     * failed ResultVO.
     */
    public static ResultVO fromJson(String jsonString) throws JSONException{
        JSONObject json = new JSONObject(jsonString);
        int resultCode = json.getInt("resultCode");
        String resultMsg = json.getString("resultMsg");
        String result   = json.getString("result");
        return new ResultVO(resultCode, resultMsg, result);
    }

    @Override
    public String toString() {
        return "ResultVO[" +
                "resultCode=" + resultCode +
                ", resultMsg=" + resultMsg +
                ", result=" + result +
                "]";
    }
}

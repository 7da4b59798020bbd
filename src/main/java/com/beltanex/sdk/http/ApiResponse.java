/*
 * Holds the status and raw body text of one reply. Only the same package can construct it. The
 * body is parsed into a ResultVO only when getResultVO is called, so a malformed body fails there
 * with JSONException, not at construction.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.vo.ResultVO;

import org.json.JSONException;

/**
 * The HTTP status and body of one API reply.
 */
public class ApiResponse {
    private final int code;
    private final String body;

    ApiResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public ResultVO getResultVO() throws JSONException {
        return ResultVO.fromJson(body);
    }

    @Override
    public String toString() {
        return "ApiResponse[code=" + code + ", body=" + body + "]";
    }
}

/*
 * Downloads engine configuration, applies it through EngineConfig.applyConfig with the given
 * Context, then tells a TaskListener whether it worked, handing it nextTask unchanged in both
 * outcomes. Unlike BaseTask, it calls the listener on whatever thread runs it, with no main-thread
 * posting, and every failure shares code 302000.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.util.Log;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.http.ApiResponse;
import com.beltanex.sdk.http.ApiSender;
import com.beltanex.sdk.http.RequestParams;
import com.beltanex.sdk.vo.FetchConfigVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;

import org.json.JSONException;

class FetchConfigTask implements Runnable {
    private final TaskListener listener;
    /**
     * Not run here; it is only handed back to the listener in both callbacks.
     */
    private final BaseTask nextTask;

    private Context context;

    FetchConfigTask(TaskListener listener, Context context, BaseTask nextTask) {
        this.listener = listener;
        this.context = context;
        this.nextTask = nextTask;
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            RequestParams req = new RequestParams(RequestParams.Method.POST, UrlBuilder.fetchConfigUrl());
            // The only task shown that sets its own timeout, 10000, on the request.
            req.setTimeout(10000);
            ApiResponse res = ApiSender.send(req);
            RtcLog.info("FetchConfigTask, response:" + res);
            if (res.getCode() == 200) {
                ResultVO resultVO = res.getResultVO();
                if (resultVO.isSuccess()) {
                    FetchConfigVO vo = FetchConfigVO.fromJson(resultVO.getResult());
                    RtcLog.trace("FetchConfigTask, result: " + vo);
                    // Config is applied before notifySuccess, so the listener sees the new
                    // settings when it is called.
                    EngineConfig.applyConfig(context, vo);
                    notifySuccess();
                }
                else {
                    RtcLog.error("FetchConfigTask, ResultVO Failed:" + res);
                    notifyFailure(resultVO.getResultMsg());
                }
            }
            else {
                int code = res.getCode();
                RtcLog.error("FetchConfigTask, ResCode_Not_200, code:" + code);
                notifyFailure("Http response code:" + code);
            }
        }
        catch (IOException ex) {
            // Besides RtcLog, the I/O failure with its stack trace goes to the Android log under
            // the tag "http".
            Log.i("http", "FetchConfigTask, IOException:", ex);
            RtcLog.error("FetchConfigTask, IO_Exception:" + ex.getMessage());
            notifyFailure("IO error");
        }
        catch (JSONException ex) {
            RtcLog.error("FetchConfigTask, JSON_Exception:" + ex.getMessage());
            notifyFailure("Invalid data");
        }
        catch (Exception ex) {
            // RtcLog.exception receives the throwable itself, not only its message.
            RtcLog.exception("FetchConfigTask, Exception:" + ex.getMessage(), ex);
            notifyFailure("Error:" + ex.getMessage());
        }
        finally {
            // In finally, so the duration is logged on every path, failures included.
            long duration = System.currentTimeMillis() - startTime;
            RtcLog.trace("FetchConfigTask finish, duration:" + duration);
        }
    }

    private void notifySuccess() {
        if (listener != null)
            listener.onSuccess(nextTask);
    }

    private void notifyFailure(String msg) {
        if (listener != null) {
            // The error is built only when a listener exists; every failure kind shares 302000 and
            // differs only in msg.
            FYError error = new FYError(302000, msg);
            listener.onFailure(nextTask, error);
        }
    }
}

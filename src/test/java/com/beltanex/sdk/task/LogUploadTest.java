/*
 * Checks the SDK's daily log file and its upload. A line logged while dialing must land in today's
 * file, and a file over 2 MB is emptied. After destroy nothing more is written, and earlier days'
 * files are uploaded only on Wi-Fi and deleted only once the server accepts them. Preparing a call
 * starts the upload, so tests dial a peer and poll the static flag UploadLogTask.executed, which
 * they clear first.
 */
package com.beltanex.sdk.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.beltanex.EngineTest;
import com.beltanex.Waits;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest extends EngineTest {

    private File today() {
        // Today's file is fyrtc_ plus the current yyyyMMdd date from NetworkUtil.formatNow, in the
        // log directory NetworkUtil gives for the app.
        return new File(NetworkUtil.getLogDir(app), "fyrtc_" + NetworkUtil.formatNow("yyyyMMdd") + ".log");
    }

    private File earlierDay(String content) throws Exception {
        // A fixed past date keeps this file apart from today's, so the SDK treats it as an earlier
        // day to upload.
        File file = new File(NetworkUtil.getLogDir(app), "fyrtc_20200101.log");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Dials a peer as an app does; the call's preparation starts the upload. */
    private void dialAndUpload() {
        // executed is static and stays true from earlier uploads, so it is cleared first;
        // otherwise the wait below would pass at once.
        UploadLogTask.executed = false;
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        Waits.until("the upload", () -> UploadLogTask.executed);
    }

    @Test
    public void aLineTheSdkLogsIsInTodaysFile() {
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        // Waits.until polls because the line may not be written yet when dialPeer returns. The
        // expected text puts the SDK version and platform between pipes, then level Info, then the
        // message.
        Waits.until("the log line", () -> new String(read(today()), StandardCharsets.UTF_8)
                .contains("|" + FYRtcEngine.getVersion() + "|android|Info|invoke dialPeer(), calleeUid=bob"));
    }

    @Test
    public void aFilePastTwoMegabytesIsEmptiedAndDestroyStopsTheWriter() throws Exception {
        // 2 * 1024 * 1024 + 1 bytes is one byte past the limit. Afterwards the file must be under
        // 100000 bytes yet hold the new dialPeer line, so it was emptied and written again.
        Files.write(today().toPath(), new byte[2 * 1024 * 1024 + 1]);
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        Waits.until("the emptied file", () -> today().length() < 100000 && new String(read(today()), StandardCharsets.UTF_8).contains("invoke dialPeer()"));

        FYRtcEngine.destroy();
        RtcLog.info("after destroy");
        // The writer gets 100 ms after destroy; the line logged after destroy must still be
        // absent.
        Waits.idle(100);
        assertFalse(new String(read(today()), StandardCharsets.UTF_8).contains("after destroy"));
    }

    @Test
    public void onWifiEarlierDaysAreUploadedWholeAndDeletedOnSuccess() throws Exception {
        useNetwork(ConnectivityManager.TYPE_WIFI);
        File old = earlierDay("line 1\nline 2\n");
        // The first upload is answered with resultCode 9, so the old file must survive it. Only
        // the second upload, with no scripted reply, may delete it.
        host.api.replyNext("/v1/uploadLog", 200, "{\"resultCode\":9,\"resultMsg\":\"full\",\"result\":\"\"}");
        dialAndUpload();
        assertTrue(old.exists());

        // The call is ended and released before dialing again, and that new dial starts the second
        // upload.
        engine.endCall();
        await("released");
        dialAndUpload();
        // The file must arrive byte for byte as written, and today's file must remain.
        assertArrayEquals("line 1\nline 2\n".getBytes(StandardCharsets.UTF_8), host.api.uploads.get("fyrtc_20200101.log"));
        assertFalse(old.exists());
        assertTrue(today().exists());
        Map<String, String> params = host.api.lastParams.get("/v1/uploadLog");
        assertEquals("app1", params.get("appId"));
        assertEquals("android", params.get("clientType"));
        assertEquals(FYRtcEngine.getVersion(), params.get("clientVersion"));
    }

    @Test
    public void offWifiNothingIsSent() throws Exception {
        // On a mobile network no /v1/uploadLog request may be made and the old file stays. No
        // event marks a skipped upload, so the test idles 200 ms before checking.
        useNetwork(ConnectivityManager.TYPE_MOBILE);
        File old = earlierDay("line\n");
        UploadLogTask.executed = false;
        engine.dialPeer("bob", "alice", null);
        await("outgoing bob alice");
        Waits.idle(200);
        assertFalse(host.api.paths.contains("/v1/uploadLog"));
        assertTrue(old.exists());
    }

    /**
     * Returns an empty array when the file is missing or unreadable, so polling conditions see no
     * text instead of throwing.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}

/*
 * Tests the task layer under the engine directly through TaskExecutor, with a new Host made in
 * setUp and stopped in tearDown. Every task reports to one TaskListener2, which stores the task id
 * on success or the FYError on failure in heard. next waits for the oldest entry and removes it.
 * The tests check that the first task fetches config first and copies its values into
 * EngineConfig, that config is fetched again only after the network type changes, and how HTTP
 * status, a non-zero resultCode and missing result keys become errors.
 */
package com.beltanex.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltanex.Waits;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private Host host;
    private Application app;
    /**
     * Task callbacks write this list and next reads it from the test thread, hence a copy-on-write
     * list.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<Object>();
    private final TaskListener2 listener = new TaskListener2() {
        @Override
        public void onSuccess(int taskId, BaseTask task) {
            heard.add(taskId);
        }

        @Override
        public void onError(int taskId, FYError error) {
            heard.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Takes results oldest first, so each assertion matches the task that reported in that order.
     */
    private Object next() {
        Waits.until("a task's result", () -> !heard.isEmpty());
        return heard.remove(0);
    }

    /**
     * Runs a dialPeer that must fail. If it succeeds, next returns an Integer and the cast throws,
     * which fails the test.
     */
    private FYError dialPeerError() {
        TaskExecutor.dialPeer(listener, app, "bob", "alice", null);
        return (FYError) next();
    }

    private void useNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected network of the given type as the active one in Robolectric's
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void firstTaskFetchesTheConfigThenRunsAndStoresItsValues() throws Exception {
        TaskExecutor.dialPeer(listener, app, "bob", "alice", null);
        // 14 is the id dialPeer reports on success; joinChannel reports 12 and dialBack 16 further
        // down.
        assertEquals(14, next());
        assertEquals(List.of("/v1/fetchConfig", "/v1/dialPeer"), host.api.paths);
        // Values from the fetched config land in static EngineConfig fields; serverHost, for
        // example, equals the host API's own address.
        assertEquals(host.api.address(), EngineConfig.serverHost);
        assertEquals(host.api.config.getString("tcpAddress"), EngineConfig.tcpAddress);
        assertEquals(host.api.config.getString("sipAddress"), EngineConfig.sipAddress);
        assertEquals("2833", EngineConfig.dtmfType);
        assertEquals(40, EngineConfig.ptime);
        assertEquals(24, EngineConfig.bandWidth);
        assertTrue(EngineConfig.singlePort);
        assertEquals(false, EngineConfig.annexb);
        // sipCallee is "u" plus the callee uid for a peer dial, as in ubob, and "conf" plus the
        // channel id for joinChannel, as in confch1.
        assertEquals("ubob", EngineConfig.sipCallee);
        assertTrue(EngineConfig.sipCallId.startsWith("call"));
        Map<String, String> sent = host.api.lastParams.get("/v1/dialPeer");
        assertEquals("bob", sent.get("calleeUserId"));
        assertEquals("alice", sent.get("callerUserId"));

        TaskExecutor.joinChannel(listener, app, "ch1", "alice", null);
        assertEquals(12, next());
        assertEquals("confch1", EngineConfig.sipCallee);
        assertEquals("alice", EngineConfig.tcpUserId);
        assertTrue(EngineConfig.tcpPwd.startsWith("tcp"));
    }

    @Test
    public void configIsFetchedAgainOnlyWhenTheNetworkTypeChanges() {
        useNetwork(ConnectivityManager.TYPE_MOBILE);
        // Two dialBacks on the same mobile network share one config fetch. After the switch to
        // Wi-Fi, the fourth request, at index 3, is a fetch again.
        TaskExecutor.dialBack(listener, app, "1380000", "B", "1390000", "A", null);
        assertEquals(16, next());
        TaskExecutor.dialBack(listener, app, "1380000", "B", "1390000", "A", null);
        assertEquals(16, next());
        assertEquals(List.of("/v1/fetchConfig", "/v1/dialBack", "/v1/dialBack"), host.api.paths);

        useNetwork(ConnectivityManager.TYPE_WIFI);
        TaskExecutor.dialBack(listener, app, "1380000", "B", "1390000", "A", null);
        assertEquals(16, next());
        assertEquals("/v1/fetchConfig", host.api.paths.get(3));
    }

    @Test
    public void aFailedConfigFetchFailsTheWaitingTask() {
        // A 503 on the config fetch fails the waiting dialPeer with 302000, and the dial request
        // itself is never sent.
        host.api.replyNext("/v1/fetchConfig", 503, "down");
        FYError error = dialPeerError();
        assertEquals(302000, error.getCode());
        assertEquals(List.of("/v1/fetchConfig"), host.api.paths);
    }

    @Test
    public void theTasksReportHttpStatusResultCodeAndMissingKeys() {
        // The first dialPeer fetches the config, so the failures after it concern only the dial
        // request.
        TaskExecutor.dialPeer(listener, app, "bob", "alice", null);
        assertEquals(14, next());

        host.api.replyNext("/v1/dialPeer", 500, "oops");
        FYError error = dialPeerError();
        assertEquals(302030, error.getCode());
        assertEquals("Http response code:500", error.getMsg());

        // HTTP 200 with the non-zero resultCode 7 reports the server's resultMsg as the error
        // message.
        host.api.replyNext("/v1/dialPeer", 200, "{\"resultCode\":7,\"resultMsg\":\"no credit\",\"result\":\"\"}");
        assertEquals("no credit", dialPeerError().getMsg());

        // resultCode 0 with a result that holds only callId lacks keys the task reads, which
        // yields "Invalid data".
        host.api.replyNext("/v1/dialPeer", 200, "{\"resultCode\":0,\"resultMsg\":\"ok\",\"result\":{\"callId\":\"c1\"}}");
        assertEquals("Invalid data", dialPeerError().getMsg());
    }
}

/*
 * Keeps one PomeloClient connection open and turns "onConference" pushes into events for the SDK's
 * event handler. startRecvTcpMsg copies the address and credentials from EngineConfig. It then
 * logs in through ConnectorRoute when a connector host and port are already cached, or asks
 * GateRoute for them. onGateAddress connects, and EV_CONNECTED starts the login. Each conference
 * push is acknowledged, filtered by msgId and channel, then handed to DispatchHandler.
 * reconnectWhenDisconnect links onLoginRequired to the next EV_DISCONNECT, and destroy drops the
 * singleton so getInstance builds a new client afterwards.
 */
package com.beltanex.sdk.tcp;

import android.text.TextUtils;

import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.SdkContext;
import com.beltanex.sdk.engine.EngineConfig;
import com.beltanex.sdk.engine.NetworkUtil;

import java.util.LinkedList;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class TcpManager implements PomeloClient.EventHandler, ConnectorRoute.LoginListener, GateRoute.GateListener {
    /**
     * Set to null by destroy, so the next getInstance constructs a fresh manager and client.
     */
    private static TcpManager instance;
    private PomeloClient pomeloClient;
    private int eventHandlerId;
    private boolean reconnectWhenDisconnect = false;
    /**
     * gateAddress, userId and tcpPwd are copied from EngineConfig by startRecvTcpMsg;
     * connectorHost and connectorPort come from the gate and survive until clearConnectorAddress
     * runs.
     */
    private String gateAddress, connectorHost, userId, tcpPwd;
    private int connectorPort;
    /**
     * Recently handled conference msgIds, oldest at the head; trimmed by trimMsgIdCache and
     * emptied on each startRecvTcpMsg.
     */
    private LinkedList<String> msgIdQueue;
    private DispatchHandler router;

    public static TcpManager getInstance() {
        if (instance == null) {
            instance = new TcpManager();
        }
        return instance;
    }

    /**
     * libInit runs before the client is created, and the id returned by addEventHandler is kept so
     * destroy can unregister this object.
     */
    private TcpManager() {
        PomeloClient.libInit(SdkContext.context, null, null);
        pomeloClient = new PomeloClient();
        pomeloClient.init(false, false, null, 3);
        eventHandlerId = pomeloClient.addEventHandler(this);
        msgIdQueue = new LinkedList<>();
        router = new DispatchHandler();
    }

    /**
     * Returns the singleton so calls can be chained; the handler itself is stored in the router,
     * which is what dispatches events to it.
     */
    public TcpManager setEventHandler(FYRtcEventHandler fyRtcEventHandler) {
        this.router.setEventHandler(fyRtcEventHandler);
        return instance;
    }

    public void destroy() {
        // Unregisters, destroys the client and cleans up the library; the finally block drops both
        // the client and the singleton even if one of these steps throws.
        try {
            if (pomeloClient != null) {
                pomeloClient.rmEventHandler(eventHandlerId);
                int res = pomeloClient.destroy();
                RtcLog.debug("[tcp] doDestroy res=" + res);
            }
            PomeloClient.libCleanup();
        } catch (Exception e) {
            RtcLog.error("[tcp] TcpManager, doDestroy error:" + e.getMessage());
        } finally {
            pomeloClient = null;
            instance = null;
        }
    }

    /**
     * Package-private accessors; both stay null until startRecvTcpMsg has passed its three checks.
     */
    String getUserId() {
        return userId;
    }

    String getTcpPwd() {
        return tcpPwd;
    }

    /**
     * If the address, user id or password in EngineConfig is empty, it only logs and returns
     * without touching any state.
     */
    public void startRecvTcpMsg() {
        RtcLog.info("[tcp] TcpManager, startRecvTcpMsg()");
        if (TextUtils.isEmpty(EngineConfig.tcpAddress)) {
            RtcLog.warn("[tcp] TcpManager, startRecvTcpMsg(), address is empty.");
            return;
        }
        if (TextUtils.isEmpty(EngineConfig.tcpUserId)) {
            RtcLog.warn("[tcp] TcpManager, startRecvTcpMsg(), mTcpUserId is empty.");
            return;
        }
        if (TextUtils.isEmpty(EngineConfig.tcpPwd)) {
            RtcLog.warn("[tcp] TcpManager, startRecvTcpMsg(), mTcpPwd is empty.");
            return;
        }
        gateAddress = EngineConfig.tcpAddress;
        userId = EngineConfig.tcpUserId;
        tcpPwd = EngineConfig.tcpPwd;

        if (isConnectorAddressValid()) {
            ConnectorRoute.getInstance().login(pomeloClient, this);
        } else {
            GateRoute.getInstance().fetchAddress(gateAddress, this);
        }


        // The duplicate cache is emptied on every start, so a msgId seen in an earlier session is
        // handled again.
        if (msgIdQueue != null && !msgIdQueue.isEmpty()) {
            msgIdQueue.clear();
        }
    }


    /**
     * Accepts ports 1 to 65534 with a non-empty host; port 0, the cleared value, sends
     * startRecvTcpMsg to the gate instead.
     */
    private boolean isConnectorAddressValid() {
        return !TextUtils.isEmpty(connectorHost) && (connectorPort > 0) && (connectorPort < 65535);
    }

    private void clearConnectorAddress() {
        connectorHost = null;
        connectorPort = 0;
    }


    /**
     * Discarding the cached connector first means a later startRecvTcpMsg also goes through the
     * gate until onGateAddress stores a new one.
     */
    void fetchConnectorAddress() {
        RtcLog.debug("[tcp] fetchConnectorAddress, cleanTcpAddress and fetch Connector from Gate");
        clearConnectorAddress();
        GateRoute.getInstance().fetchAddress(gateAddress, this);
    }



    /**
     * Caches the address for reconnects and later starts; login is not sent here but on the
     * EV_CONNECTED that follows.
     */
    @Override
    public void onGateAddress(String host, int port) {
        RtcLog.info("[tcp] TcpManager, GateRouteSuccess, get address=" + host + ":" + port);
        connectorHost = host;
        connectorPort = port;
        pomeloClient.connect(connectorHost, connectorPort);
    }

    @Override
    public void onGateFailed() {
        RtcLog.debug("[tcp] TcpManager, GateRouteFailure, reconnect gate later");
        // No retry happens here; recovery is left to the router's scheduled check.
        router.scheduleRetryCheck();
    }

    @Override
    public void onLoginRequired() {
        RtcLog.info("[tcp] TcpManager, onConnectorRouteNeedReconnect");
        // The flag makes the coming disconnect event (EV_DISCONNECT) reconnect to the same connector;
        // without it a disconnect is final.
        reconnectWhenDisconnect = true;
        pomeloClient.disconnect();
    }

    /**
     * Callback from PomeloClient; ev chooses the step, and route and msg matter only for pushes
     * and logging.
     */
    @Override
    public void handle(int ev, String route, String msg) {
        String evString = PomeloClient.evToStr(ev);
        switch (ev) {
            case PomeloClient.EV_CONNECTED:
                RtcLog.info("[tcp] TcpManager, tcp Connected");
                ConnectorRoute.getInstance().login(pomeloClient, this);
                break;
            case PomeloClient.EV_USER_DEFINED_PUSH:
                if ("onConference".equals(route)) {
                    handleConferenceMsg(msg);
                } else {
                    RtcLog.warn("[tcp] TcpManager, tcp ev=" + evString + "(" + ev + "), route is not onConference, route=" + route);
                }
                break;
            case PomeloClient.EV_DISCONNECT:
                RtcLog.info("[tcp] TcpManager, tcp Disconnect");
                if (reconnectWhenDisconnect) {
                    RtcLog.info("[tcp] TcpManager, ReconnectWhenDisconnect=true, reconnect");
                    reconnectWhenDisconnect = false;
                    // Reuses the cached connector, so this path goes through neither the gate nor
                    // startRecvTcpMsg.
                    pomeloClient.connect(connectorHost, connectorPort);
                }
                break;
            case PomeloClient.EV_KICKED_BY_SERVER:
                RtcLog.warn("[tcp] TcpManager, Kicked By Connector, goto GateRoute.");
                // Does not reconnect directly; the router's timeout check takes over.
                router.scheduleTimeoutCheck();
                break;
            case PomeloClient.EV_CONNECT_FAILED:
                RtcLog.error("[tcp] TcpManager, ConnectFailed, goto GateRoute.");
                // Closes the client, clears the cached connector and asks the gate for a new
                // address, which onGateAddress then connects to.
                pomeloClient.disconnect();
                fetchConnectorAddress();
                break;
            // These raw event codes are only logged, with their names from evToStr.
            case 2:
            case 6:
            case 7:
                RtcLog.warn("[tcp] TcpManager, tcp ev=" + evString + "(" + ev + "), msg=" + msg + ", route=" + route);
                break;
            default:
                break;
        }
    }

    /**
     * 处理会议信令
     *
     * @param body 信令内容 json
     */
    private void handleConferenceMsg(String body) {
        RtcLog.info("[tcp] TcpManager, handleConferenceMsg: " + body);
        try {
            JSONObject jsonObject = new JSONObject(body);
            // A missing msgId throws, so the catch below drops the message without sending an ack.
            String msgId = jsonObject.getString("msgId");

            // The ack goes out before any filtering, so duplicates, messages for other channels
            // and messages that arrive with no channel set are all acknowledged.
            sendAckRequest(msgId);

            if (TextUtils.isEmpty(EngineConfig.channelId)) {
                RtcLog.warn("[tcp] handleConferenceMsg, channelId is empty, return.");
                return;
            }

            // A msgId is cached only after the channelId check passes, so messages that arrive
            // while no channel is set are not remembered.
            if (msgIdQueue.contains(msgId)) {
                RtcLog.warn("[tcp] handleConferenceMsg, MsgIdCache contains " + msgId + ", ignore.");
                return;
            }

            msgIdQueue.add(msgId);
            trimMsgIdCache();

            // The msgId is already cached at this point, so a repeated message for another channel
            // is dropped as a duplicate before this comparison.
            String receivedChannelId = jsonObject.getString("conferenceId");
            String currentChannelId = EngineConfig.channelId;
            if (!receivedChannelId.equals(currentChannelId)) {
                RtcLog.warn("[tcp] TcpManager, ChannelId not match, Cur=[" + currentChannelId + "], Recv=[" + receivedChannelId + "]");
                return;
            }

            router.dispatchEvent(jsonObject);
        } catch (Exception e) {
            RtcLog.error("[tcp] TcpManager, handleConferenceMsg error: " + e.getMessage());
        }
    }

    /**
     * Once the queue holds more than 200 ids it drops the 100 oldest: at 201 entries, 100 pops
     * from the head leave 101.
     */
    private void trimMsgIdCache() {
        int maxSize = 200;
        if (msgIdQueue.size() > maxSize) {
            int removeCount = maxSize / 2;
            RtcLog.verbose("checkMsgQueueState, MsgIdQueue full, remove count: " + removeCount);
            for (int i = 0; i < removeCount; i++) {
                msgIdQueue.pop();
            }
        }
    }


    /**
     * Any failure while building or sending the ack is only logged, and the push is still
     * processed.
     */
    private void sendAckRequest(String msgId) {
        try {
            RtcLog.verbose("[tcp] TcpManager, sendAckRequest msgId=" + msgId);
            JSONObject json = new JSONObject();
            json.put("msgId", msgId);
            json.put("from", userId);
            json.put("time", NetworkUtil.getCurrentTime());
            pomeloClient.request("channel.channelHandler.ack", json.toString(), 10, ackCallback);
        } catch (Exception e) {
            RtcLog.error("[tcp] TcpManager, sendAckRequest error:" + e.getMessage());
        }
    }

    /**
     * The ack response is only logged; neither the result code nor the reply changes any state.
     */
    private PomeloClient.RequestCallback ackCallback = new PomeloClient.RequestCallback() {
        @Override
        public void handle(int rc, String resp) {
            String rcStr = PomeloClient.rcToStr(rc);
            RtcLog.verbose("[tcp] AckCallback, " + rcStr + "(" + rc + "), resp=" + resp);
        }
    };

}

/*
 * Stand-in for the Pomelo gate and connector servers (see STUBS in README), on 127.0.0.1, in the
 * framing of the PomeloClient stand-in: one JSON object a line. The gate names the connector; the
 * connector logs in the TCP accounts the API stand-in issued, lists the channel's members, takes
 * acks and pushes the channel's events (route onConference).
 */
package com.beltanex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PomeloServer {

    /** One client connection and, once logged in, its account and channel. */
    private class Session {
        final Socket socket;
        volatile String uid;
        volatile String conferenceId;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(JSONObject msg) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                // the client went away
            }
        }
    }

    private final int gatePort;
    private volatile ServerSocket gate;
    private final ServerSocket connector;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final AtomicInteger msgIds = new AtomicInteger();
    private volatile ApiServer memberLists;
    private volatile Integer nextLoginCode;
    private volatile Integer nextQueryCode;

    /** Successful logins so far, and the msgId of every ack received. */
    public final AtomicInteger logins = new AtomicInteger();
    public final List<String> acks = new CopyOnWriteArrayList<String>();

    public PomeloServer() throws Exception {
        connector = listen(0);
        gate = listen(0);
        gatePort = gate.getLocalPort();
    }

    void setMemberLists(ApiServer api) {
        memberLists = api;
    }

    public String gateAddress() {
        return "127.0.0.1:" + gatePort;
    }

    void addAccount(String uid, String pwd) {
        accounts.put(uid, pwd);
    }

    /** The next login is answered with this resultCode. */
    public void answerNextLogin(int resultCode) {
        nextLoginCode = resultCode;
    }

    /** The next gate query is answered with this resultCode and no address. */
    public void answerNextQuery(int resultCode) {
        nextQueryCode = resultCode;
    }

    /** Closes the gate, so that it can't be reached, until startGate(). */
    public void stopGate() throws Exception {
        gate.close();
    }

    public void startGate() throws Exception {
        gate = listen(gatePort);
    }

    public void stop() throws Exception {
        gate.close();
        connector.close();
        for (Session s : sessions) {
            s.socket.close();
        }
    }

    private ServerSocket listen(int port) throws Exception {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Session s = new Session(server.accept());
                    sessions.add(s);
                    Thread reader = new Thread(() -> serve(s), "pomelo-server");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (Exception e) {
                // closed
            }
        }, "pomelo-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private void serve(Session s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject req = new JSONObject(line);
                JSONObject body = new JSONObject(req.getString("body"));
                JSONObject reply = new JSONObject().put("resultCode", 0);
                String route = req.getString("route");
                boolean loggedIn = false;
                if ("gate.gateHandler.queryEntry".equals(route)) {
                    Integer code = nextQueryCode;
                    nextQueryCode = null;
                    if (code != null) {
                        reply.put("resultCode", code).put("resultMsg", "query refused");
                    } else {
                        reply.put("result", new JSONObject().put("host", "127.0.0.1").put("port", connector.getLocalPort()));
                    }
                } else if ("connector.entryHandler.enter".equals(route)) {
                    Integer code = nextLoginCode;
                    nextLoginCode = null;
                    if (code == null) {
                        loggedIn = body.getString("pwd").equals(accounts.get(body.getString("userId")));
                        code = loggedIn ? 0 : 1;
                    }
                    reply.put("resultCode", code).put("resultMsg", loggedIn ? "success" : "login refused");
                } else if ("channel.channelHandler.ack".equals(route)) {
                    acks.add(body.getString("msgId"));
                } else {
                    reply.put("resultCode", 1).put("resultMsg", "unknown route " + route);
                }
                s.send(new JSONObject().put("id", req.getInt("id")).put("rc", 0).put("body", reply.toString()));
                if (loggedIn) {
                    s.uid = body.getString("userId");
                    s.conferenceId = body.getString("conferenceId");
                    logins.incrementAndGet();
                    pushEvent(s.conferenceId, "list", memberLists.members(s.conferenceId), null);
                }
            }
        } catch (Exception e) {
            // the connection is gone
        }
        sessions.remove(s);
    }

    /** Pushes an event of the channel with a new msgId. */
    public void pushEvent(String conferenceId, String event, JSONArray members, String reason) throws Exception {
        JSONObject msg = new JSONObject().put("msgId", "m" + msgIds.incrementAndGet()).put("conferenceId", conferenceId)
                .put("event", event).put("members", members);
        if (reason != null) {
            msg.put("eventReason", reason);
        }
        push(conferenceId, msg);
    }

    /** Sends a message as it is to the sessions logged in to the channel. */
    public void push(String conferenceId, JSONObject msg) throws Exception {
        JSONObject frame = new JSONObject().put("route", "onConference").put("body", msg.toString());
        for (Session s : sessions) {
            if (conferenceId.equals(s.conferenceId)) {
                s.send(frame);
            }
        }
    }
}

/*
 * Stand-in for the SDK's HTTPS API server (see STUBS in README), on 127.0.0.1 with the
 * self-signed keystore of stubs/. Each /v1/... endpoint answers from the request: it issues call
 * ids and accounts (VOS accounts to the SIP far end, TCP accounts to the Pomelo connector), keeps
 * each channel's members and pushes their changes through the connector.
 */
package com.beltanex.stubs;

import com.beltanex.core.SipFarEnd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    /** One member of a channel. */
    static class Member {
        final String uid;
        final String vosUser;
        boolean muted;

        Member(String uid, String vosUser) {
            this.uid = uid;
            this.vosUser = vosUser;
        }
    }

    private final HttpsServer server;
    private final PomeloServer pomelo;
    private final SipFarEnd farEnd = SipFarEnd.get();
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, Map<String, Member>> channels = new ConcurrentHashMap<String, Map<String, Member>>();
    private final Map<String, String[]> nextReplies = new ConcurrentHashMap<String, String[]>();

    /** The config that /v1/fetchConfig returns; a test may change it. */
    public final JSONObject config = new JSONObject();
    /** The time a prepared callee stays registered, in ms. */
    public volatile long sipOnlineTime = 60000;
    /** The path of every request, in order, and the params of the last one to each path. */
    public final List<String> paths = new CopyOnWriteArrayList<String>();
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();
    /** The result of the last successful answer to each path. */
    public final Map<String, JSONObject> lastResults = new ConcurrentHashMap<String, JSONObject>();
    /** Uploaded log files: file name to content. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

    public ApiServer(PomeloServer pomelo, String sipAddress) throws Exception {
        this.pomelo = pomelo;
        pomelo.setMemberLists(this);
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", this::handle);
        server.start();
        config.put("serverTime", System.currentTimeMillis()).put("apiAddress", address())
                .put("tcpAddress", pomelo.gateAddress()).put("udpProbeTimeout", 2000).put("dtmfType", "2833")
                .put("sipAddress", sipAddress).put("httpTimeout", 5000).put("sipPublishTimeout", 1000)
                .put("ispId", "8601").put("enableSinglePort", "Y").put("ptime", 40).put("upBandWidth", 24)
                .put("annexb", "N");
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next request to this path gets this HTTP status and body instead of its answer. */
    public void replyNext(String path, int status, String body) {
        nextReplies.put(path, new String[] {String.valueOf(status), body});
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = type != null && type.startsWith("multipart/")
                    ? multipart(raw, type.substring(type.indexOf("boundary=") + 9)) : form(new String(raw, StandardCharsets.UTF_8));
            paths.add(path);
            lastParams.put(path, params);
            String[] next = nextReplies.remove(path);
            if (next != null) {
                status = Integer.parseInt(next[0]);
                body = next[1];
            } else {
                JSONObject result = answer(path, params);
                lastResults.put(path, result);
                body = new JSONObject().put("resultCode", 0).put("resultMsg", "success").put("result", result).toString();
            }
        } catch (Exception e) {
            body = "{\"resultCode\":1,\"resultMsg\":\"" + e.getMessage() + "\",\"result\":\"\"}";
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            // the client went away
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/v1/fetchConfig":
                return config;
            case "/v1/dialPeer":
                return call("u" + p.get("calleeUserId"));
            case "/v1/dialPstn":
                return call("0" + p.get("calleePhoneNumber"));
            case "/v1/dialBack":
                return new JSONObject().put("dialBackId", "db" + counter.incrementAndGet());
            case "/v1/calleePrepare": {
                String[] vos = vosAccount();
                return new JSONObject().put("vosUserId", vos[0]).put("vosUserPwd", vos[1]).put("sipOnlineTime", sipOnlineTime)
                        .put("tcpUserId", p.get("calleeUserId")).put("tcpPwd", tcpAccount(p.get("calleeUserId")));
            }
            case "/v1/channel/join": {
                JSONObject result = call(conference(p.get("channelId")));
                addMember(p.get("channelId"), p.get("callerUserId"), result.getString("callerVosUserId"));
                return result.put("tcpUserId", p.get("callerUserId")).put("tcpPwd", tcpAccount(p.get("callerUserId")));
            }
            case "/v1/channel/monitor":
                channel(p.get("channelId"));
                return new JSONObject().put("tcpUserId", p.get("userId")).put("tcpPwd", tcpAccount(p.get("userId")));
            case "/v1/channel/mute":
                mute(p.get("channelId"), p.get("userId"), p.get("userType"), "Y".equals(p.get("enable")));
                return new JSONObject();
            case "/v1/channel/hangup":
                if ("all".equals(p.get("userType"))) {
                    for (String uid : new ArrayList<String>(channel(p.get("channelId")).keySet())) {
                        removeMember(p.get("channelId"), uid);
                    }
                    channels.remove(p.get("channelId"));
                } else {
                    removeMember(p.get("channelId"), p.get("userId"));
                }
                return new JSONObject();
            case "/v1/uploadLog":
                return new JSONObject();
        }
        throw new IllegalArgumentException("unknown path " + path);
    }

    private String[] vosAccount() {
        int n = counter.incrementAndGet();
        String[] vos = {"vos" + n, "pwd" + n};
        farEnd.addAccount(vos[0], vos[1]);
        return vos;
    }

    private String tcpAccount(String uid) {
        String pwd = "tcp" + counter.incrementAndGet();
        pomelo.addAccount(uid, pwd);
        return pwd;
    }

    private JSONObject call(String callee) throws JSONException {
        String[] vos = vosAccount();
        return new JSONObject().put("callerVosUserId", vos[0]).put("callerVosUserPwd", vos[1])
                .put("callId", "call" + counter.incrementAndGet()).put("callee", callee);
    }

    /** The conference number of a channel, a bridge that the far end answers. */
    private String conference(String channelId) {
        String number = "conf" + channelId;
        farEnd.addBridge(number);
        return number;
    }

    private Map<String, Member> channel(String channelId) {
        Map<String, Member> members = channels.get(channelId);
        if (members == null) {
            throw new IllegalStateException("no channel " + channelId);
        }
        return members;
    }

    /** A member joins a channel (the channel starts with its first member); the others hear it. */
    public void addMember(String channelId, String uid, String vosUser) throws Exception {
        channels.computeIfAbsent(channelId, k -> new LinkedHashMap<String, Member>()).put(uid, new Member(uid, vosUser));
        pomelo.pushEvent(channelId, "add", members(List.of(new Member(uid, vosUser))), null);
    }

    /** A member leaves: the far end hangs up its bridge call and the others hear it. */
    public void removeMember(String channelId, String uid) throws Exception {
        Member m = channel(channelId).remove(uid);
        if (m == null) {
            throw new IllegalStateException("no member " + uid);
        }
        if (m.vosUser != null) {
            farEnd.hangUpCallFrom(m.vosUser);
        }
        pomelo.pushEvent(channelId, "del", members(List.of(m)), null);
    }

    private void mute(String channelId, String uid, String userType, boolean muted) throws Exception {
        List<Member> changed = new ArrayList<Member>();
        for (Member m : channel(channelId).values()) {
            boolean chosen = "all".equals(userType) || ("single".equals(userType) == m.uid.equals(uid));
            if (chosen && m.muted != muted) {
                m.muted = muted;
                changed.add(m);
            }
        }
        if (!changed.isEmpty()) {
            pomelo.pushEvent(channelId, muted ? "mute" : "unmute", members(changed), null);
        }
    }

    /** The members of a channel as the connector lists them. */
    JSONArray members(String channelId) throws JSONException {
        Map<String, Member> members = channels.get(channelId);
        return members(members == null ? List.<Member>of() : new ArrayList<Member>(members.values()));
    }

    private static JSONArray members(List<Member> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Member m : list) {
            array.put(new JSONObject().put("userId", m.uid).put("muted", m.muted));
        }
        return array;
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Text parts become params; a file part is kept in uploads under its file name. */
    private Map<String, String> multipart(byte[] raw, String boundary) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                uploads.put(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}

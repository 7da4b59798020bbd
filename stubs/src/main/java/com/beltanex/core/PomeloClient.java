/*
 * Stand-in for the native Pomelo client library (see STUBS in README): a real TCP client with a
 * simple framing of its own, one JSON object a line. The client sends {"id", "route", "body"};
 * the server answers {"id", "rc", "body"}, pushes {"route", "body"} and kicks with {"kick": true}.
 * Events and replies arrive on the client's reader thread.
 */
package com.beltanex.core;

import android.content.Context;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PomeloClient {
    public static final int EV_USER_DEFINED_PUSH = 0;
    public static final int EV_CONNECTED = 1;
    public static final int EV_CONNECT_FAILED = 3;
    public static final int EV_DISCONNECT = 4;
    public static final int EV_KICKED_BY_SERVER = 5;

    public static final int STATE_INITED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int RC_OK = 0;
    public static final int RC_ERROR = -1;

    public interface EventHandler {
        void handle(int ev, String route, String msg);
    }

    public interface RequestCallback {
        void handle(int rc, String resp);
    }

    private final Map<Integer, EventHandler> handlers = new ConcurrentHashMap<Integer, EventHandler>();
    private final Map<Integer, RequestCallback> pending = new ConcurrentHashMap<Integer, RequestCallback>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile Socket socket;
    private volatile int state = STATE_INITED;

    public static void libInit(Context context, String caFile, String caPath) {
    }

    public static void libCleanup() {
    }

    public static String evToStr(int ev) {
        switch (ev) {
            case EV_USER_DEFINED_PUSH:
                return "USER_DEFINED_PUSH";
            case EV_CONNECTED:
                return "CONNECTED";
            case EV_CONNECT_FAILED:
                return "CONNECT_FAILED";
            case EV_DISCONNECT:
                return "DISCONNECT";
            case EV_KICKED_BY_SERVER:
                return "KICKED_BY_SERVER";
        }
        return "UNKNOWN";
    }

    /**
     * Any code other than RC_OK reads as ERROR, because this stub defines only these two codes,
     * while the Pomelo library has more, such as one for a timeout.
     */
    public static String rcToStr(int rc) {
        return rc == RC_OK ? "OK" : "ERROR";
    }

    public static String stateToStr(int state) {
        switch (state) {
            case STATE_CONNECTING:
                return "CONNECTING";
            case STATE_CONNECTED:
                return "CONNECTED";
        }
        return "INITED";
    }

    /**
     * All four arguments are ignored and RC_OK is returned, so this stub has no TLS, polling or
     * automatic reconnection, which the Pomelo library configures from them.
     */
    public int init(boolean enableTls, boolean enablePolling, String userData, int reconnectMaxRetry) {
        return RC_OK;
    }

    public int addEventHandler(EventHandler handler) {
        int id = ids.incrementAndGet();
        handlers.put(id, handler);
        return id;
    }

    public void rmEventHandler(int id) {
        handlers.remove(id);
    }

    public int state() {
        return state;
    }

    /**
     * Connects at once; a failure is both returned and reported as CONNECT_FAILED.
     */
    public int connect(String host, int port) {
        // Unlike the Pomelo library, whose connect returns at once and reports the outcome as an
        // event, this call blocks for up to 3000 ms while the socket connects, and only a failure
        // is also sent as an event, from a new thread.
        state = STATE_CONNECTING;
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
        } catch (Exception e) {
            state = STATE_INITED;
            emitLater(EV_CONNECT_FAILED, e.getMessage(), null);
            return RC_ERROR;
        }
        socket = s;
        state = STATE_CONNECTED;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "pomelo-reader");
        reader.setDaemon(true);
        reader.start();
        return RC_OK;
    }

    private void read(Socket s) {
        emit(EV_CONNECTED, null, null);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                if (msg.optBoolean("kick")) {
                    emit(EV_KICKED_BY_SERVER, null, null);
                } else if (msg.has("id")) {
                    RequestCallback cb = pending.remove(msg.getInt("id"));
                    if (cb != null) {
                        cb.handle(msg.getInt("rc"), msg.optString("body"));
                    }
                } else {
                    emit(EV_USER_DEFINED_PUSH, msg.getString("route"), msg.getString("body"));
                }
            }
        } catch (Exception e) {
            // the connection is gone
        }
        if (socket == s) {
            socket = null;
            state = STATE_INITED;
        }
        for (Integer id : pending.keySet()) {
            RequestCallback cb = pending.remove(id);
            if (cb != null) {
                cb.handle(RC_ERROR, null);
            }
        }
        emit(EV_DISCONNECT, null, null);
    }

    private void emit(int ev, String route, String msg) {
        for (EventHandler handler : handlers.values()) {
            handler.handle(ev, route, msg);
        }
    }

    private void emitLater(final int ev, final String route, final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                emit(ev, route, msg);
            }
        }, "pomelo-event").start();
    }

    /**
     * Sends a request; its reply reaches cb on the reader thread. The timeout is the server's
     * business here: a reply that never comes is failed when the connection ends.
     */
    public int request(String route, String msg, int timeoutSeconds, RequestCallback cb) {
        Socket s = socket;
        if (s == null) {
            return RC_ERROR;
        }
        int id = ids.incrementAndGet();
        pending.put(id, cb);
        try {
            JSONObject req = new JSONObject();
            req.put("id", id);
            req.put("route", route);
            req.put("body", msg);
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write((req.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return RC_OK;
        } catch (Exception e) {
            pending.remove(id);
            return RC_ERROR;
        }
    }

    public int disconnect() {
        Socket s = socket;
        if (s == null) {
            return RC_ERROR;
        }
        try {
            s.close();
        } catch (Exception e) {
            return RC_ERROR;
        }
        return RC_OK;
    }

    public int destroy() {
        disconnect();
        handlers.clear();
        return RC_OK;
    }
}

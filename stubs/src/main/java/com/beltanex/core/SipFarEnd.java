/*
 * Stand-in for the SIP server and the party at the other end of a call (see STUBS in README).
 * The stand-in core sends it registrations, invites, publishes, hang-ups and DTMF; the host (the
 * API stand-in, a test or the example) gives it accounts and bridges and plays the other party:
 * early media, ringing, answer, reject, hang-up, calling in and DTMF.
 */
package com.beltanex.core;

import com.beltanex.base.SipCallManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipFarEnd {
    private static final SipFarEnd instance = new SipFarEnd();

    private volatile FYSipCore core;
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final Set<String> bridges = ConcurrentHashMap.newKeySet();
    private final Map<FYSipCall, String> callers = new ConcurrentHashMap<FYSipCall, String>();
    private volatile String[] mediaServers = new String[0];
    private volatile FYSipCall call;
    private volatile String callee;
    private volatile String callId;
    private final StringBuffer digits = new StringBuffer();
    private final List<String> publishes = new CopyOnWriteArrayList<String>();

    public static SipFarEnd get() {
        return instance;
    }

    /**
     * Forgets all it was given and received.
     */
    public void reset() {
        accounts.clear();
        bridges.clear();
        callers.clear();
        mediaServers = new String[0];
        call = null;
        callee = null;
        callId = null;
        digits.setLength(0);
        publishes.clear();
    }

    void attach(FYSipCore core) {
        this.core = core;
    }

    void detach(FYSipCore core) {
        if (this.core == core) {
            this.core = null;
            call = null;
        }
    }

    // ---- the SIP server: what the host gives it ----

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /**
     * A call to this number (a channel's conference) is answered at once.
     */
    public void addBridge(String number) {
        bridges.add(number);
    }

    public void setMediaServers(String... ips) {
        mediaServers = ips;
    }

    // ---- the SIP server: what the core sends ----

    private boolean known(String user, String password) {
        return user != null && password != null && password.equals(accounts.get(user));
    }

    boolean register(String user, String password) {
        return known(user, password);
    }

    void invite(FYSipCall outgoing, String user, String password) {
        if (!known(user, password)) {
            core.end(outgoing, FYSipCall.State.Error, "Forbidden");
            return;
        }
        call = outgoing;
        callers.put(outgoing, user);
        callee = outgoing.getRemoteAddress().getUserName();
        callId = outgoing.params.getCustomHeader(SipCallManager.CALL_ID_HEADER);
        if (bridges.contains(callee)) {
            core.connect(outgoing);
        }
    }

    /**
     * The answer of a publish: media-ip-filter gives the media server list, media-ip-set is
     * taken; null (an error) for any other event.
     */
    String publish(String user, String event, String body) {
        publishes.add(event + ":" + (body == null ? "" : body.trim()));
        if ("media-ip-filter".equals(event)) {
            return "ip=" + String.join(",", mediaServers);
        }
        return "media-ip-set".equals(event) ? "" : null;
    }

    void hungUp(FYSipCall ended) {
        callers.remove(ended);
        if (call == ended) {
            call = null;
        }
    }

    void dtmf(char dtmf) {
        digits.append(dtmf);
    }

    // ---- the other party ----

    public void earlyMedia() {
        core.changeState(call, FYSipCall.State.OutgoingEarlyMedia, "Early media");
    }

    public void ring() {
        core.changeState(call, FYSipCall.State.OutgoingRinging, "Remote ringing");
    }

    public void answer() {
        core.connect(call);
    }

    /**
     * Declines the call with a SIP reason phrase, such as "Busy here".
     */
    public void reject(String reason) {
        FYSipCall rejected = call;
        hungUp(rejected);
        core.end(rejected, FYSipCall.State.Error, reason);
    }

    /**
     * Hangs up with the reason the core reports, such as "Call terminated by peer".
     */
    public void hangUp(String reason) {
        FYSipCall ended = call;
        hungUp(ended);
        core.end(ended, FYSipCall.State.CallEnd, reason);
    }

    /**
     * Hangs up the calls that this account made (a member leaving a bridge).
     */
    public void hangUpCallFrom(String user) {
        for (Map.Entry<FYSipCall, String> e : callers.entrySet()) {
            if (e.getValue().equals(user)) {
                hungUp(e.getKey());
                core.end(e.getKey(), FYSipCall.State.CallEnd, "Call terminated by peer");
            }
        }
    }

    /**
     * Calls in from a URI such as "sip:1001@host", with a display name or null.
     */
    public void callIn(String fromUri, String displayName) {
        FYSipAddress from = FYSipAddress.parse(fromUri);
        from.setDisplayName(displayName);
        call = core.incoming(from);
    }

    public void sendDtmf(char dtmf) {
        core.receiveDtmf(call, dtmf);
    }

    // ---- what it received ----

    public String getCallee() {
        return callee;
    }

    public String getCallId() {
        return callId;
    }

    public String getDigits() {
        return digits.toString();
    }

    /**
     * Each publish as "event:body".
     */
    public List<String> getPublishes() {
        return publishes;
    }
}

/*
 * Exercises channels: joining, members arriving and leaving, muting, removing members, destroying
 * a channel, monitoring without a call, and the push connection's message handling and retries.
 * host.api holds the channel members and host.pomelo acts as the push server with its gate, logins
 * and acks. Tests change members or push events there and then expect the matching event strings
 * from the engine. joinWithBob is the shared start: bob is a member before alice joins, and
 * alice's join is expected before bob's.
 */
package com.beltanex.sdk.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltanex.EngineTest;
import com.beltanex.Waits;
import com.beltanex.base.FYSipManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends EngineTest {

    /** Bob is in ch1 already; alice joins and hears him. */
    private void joinWithBob() throws Exception {
        host.api.addMember("ch1", "bob", null);
        engine.joinChannel("ch1", "alice", null);
        awaitNext("joined ch1 alice");
        awaitNext("user joined bob");
    }

    @Test
    public void joinChannelHearsTheMembersComeAndGoButNotItself() throws Exception {
        joinWithBob();
        // Joining calls "conf" plus the channel id and logs in to the push server once.
        assertEquals("confch1", host.farEnd.getCallee());
        assertEquals(1, host.pomelo.logins.get());
        // Members added and removed on the server after the join must each reach alice as their
        // own event.
        host.api.addMember("ch1", "carol", null);
        awaitNext("user joined carol");
        host.api.removeMember("ch1", "carol");
        awaitNext("user offline carol");

        engine.leaveChannel();
        awaitNext("left");
        awaitNext("released");
    }

    @Test
    public void muteChangesTheServersMembersAndTheAppHearsEachChange() throws Exception {
        joinWithBob();
        host.api.addMember("ch1", "carol", null);
        awaitNext("user joined carol");

        // After bob is muted, muting everyone but alice yields only carol's event. Unmuting all
        // then yields one event per member, bob before carol.
        engine.muteAudio("ch1", "bob", true);
        awaitNext("user bob muted");
        engine.muteOtherAudio("ch1", "alice", true);
        awaitNext("user carol muted");
        engine.muteAllAudio("ch1", false);
        awaitNext("user bob unmuted");
        awaitNext("user carol unmuted");

        // An empty uid or an empty channelId gives 302020, and the message names the empty
        // argument.
        engine.muteAudio("ch1", "", true);
        awaitNext("error 302020 uid is empty");
        engine.muteAllAudio("", true);
        awaitNext("error 302020 channelId is empty");
    }

    @Test
    public void removeAMemberThenDestroyTheChannel() throws Exception {
        joinWithBob();
        // Removing bob is heard as his going offline, and destroying the channel ends alice's own
        // call with "left" and "released".
        engine.removeChannelMember("ch1", "bob");
        awaitNext("user offline bob");
        engine.destroyChannel("ch1");
        awaitNext("left");
        awaitNext("released");
    }

    @Test
    public void monitorHearsTheMembersWithoutACallAndIsRefusedInAChannel() throws Exception {
        // An empty channel id on join gives 302010, unlike the mute calls' 302020.
        engine.joinChannel("", "alice", null);
        awaitNext("error 302010 channelId is empty");
        host.api.addMember("ch2", "bob", null);
        engine.startMonitor("ch2", "dave");
        awaitNext("monitoring ch2 dave");
        awaitNext("user joined bob");
        // Monitoring hears members but makes no SIP call, so the core holds zero calls.
        assertEquals(0, FYSipManager.getLc().getCallsNb());
        engine.stopMonitor();
        // zed is added after stopMonitor, and no event for him is expected; the next events
        // awaited are alice's join and bob's.
        host.api.addMember("ch2", "zed", null);

        joinWithBob();
        // A monitor is refused with 302070 while already in a channel.
        engine.startMonitor("ch1", "dave");
        awaitNext("error 302070 Already in channel, can not startMonitor");
    }

    @Test
    public void aFailedEventIsAnErrorOfThatMember() throws Exception {
        joinWithBob();
        // The failed event names the member in its members array, and the error message is the
        // reason followed by that uid.
        host.pomelo.pushEvent("ch1", "failed", new JSONArray().put(new JSONObject().put("userId", "bob")), "no answer");
        awaitNext("error 302100 no answer bob");
    }

    private JSONObject message(String msgId, String conferenceId, String uid) throws Exception {
        return new JSONObject().put("msgId", msgId).put("conferenceId", conferenceId).put("event", "add")
                .put("members", new JSONArray().put(new JSONObject().put("userId", uid)));
    }

    @Test
    public void messagesAreAckedAndRepeatsAndOtherChannelsAreDropped() throws Exception {
        joinWithBob();
        // x1 arrives twice, x2 belongs to ch9 and x3 is new. Only eve and gus are heard, yet every
        // message is acked, x1 both times.
        host.pomelo.push("ch1", message("x1", "ch1", "eve"));
        host.pomelo.push("ch1", message("x1", "ch1", "eve"));
        host.pomelo.push("ch1", message("x2", "ch9", "frank"));
        host.pomelo.push("ch1", message("x3", "ch1", "gus"));
        awaitNext("user joined eve");
        awaitNext("user joined gus");
        assertTrue(host.pomelo.acks.containsAll(List.of("x1", "x2", "x3")));
        assertEquals(2, host.pomelo.acks.stream().filter("x1"::equals).count());
    }

    @Test
    public void aLoginAnsweredMinusTwoLogsInAgain() throws Exception {
        // With the next login answered -2, the join still completes and host.pomelo.logins reads
        // 1.
        host.pomelo.answerNextLogin(-2);
        joinWithBob();
        assertEquals(1, host.pomelo.logins.get());
    }

    @Test
    public void aGateThatCantBeReachedOrRefusesIsTriedAgain() throws Exception {
        // With the gate stopped, the join itself succeeds but no member event arrives within 500
        // ms. After the gate restarts and refuses one query with 1, a retry within about 5 s
        // delivers bob.
        host.pomelo.stopGate();
        host.api.addMember("ch1", "bob", null);
        engine.joinChannel("ch1", "alice", null);
        awaitNext("joined ch1 alice");
        Waits.idle(500);
        assertTrue(heard.isEmpty());
        host.pomelo.answerNextQuery(1);
        host.pomelo.startGate();
        Waits.idle(5000);
        awaitNext("user joined bob");
    }
}

/*
 * The host's part for the tests and the example (see STUBS in README): starts the API, Pomelo
 * and media probe stand-ins, resets the SIP far end, and points the SDK's config host at the API
 * stand-in, whose config is then fetched anew.
 */
package com.beltanex.stubs;

import com.beltanex.core.SipFarEnd;
import com.beltanex.sdk.engine.EngineConfig;

public class Host {
    public final SipFarEnd farEnd = SipFarEnd.get();
    public final MediaProbeResponders probes;
    public final PomeloServer pomelo;
    public final ApiServer api;

    public Host() throws Exception {
        farEnd.reset();
        farEnd.setMediaServers("127.0.0.1");
        probes = new MediaProbeResponders(1);
        pomelo = new PomeloServer();
        api = new ApiServer(pomelo, "127.0.0.1:" + probes.port());
        EngineConfig.configHost = api.address();
        EngineConfig.configFetched = false;
    }

    public void stop() throws Exception {
        api.stop();
        pomelo.stop();
        probes.stop();
    }
}

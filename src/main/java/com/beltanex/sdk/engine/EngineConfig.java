package com.beltanex.sdk.engine;

import android.content.Context;

import com.beltanex.sdk.vo.FetchConfigVO;

import java.util.HashMap;
import java.util.Map;

/**
 * Holding all data of after fetch config.
 */
public class EngineConfig {

    public static String userAgent;
    public static String realm;

    public static long serverTimeOffset;
    
    public static String vosUserId;
    public static String sessionId;
    public static String accessToken;
    public static int lastNetType = -1;
    
    public static String appId;
    public static String appToken;
    
    public static String sipAddress;
    public static String serverHost;
    public static String tcpAddress;
    /**
     * Host (and port) of the config API; the one address known before the config is fetched.
     */
    public static String configHost = "config.example";
    /**
     * Defaults hold until applyConfig overwrites them. udpProbeTimeout and publishTimeout are used
     * as millisecond delays.
     */
    public static int udpProbeTimeout = 2000;
    public static int setupTimeout = 10000;
    public static int publishTimeout = 1000;
    public static String callerName;
    public static String calleeName;
    public static String vosUserPwd;
    public static String dtmfType = "info";
    public static String ispId = "8601";
    
    public static int ptime = 20;
    public static int bandWidth = 30;
    public static long loginTime = 0;
    
    public static boolean singlePort = false;
    public static boolean annexb = false;
    
	public static boolean configFetched = false;	//标记配置是否加载成功

    /**
     * Per call: the number the app dialled, the channel, the SIP callee and call id the server
     * gave, and the TCP account of the channel's member events.
     */
    public static String callee;
    public static String channelId;
    public static String sipCallee;
    public static String sipCallId;
    public static long sipOnlineTime;
    public static String tcpUserId;
    public static String tcpPwd;
    /**
     * Extra parameters sent with each log upload.
     */
    public static Map<String, String> uploadExtra = new HashMap<String, String>();

    public static void applyConfig(Context context, FetchConfigVO config) {
        // This is the offset to add to the local clock to get server time. For example, a server
        // time of 1,000,500 and a local time of 1,000,000 give 500.
        serverTimeOffset = config.getServerTime() - System.currentTimeMillis();
        serverHost = config.getApiAddress();
        tcpAddress = config.getTcpAddress();
        udpProbeTimeout = config.getUdpProbeTimeout();
        dtmfType = config.getDtmfType();
        sipAddress = config.getSipAddress();
        setupTimeout = config.getHttpTimeout();
        publishTimeout = config.getSipPublishTimeout();
        ispId = config.getIspId();
        // Only the exact string "Y" turns a flag on. Null, "y" or anything else leaves it off.
        singlePort = "Y".equals(config.getEnableSinglePort());
        ptime = config.getPtime();
        bandWidth = config.getUpBandWidth();
        annexb = "Y".equals(config.getAnnexb());
        lastNetType = NetworkUtil.getNetworkType(context);
        // This is set last, so configFetched becomes true only after every field above was assigned
        // without throwing.
        configFetched = true;
    }
}

package com.beltanex.sdk.engine;

import android.content.Context;

import com.beltanex.sdk.vo.FetchConfigVO;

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
    public static int networkType = -1;
    
    public static String appId;
    public static String sdkToken;
    
    public static String sipAddress;
    public static String configSource;
    public static String configVersion;
    /**
     * Defaults hold until applyConfig overwrites them. udpProbeTimeout and publishTimeout are used
     * as millisecond delays.
     */
    public static int udpProbeTimeout = 2000;
    public static int setupTimeout = 10000;
    public static int publishTimeout = 1000;
    public static String callerName;
    public static String calleeName;
    public static String password;
    public static String logLevel = "info";
    public static String ispId = "8601";
    
    public static int retryCount = 20;
    public static int retryInterval = 30;
    public static long loginTime = 0;
    
    public static boolean encryptionEnabled = false;
    public static boolean proxyEnabled = false;
    
	public static boolean configLoaded = false;	//标记配置是否加载成功

    public static void applyConfig(Context context, FetchConfigVO config) {
        // This is the offset to add to the local clock to get server time. For example, a server
        // time of 1,000,500 and a local time of 1,000,000 give 500.
        serverTimeOffset = config.getServerTime() - System.currentTimeMillis();
        configSource = config.getApiAddress();
        configVersion = config.getTcpAddress();
        udpProbeTimeout = config.getUdpProbeTimeout();
        logLevel = config.getDtmfType();
        sipAddress = config.getSipAddress();
        setupTimeout = config.getHttpTimeout();
        publishTimeout = config.getSipPublishTimeout();
        ispId = config.getIspId();
        // Only the exact string "Y" turns a flag on. Null, "y" or anything else leaves it off.
        encryptionEnabled = "Y".equals(config.getEnableSinglePort());
        retryCount = config.getPtime();
        retryInterval = config.getUpBandWidth();
        proxyEnabled = "Y".equals(config.getAnnexb());
        networkType = NetworkUtil.getNetworkType(context);
        // This is set last, so configLoaded becomes true only after every field above was assigned
        // without throwing.
        configLoaded = true;
    }
}

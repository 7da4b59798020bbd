package com.beltanex.base;

import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipException;
import com.beltanex.core.FYSipFactory;
import com.beltanex.core.FYSipProxyConfig;

/**
 * SIP settings of the SDK, and the builder that puts a SIP account into the core.
 */
public class FYSipConfig {
    private static FYSipConfig instance;

    private boolean sipEnabled;
    private boolean loginEnabled;
    /**
     * Default until setBitrateLimit, which takes any int as given.
     */
    private int bitrateLimit = 36;

    /**
     * Built lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized FYSipConfig getInstance() {
        if (instance == null) {
            instance = new FYSipConfig();
        }
        return instance;
    }

    public void setSipEnabled(boolean enabled) {
        sipEnabled = enabled;
    }

    public void setLoginEnabled(boolean enabled) {
        loginEnabled = enabled;
    }

    /**
     * The number of accounts (proxy configs) in the core; 0 while it is not ready.
     */
    public int getAccountCount() {
        if (!FYSipManager.isReady()) {
            return 0;
        }
        FYSipProxyConfig[] configs = FYSipManager.getLc().getProxyConfigList();
        // A null list counts as no accounts.
        return configs == null ? 0 : configs.length;
    }

    /**
     * Remote provisioning is never set up by this SDK.
     */
    public boolean isProvisionEnabled() {
        return false;
    }

    public int getBitrateLimit() {
        return bitrateLimit;
    }

    public void setBitrateLimit(int bitrate) {
        bitrateLimit = bitrate;
    }

    /**
     * Builds one account: identity sip:user@domain, the domain as proxy, register on, and its
     * password; apply() makes it the core's default.
     */
    public static class AccountBuilder {
        private final FYSipCore core;
        private String userId;
        private String password;
        private String domain;

        public AccountBuilder(FYSipCore core) {
            this.core = core;
        }

        public AccountBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public FYSipProxyConfig apply() throws FYSipException {
            FYSipProxyConfig config = core.createProxyConfig();
            config.setIdentity("sip:" + userId + "@" + domain);
            config.setProxy(domain);
            config.enableRegister(true);
            // The account is added and given its credentials before it becomes the default. Each
            // apply adds a new config, and nothing here removes an earlier one.
            core.addProxyConfig(config);
            core.addAuthInfo(FYSipFactory.getInstance().createAuthInfo(userId, password, domain));
            core.setDefaultProxyConfig(config);
            return config;
        }
    }
}

/* Stand-in for the native SIP core library (see STUBS in README): a SIP address. */
package com.beltanex.core;

public class FYSipAddress {
    private final String userName;
    private final String domain;
    private String displayName;

    FYSipAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /**
     * Reads "sip:user@domain" or "user@domain"; null when there is no user part.
     */
    static FYSipAddress parse(String uri) {
        if (uri == null) {
            return null;
        }
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = rest.indexOf('@');
        if (at <= 0) {
            return null;
        }
        return new FYSipAddress(rest.substring(0, at), rest.substring(at + 1), null);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + "@" + domain;
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}

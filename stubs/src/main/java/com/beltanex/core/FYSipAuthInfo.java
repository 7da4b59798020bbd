/* Stand-in for the native SIP core library (see STUBS in README): the password of one account. */
package com.beltanex.core;

public class FYSipAuthInfo {
    final String username;
    final String password;

    FYSipAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
    }
}

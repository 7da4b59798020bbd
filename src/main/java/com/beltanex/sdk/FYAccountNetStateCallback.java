package com.beltanex.sdk;

import java.util.Map;

/**
 * 账号网络状态回调
 *
 * <h2>Getting account net state information</h2>
 * <p>
 * This listener is to get information about the state of accounts.
 */

public interface FYAccountNetStateCallback {

    /**
     * 获取账号网络状态回调
     *
     * @param netStateMap Map<账号user_name, 账号状态>
     */
    void onCallback(Map<String, FYAccountNetState> netStateMap);
}

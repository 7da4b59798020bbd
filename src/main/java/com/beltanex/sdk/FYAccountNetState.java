/*
 * Maps account network states to fixed integer codes 0 to 2 and back again.
 */
package com.beltanex.sdk;

/**
 * 账号网络状态
 */
public enum FYAccountNetState {
    /**
     * 掉线
     */
    Offline(0),
    /**
     * 连接良好
     */
    Good(1),
    /**
     * 连接不稳定
     */
    Bad(2);

    private int state;
    FYAccountNetState(int state){
        this.state = state;
    }

    public final int getState() {
        return state;
    }

    /**
     * Any value outside 0 to 2, for example -1 or 3, falls back to Offline instead of throwing.
     */
    public static FYAccountNetState fromInt(int value) {
        switch (value) {
            case 0:
                return Offline;
            case 1:
                return Good;
            case 2:
                return Bad;
            default:
                return Offline;
        }
    }
}

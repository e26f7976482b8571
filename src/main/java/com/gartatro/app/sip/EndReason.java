/*
 * Lists eight ways a call can end, each paired with a camelCase wire string that getWire returns;
 * for example, NETWORK_LOST gives "networkLost".
 */
package com.gartatro.app.sip;

public enum EndReason {
    LOCAL_HANGUP("localHangup"),
    REMOTE_HANGUP("remoteHangup"),
    REJECTED("rejected"),
    MISSED("missed"),
    BUSY("busy"),
    FAILED("failed"),
    NETWORK_LOST("networkLost"),
    ANSWERED_ELSEWHERE("answeredElsewhere");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String wire;

    EndReason(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

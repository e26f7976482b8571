/*
 * Names the two call directions, each paired with the lowercase wire string that getWire returns.
 */
package com.gartatro.app.sip;

public enum CallDirection {
    INCOMING("incoming"),
    OUTGOING("outgoing");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String wire;

    CallDirection(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

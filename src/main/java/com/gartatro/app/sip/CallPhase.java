/*
 * Lists the five phases a call can be in, declared from RINGING through ENDED, each paired with
 * the lowercase string that getWire returns.
 */
package com.gartatro.app.sip;

public enum CallPhase {
    RINGING("ringing"),
    CONNECTING("connecting"),
    ACTIVE("active"),
    HELD("held"),
    ENDED("ended");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String wire;

    CallPhase(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

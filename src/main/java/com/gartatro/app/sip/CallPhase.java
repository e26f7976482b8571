package com.gartatro.app.sip;

/**
 * Call lifecycle phases. Each carries the wire name it is reported under.
 */
public enum CallPhase {
    RINGING("ringing"),
    CONNECTING("connecting"),
    ACTIVE("active"),
    HELD("held"),
    ENDED("ended");

    private static final X3.a_2 $ENTRIES = q2.a_2.p(values());
    private final String wire;

    CallPhase(String wire) {
        this.wire = wire;
    }

    public static X3.a_2 getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

package com.gartatro.app.sip;

/**
 * Call direction, with the wire name used for each value.
 */
public enum CallDirection {
    INCOMING("incoming"),
    OUTGOING("outgoing");

    private static final X3.a_2 $ENTRIES = q2.a_2.p(values());
    private final String wire;

    CallDirection(String wire) {
        this.wire = wire;
    }

    public static X3.a_2 getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

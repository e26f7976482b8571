package com.gartatro.app.sip;

/**
 * SIP registration states, with the wire name used for each.
 */
public enum RegState {
    UNREGISTERED("unregistered"),
    REGISTERING("registering"),
    REGISTERED("registered"),
    FAILED("failed");

    private static final X3.a_2 $ENTRIES = q2.a_2.p(values());
    private final String wire;

    RegState(String wire) {
        this.wire = wire;
    }

    public static X3.a_2 getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return wire;
    }
}

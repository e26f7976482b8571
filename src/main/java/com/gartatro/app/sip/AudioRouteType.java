/*
 * Enumerates four audio routes, each tied to a lowercase wire string. fromWire maps a string back
 * to its route through the Companion, which scans the entries in declaration order.
 */
package com.gartatro.app.sip;

import java.util.Iterator;

public enum AudioRouteType {
    EARPIECE("earpiece"),
    SPEAKER("speaker"),
    BLUETOOTH("bluetooth"),
    WIRED("wired");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * Set at construction and returned by getWire. fromWire matches on it exactly, so "Speaker"
     * finds no route.
     */
    private final String wire;

    AudioRouteType(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWire() {
        return wire;
    }

    public static AudioRouteType fromWire(String wire) {
        return Companion.fromWire(wire);
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /** The route whose wire name equals {@code wire}, or null when none does. */
        public final AudioRouteType fromWire(String wire) {
            // Linear scan over the entries in which the first route whose wire equals the argument
            // wins. A null argument matches none, because every wire is non-null.
            Iterator iterator = AudioRouteType.getEntries().iterator();
            while (iterator.hasNext()) {
                AudioRouteType type = (AudioRouteType) iterator.next();
                if (kotlin.jvm.internal.Intrinsics.areEqual(type.getWire(), wire)) {
                    return type;
                }
            }
            return null;
        }
    }
}

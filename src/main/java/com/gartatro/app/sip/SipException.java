/*
 * Checked exception that carries a short string code next to its message. The public constants
 * give code values such as "no_call" or "busy", but any non-null string is accepted.
 */
package com.gartatro.app.sip;

public final class SipException extends Exception {
    public static final String BUSY = "busy";
    private final String code;
    public static final String FAILED = "failed";

    public static final String INVALID_ARGUMENT = "invalid_argument";
    public static final String NO_CALL = "no_call";
    public static final String NO_CREDENTIALS = "no_credentials";
    public static final String PERMISSION_DENIED = "permission_denied";
    public static final Companion Companion = new Companion(null);

    /**
     * Default-argument bridge: when bit 4 of mask is set, the cause counts as omitted and null is
     * passed instead. For example, mask 4 drops whatever cause was given.
     */
    public SipException(String code, String message, Throwable cause, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(code, message, (mask & 4) != 0 ? null : cause);
    }

    public SipException(String code, String message) {
        this(code, message, null);
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * Code and message must both be non-null. The checks follow super because Java requires super
     * first, so they fail only after Exception has taken the message.
     */
    public SipException(String code, String message, Throwable cause) {
        super(message, cause);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}

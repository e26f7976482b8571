package com.gartatro.app.sip;

import kotlin.jvm.functions.Function0;

/** Runs the audio-route or SipManager task chosen by {@code kind}. */
public final class AudioRouteRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final Object argument;

    /**
     * Which casts run() applies depends on kind, so target and argument must match that kind's
     * types.
     */
    public AudioRouteRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioRouter.adoptOnMain((AudioRouter) target, (AudioRouteType) argument);
                return;
            case 1:
                AudioRouter.setRouteOnMain((AudioRouter) target, (AudioRouteType) argument);
                return;
            // Any kind other than 0 or 1 runs a guarded SipManager task with argument as its
            // Function0.
            default:
                SipManager.guardedTask((SipManager) target, (Function0) argument);
                return;
        }
    }
}

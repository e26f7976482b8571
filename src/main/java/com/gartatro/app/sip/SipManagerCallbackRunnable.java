/*
 * Binds a SipManager and a one-argument callback into a Runnable. Run hands the callback to
 * snapshot or to keepAlive, the instance method chosen by kind, and never calls the callback
 * itself.
 */
package com.gartatro.app.sip;

import kotlin.jvm.functions.Function1;

/** Runs the SipManager task chosen by {@code kind} with its callback. */
public final class SipManagerCallbackRunnable implements Runnable {

    public final int kind;

    public final Function1 callback;

    public final SipManager sipManager;

    public SipManagerCallbackRunnable(SipManager sipManager, Function1 callback, int kind) {
        this.kind = kind;
        this.sipManager = sipManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.sipManager.snapshot(this.callback);
                return;
            // Every kind except 0 runs keepAlive.
            default:
                this.sipManager.keepAlive(this.callback);
                return;
        }
    }
}

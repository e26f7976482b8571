package com.gartatro.app.sip;

import kotlin.jvm.functions.Function1;

/** Runs the SipManager task chosen by {@code kind} with its callback. */
public final class SipManagerCallbackRunnable implements Runnable {

    public final int kind;

    public final Function1 typeArg;

    public final SipManager sipManager;

    public SipManagerCallbackRunnable(SipManager sipManager, Function1 callback, int i) {
        this.kind = i;
        this.sipManager = sipManager;
        this.typeArg = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 takes a snapshot and every other kind runs keep-alive; both pass the callback on.
        switch (this.kind) {
            case 0:
                this.sipManager.snapshot(this.typeArg);
                return;
            default:
                this.sipManager.keepAlive(this.typeArg);
                return;
        }
    }
}

package com.gartatro.app.sip;

import functions.ClickAction;

/** Runs the per-call SipManager task chosen by {@code kind}. */
public final class SipCallSupplier implements ClickAction {

    public final int kind;

    public final SipManager.SipCall call;

    public SipCallSupplier(SipManager.SipCall sipCall, int i) {
        this.kind = i;
        this.call = sipCall;
    }

    @Override // functions.ClickAction
    public final Object invoke() {
        // Kind 0 handles the incoming call; every other kind runs the call-state cleanup for this
        // call.
        switch (this.kind) {
            case 0:
                return SipManager.handleIncomingTask(this.call);
            default:
                return SipManager.handleCallStateCleanupTask(this.call);
        }
    }
}

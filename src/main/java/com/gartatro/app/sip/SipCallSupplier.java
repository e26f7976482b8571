package com.gartatro.app.sip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the per-call SipManager task chosen by {@code kind}. */
public final class SipCallSupplier implements Function0 {

    public final int kind;

    public final SipManager.SipCall call;

    public SipCallSupplier(SipManager.SipCall sipCall, int i) {
        this.kind = i;
        this.call = sipCall;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kind 0 handles the incoming call; every other kind runs the call-state cleanup for this
        // call.
        switch (this.kind) {
            case 0:
                this.call.delete();
                return Unit.INSTANCE;
            default:
                this.call.delete();
                return Unit.INSTANCE;
        }
    }
}

package com.gartatro.app.sip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the per-call SipManager task chosen by {@code kind}. */
public final class SipCallSupplier implements Function0 {

    public final int kind;

    public final SipManager.SipCall call;

    public SipCallSupplier(SipManager.SipCall call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        // Both kinds release this call's pjsua2 object: kind 0 after an incoming call was refused,
        // every other kind after the call-state cleanup.
        this.call.delete();
        return Unit.INSTANCE;
    }
}

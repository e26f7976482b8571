package com.gartatro.app.sip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the SipManager task chosen by {@code kind} with its argument. */
public final class SipManagerArgSupplier implements Function0 {

    public final int kind;

    public final Object actionArg;

    public final SipManager sipManager;

    public SipManagerArgSupplier(SipManager sipManager, Object obj, int i) {
        this.kind = i;
        this.sipManager = sipManager;
        this.actionArg = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 to 2 take a call id string; every other kind needs a SipCall as actionArg, or
        // the cast fails.
        switch (this.kind) {
            case 0:
                {
                    String arg = (String) this.actionArg;
                    return SipManager.hangupTask(this.sipManager, arg);
                }
            case 1:
                {
                    String arg = (String) this.actionArg;
                    return SipManager.answerTask(this.sipManager, arg);
                }
            case 2:
                {
                    String arg = (String) this.actionArg;
                    return SipManager.makeCallTask(this.sipManager, arg);
                }
            default:
                {
                    SipManager.SipCall sipCall = (SipManager.SipCall) this.actionArg;
                    return SipManager.onCallMediaStateTask(this.sipManager, sipCall);
                }
        }
    }
}

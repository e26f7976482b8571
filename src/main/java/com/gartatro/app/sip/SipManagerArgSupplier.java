package com.gartatro.app.sip;

import functions.ClickAction;

/** Runs the SipManager task chosen by {@code kind} with its argument. */
public final class SipManagerArgSupplier implements ClickAction {

    public final int kind;

    public final Object actionArg;

    public final SipManager sipManager;

    public SipManagerArgSupplier(SipManager sipManager, Object obj, int i) {
        this.kind = i;
        this.sipManager = sipManager;
        this.actionArg = obj;
    }

    @Override // functions.ClickAction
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
                    return SipManager.SipCall.onCallMediaStateTask(this.sipManager, sipCall);
                }
        }
    }
}

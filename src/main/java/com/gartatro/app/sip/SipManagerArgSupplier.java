/*
 * Defers one SipManager task that takes a single argument until invoke, which returns whatever the
 * chosen static task returns.
 */
package com.gartatro.app.sip;

import kotlin.jvm.functions.Function0;

/** Runs the SipManager task chosen by {@code kind} with its argument. */
public final class SipManagerArgSupplier implements Function0 {

    public final int kind;

    /**
     * Holds a String for kinds 0 to 2 and a SipCall for every other kind. A value of the wrong
     * type makes the cast in invoke throw ClassCastException.
     */
    public final Object actionArg;

    public final SipManager sipManager;

    public SipManagerArgSupplier(SipManager sipManager, Object actionArg, int kind) {
        this.kind = kind;
        this.sipManager = sipManager;
        this.actionArg = actionArg;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SipManager.hangupTask(this.sipManager, (String) this.actionArg);
            case 1:
                return SipManager.answerTask(this.sipManager, (String) this.actionArg);
            case 2:
                return SipManager.makeCallTask(this.sipManager, (String) this.actionArg);
            // Any kind other than 0, 1 or 2 reaches the media-state task.
            default:
                return SipManager.onCallMediaStateTask(this.sipManager, (SipManager.SipCall) this.actionArg);
        }
    }
}

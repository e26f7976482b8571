/*
 * Captures a SipManager and the values that a deferred task needs. The constructor used fixes
 * kind, and invoke uses it to pass the call and text to onIncomingCallTask, or the text and string
 * argument to dtmfTask.
 */
package com.gartatro.app.sip;

import kotlin.jvm.functions.Function0;

/** Runs the SipAccount or SipManager task chosen by the constructor used. */
public final class SipAccountTask implements Function0 {

    public final int kind;

    /**
     * Holds a SipCall for kind 0 and a String for kind 1, and invoke casts it to match.
     */
    public final Object argument;

    public final String text;

    public final SipManager sipManager;

    public SipAccountTask(SipManager sipManager, SipManager.SipCall call, String text) {
        this.kind = 0;
        this.sipManager = sipManager;
        this.argument = call;
        this.text = text;
    }

    public SipAccountTask(SipManager sipManager, String text, String argument) {
        this.kind = 1;
        this.sipManager = sipManager;
        this.text = text;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SipManager.onIncomingCallTask(this.sipManager, (SipManager.SipCall) this.argument, this.text);
            default:
                return SipManager.dtmfTask(this.sipManager, this.text, (String) this.argument);
        }
    }
}

package com.gartatro.app.sip;

import kotlin.jvm.functions.Function0;

/** Runs the SipManager or SipAccount task chosen by {@code kind} with its argument and flag. */
public final class SipAccountSupplier implements Function0 {

    public final SipManager sipManager;

    public final Object argument;

    public final boolean enabled;

    public final int kind;

    /**
     * Used for kinds 0 (mute) and 1 (hold), where the argument is the call id and enabled is the on
     * or off flag.
     */
    public SipAccountSupplier(SipManager sipManager, int kind, boolean enabled, String callId) {
        this.kind = kind;
        this.sipManager = sipManager;
        this.argument = callId;
        this.enabled = enabled;
    }

    /**
     * Always kind 2, the registration-started task for this account.
     */
    public SipAccountSupplier(SipManager sipManager, boolean enabled, SipManager.SipAccount sipAccount) {
        this.kind = 2;
        this.sipManager = sipManager;
        this.enabled = enabled;
        this.argument = sipAccount;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SipManager.setMuteTask(this.sipManager, (String) this.argument, this.enabled);
            case 1:
                return SipManager.holdTask(this.sipManager, (String) this.argument, this.enabled);
            // Any kind other than 0 or 1 casts argument to SipAccount, so only the second
            // constructor may set it.
            default:
                return SipManager.onRegStartedTask(this.sipManager, this.enabled, (SipManager.SipAccount) this.argument);
        }
    }
}

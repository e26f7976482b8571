package com.gartatro.app.sip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the SipManager or SipAccount task chosen by {@code kind} with its argument and flag. */
public final class SipAccountSupplier implements Function0 {

    public final SipManager sipManager;

    public final Object argument;

    public final boolean enabled;

    public final int kind;

    /**
     * Used for kinds 0 (mute) and 1 (hold), where the string is the call id and z is the on or off
     * flag.
     */
    public SipAccountSupplier(SipManager sipManager, int i, boolean z, String str) {
        this.kind = i;
        this.sipManager = sipManager;
        this.argument = str;
        this.enabled = z;
    }

    /**
     * Always kind 2, the registration-started task for this account.
     */
    public SipAccountSupplier(SipManager sipManager, boolean z, SipManager.SipAccount sipAccount) {
        this.kind = 2;
        this.sipManager = sipManager;
        this.enabled = z;
        this.argument = sipAccount;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    String str = (String) this.argument;
                    boolean z = this.enabled;
                    return SipManager.setMuteTask(this.sipManager, str, z);
                }
            case 1:
                {
                    String str = (String) this.argument;
                    boolean z = this.enabled;
                    return SipManager.holdTask(this.sipManager, str, z);
                }
            // Any kind other than 0 or 1 casts argument to SipAccount, so only the second
            // constructor may set it.
            default:
                {
                    SipManager.SipAccount sipAccount = (SipManager.SipAccount) this.argument;
                    return SipManager.onRegStartedTask(this.sipManager, this.enabled, sipAccount);
                }
        }
    }
}

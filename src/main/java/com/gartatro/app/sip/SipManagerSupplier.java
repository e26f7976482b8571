package com.gartatro.app.sip;

import functions.ClickAction;

/** Runs the SipManager task chosen by {@code kind}. */
public final class SipManagerSupplier implements ClickAction {

    public final int kind;

    public final SipManager sipManager;

    public SipManagerSupplier(SipManager sipManager, int i) {
        this.kind = i;
        this.sipManager = sipManager;
    }

    @Override // functions.ClickAction
    public final Object invoke() {
        // Kinds 0 to 2 map to call state, credential clearing and registration; every other kind
        // unregisters.
        switch (this.kind) {
            case 0:
                return SipManager.handleCallStateTask(this.sipManager);
            case 1:
                return SipManager.clearCredentialsTask(this.sipManager);
            case 2:
                return SipManager.registerTask(this.sipManager);
            default:
                return SipManager.unregisterTask(this.sipManager);
        }
    }
}

/*
 * Defers one SipManager task that takes no argument until invoke, which returns that task's own
 * result, with kind choosing the task.
 */
package com.gartatro.app.sip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the SipManager task chosen by {@code kind}. */
public final class SipManagerSupplier implements Function0 {

    public final int kind;

    public final SipManager sipManager;

    public SipManagerSupplier(SipManager sipManager, int kind) {
        this.kind = kind;
        this.sipManager = sipManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SipManager.handleCallStateTask(this.sipManager);
            // Unlike the other kinds, this one returns Unit rather than a task result, and it
            // passes null to clearCredentials.
            case 1:
                this.sipManager.clearCredentials(null);
                return Unit.INSTANCE;
            case 2:
                return SipManager.registerTask(this.sipManager);
            // Every kind above 2, and any negative kind, unregisters.
            default:
                return SipManager.unregisterTask(this.sipManager);
        }
    }
}

/*
 * Wraps one SipManager step that takes no argument as a Runnable. Kind 0 calls the instance method
 * onNetworkChanged, and any other kind passes the manager to the static keepAliveTimeoutTask.
 */
package com.gartatro.app.sip;

/** Runs the SipManager task chosen by {@code kind}. */
public final class SipManagerRunnable implements Runnable {

    public final int kind;

    public final SipManager sipManager;

    public SipManagerRunnable(SipManager sipManager, int kind) {
        this.kind = kind;
        this.sipManager = sipManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.sipManager.onNetworkChanged();
                return;
            default:
                SipManager.keepAliveTimeoutTask(this.sipManager);
                return;
        }
    }
}

/*
 * Wraps one AudioRouter call step and its router as a Runnable, and run dispatches on kind to a
 * static AudioRouter method.
 */
package com.gartatro.app.sip;

/** Runs the AudioRouter call task chosen by {@code kind}. */
public final class AudioRouterRunnable implements Runnable {

    public final int kind;

    public final AudioRouter router;

    public AudioRouterRunnable(AudioRouter router, int kind) {
        this.kind = kind;
        this.router = router;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AudioRouter.stopCallOnMain(this.router);
                return;
            // Any kind other than 0 starts the call, so only kind 0 stops it.
            default:
                AudioRouter.startCallOnMain(this.router);
                return;
        }
    }
}

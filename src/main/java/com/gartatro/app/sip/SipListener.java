package com.gartatro.app.sip;

/**
 * Receives events from the SIP engine.
 */
public interface SipListener {
    /**
     * Called once for each event the engine emits.
     */
    void onSipEvent(SipEvent event);
}

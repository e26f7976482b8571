// Stands in for pjsua2's SipEvent (SWIG wrapper of pjsip's native SIP stack); here always a transaction
// state change, caused by a message sent or received.
package org.pjsip.pjsua2;

public class SipEvent {
    private final SipEventBody body;

    /** rxMsg: the whole message received that caused the change, or null when one was sent. */
    SipEvent(String rxMsg) { body = new SipEventBody(new TsxStateEvent(rxMsg)); }

    /**
     * Fixed here; pjsua2 gives the event's actual type.
     */
    public int getType() { return pjsip_event_id_e.PJSIP_EVENT_TSX_STATE; }
    public SipEventBody getBody() { return body; }
}

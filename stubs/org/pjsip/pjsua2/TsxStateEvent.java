// Stands in for pjsua2's TsxStateEvent (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class TsxStateEvent {
    private final int type;
    private final TsxStateEventSrc src;

    TsxStateEvent(String rxMsg) {
        type = rxMsg != null ? pjsip_event_id_e.PJSIP_EVENT_RX_MSG : pjsip_event_id_e.PJSIP_EVENT_TX_MSG;
        src = new TsxStateEventSrc(new SipRxData(rxMsg != null ? rxMsg : ""));
    }

    public int getType() { return type; }
    public TsxStateEventSrc getSrc() { return src; }
}

// Stands in for pjsua2's SipRxData (SWIG wrapper of pjsip's native SIP stack); the received message's whole text.
package org.pjsip.pjsua2;

public class SipRxData {
    private final String wholeMsg;

    SipRxData(String wholeMsg) { this.wholeMsg = wholeMsg; }

    public String getWholeMsg() { return wholeMsg; }
}

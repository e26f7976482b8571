// Stands in for pjsua2's CallMediaInfo (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final int type, status;

    CallMediaInfo(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public int getType() { return type; }
    public int getStatus() { return status; }
}

// Stands in for pjsua2's pjmedia_srtp_use (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use {
    public final static int PJMEDIA_SRTP_DISABLED = 0;
    public final static int PJMEDIA_SRTP_OPTIONAL = 1;
    public final static int PJMEDIA_SRTP_MANDATORY = 2;
}

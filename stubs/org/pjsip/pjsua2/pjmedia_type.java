// Stands in for pjsua2's pjmedia_type (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public final static int PJMEDIA_TYPE_AUDIO = 1;
}

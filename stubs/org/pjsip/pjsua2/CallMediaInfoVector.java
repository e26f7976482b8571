// Stands in for pjsua2's CallMediaInfoVector (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {}

// Stands in for pjsua2's AuthCredInfoVector (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {}

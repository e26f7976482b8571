// Stands in for pjsua2's AuthCredInfo (SWIG wrapper of pjsip's native SIP stack); FarEnd's registrar
// doesn't challenge, so it is not kept.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {}
}

// Stands in for pjsua2's AccountMediaConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private int srtpUse;
    private int srtpSecureSignaling;

    public int getSrtpUse() { return srtpUse; }
    public void setSrtpUse(int v) { srtpUse = v; }
    public int getSrtpSecureSignaling() { return srtpSecureSignaling; }
    public void setSrtpSecureSignaling(int v) { srtpSecureSignaling = v; }
}

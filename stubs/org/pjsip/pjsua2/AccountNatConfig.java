// Stands in for pjsua2's AccountNatConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

/**
 * Fields start at zero or false and nothing here reads them; pjsua2 starts from pjsua's account
 * defaults and applies them.
 */
public class AccountNatConfig {
    private int sipStunUse;
    private int mediaStunUse;
    private boolean iceEnabled;
    private boolean turnEnabled;
    private int contactRewriteUse;
    private int viaRewriteUse;
    private int sdpNatRewriteUse;
    private long udpKaIntervalSec;

    public int getSipStunUse() { return sipStunUse; }
    public void setSipStunUse(int v) { sipStunUse = v; }
    public int getMediaStunUse() { return mediaStunUse; }
    public void setMediaStunUse(int v) { mediaStunUse = v; }
    public boolean getIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
    public boolean getTurnEnabled() { return turnEnabled; }
    public void setTurnEnabled(boolean v) { turnEnabled = v; }
    public int getContactRewriteUse() { return contactRewriteUse; }
    public void setContactRewriteUse(int v) { contactRewriteUse = v; }
    public int getViaRewriteUse() { return viaRewriteUse; }
    public void setViaRewriteUse(int v) { viaRewriteUse = v; }
    public int getSdpNatRewriteUse() { return sdpNatRewriteUse; }
    public void setSdpNatRewriteUse(int v) { sdpNatRewriteUse = v; }
    public long getUdpKaIntervalSec() { return udpKaIntervalSec; }
    public void setUdpKaIntervalSec(long v) { udpKaIntervalSec = v; }
}

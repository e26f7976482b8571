// Stands in for pjsua2's TlsConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

public class TlsConfig {
    private int method;
    private long proto;
    private String caListFile = "";
    private boolean verifyServer;

    public int getMethod() { return method; }
    public void setMethod(int v) { method = v; }
    public long getProto() { return proto; }
    public void setProto(long v) { proto = v; }
    public String getCaListFile() { return caListFile; }
    public void setCaListFile(String v) { caListFile = v; }
    public boolean getVerifyServer() { return verifyServer; }
    public void setVerifyServer(boolean v) { verifyServer = v; }
}

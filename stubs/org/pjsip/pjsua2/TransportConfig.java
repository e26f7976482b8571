// Stands in for pjsua2's TransportConfig (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private final TlsConfig tlsConfig = new TlsConfig();

    public long getPort() { return port; }
    public void setPort(long v) { port = v; }
    public TlsConfig getTlsConfig() { return tlsConfig; }
    /**
     * delete does nothing here; in pjsua2 it frees the native object.
     */
    public void delete() {}
}

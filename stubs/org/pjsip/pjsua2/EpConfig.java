// Stands in for pjsua2's EpConfig (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig uaConfig = new UaConfig();
    private final LogConfig logConfig = new LogConfig();
    private final MediaConfig medConfig = new MediaConfig();

    public UaConfig getUaConfig() { return uaConfig; }
    public LogConfig getLogConfig() { return logConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
    public void delete() {}
}

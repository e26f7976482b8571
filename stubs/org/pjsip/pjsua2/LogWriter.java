// Stands in for pjsua2's LogWriter (SWIG wrapper of pjsip's native SIP stack); the app overrides write.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {}
}

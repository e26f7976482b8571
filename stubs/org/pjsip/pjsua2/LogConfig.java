// Stands in for pjsua2's LogConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

/**
 * Fields start at zero here; pjsua2 starts them at non-zero library defaults.
 */
public class LogConfig {
    private LogWriter writer;
    private long level;
    private long consoleLevel;
    private long msgLogging;
    private long decor;

    public LogWriter getWriter() { return writer; }
    public void setWriter(LogWriter v) { writer = v; }
    public long getLevel() { return level; }
    public void setLevel(long v) { level = v; }
    public long getConsoleLevel() { return consoleLevel; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    public long getMsgLogging() { return msgLogging; }
    public void setMsgLogging(long v) { msgLogging = v; }
    public long getDecor() { return decor; }
    public void setDecor(long v) { decor = v; }
}

// Stands in for pjsua2's Version (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class Version {
    private final String full;

    Version(String full) { this.full = full; }

    public String getFull() { return full; }
}

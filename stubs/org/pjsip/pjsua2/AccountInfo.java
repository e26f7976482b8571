// Stands in for pjsua2's AccountInfo (SWIG wrapper of pjsip's native SIP stack); a snapshot taken by Account.getInfo().
package org.pjsip.pjsua2;

public class AccountInfo {
    private final boolean regIsActive;

    AccountInfo(boolean regIsActive) { this.regIsActive = regIsActive; }

    public boolean getRegIsActive() { return regIsActive; }
    public void delete() {}
}

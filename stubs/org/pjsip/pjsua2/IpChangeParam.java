// Stands in for pjsua2's IpChangeParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class IpChangeParam {
    /**
     * delete does nothing here; in pjsua2 it frees the native object.
     */
    public void delete() {}
}

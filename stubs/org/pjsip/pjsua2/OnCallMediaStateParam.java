// Stands in for pjsua2's OnCallMediaStateParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {}

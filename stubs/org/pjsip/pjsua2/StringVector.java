// Stands in for pjsua2's StringVector (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class StringVector extends java.util.ArrayList<String> {}

/* Empty stand-in for the native libraries that SipManager loads (pjsua2, c++_shared); the Java stand-in in stubs/org/pjsip/pjsua2 does the work. */

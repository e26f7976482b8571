// Stands in for pjsua2's AudDevManager (SWIG wrapper of pjsip's native SIP stack): one capture and one
// playback device on the conference bridge.
package org.pjsip.pjsua2;

public class AudDevManager {
    static final AudioMedia CAPTURE = new AudioMedia(), PLAYBACK = new AudioMedia();

    public AudioMedia getCaptureDevMedia() { return CAPTURE; }
    public AudioMedia getPlaybackDevMedia() { return PLAYBACK; }
}

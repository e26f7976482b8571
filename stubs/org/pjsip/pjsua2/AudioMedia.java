// Stands in for pjsua2's AudioMedia (SWIG wrapper of pjsip's native SIP stack): a conference bridge port
// that remembers which ports it transmits to.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioMedia {
    final Set<AudioMedia> sinks = ConcurrentHashMap.newKeySet();

    public void startTransmit(AudioMedia sink) { sinks.add(sink); }
    public void stopTransmit(AudioMedia sink) { sinks.remove(sink); }
}

// Stands in for pjsua2's Endpoint (SWIG wrapper of pjsip's native SIP stack): one per process, lib
// lifecycle, transports, codecs, the sound devices; the SIP work runs on FarEnd's "pjsip" thread.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks only a lifecycle stage, threads and transport ids; unlike pjsua2, no native SIP stack is
 * loaded.
 */
public class Endpoint {
    static Endpoint instance;

    private static final String[] CODECS =
            {"PCMU/8000/1", "PCMA/8000/1", "G722/16000/1", "opus/48000/2", "speex/8000/1", "speex/16000/1"};
    private final Set<Thread> threads = new HashSet<>();
    private final Set<Integer> transports = new HashSet<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private volatile int stage;  // 1 created, 2 initialised, 3 started
    private int nextTransport;
    private LogConfig log;

    public Endpoint() {
        synchronized (FarEnd.class) {
            if (instance != null) throw new IllegalStateException("Endpoint already exists");
            instance = this;
        }
    }

    /** Under the FarEnd lock. */
    static boolean started() { return instance != null && instance.stage == 3; }

    public synchronized void libCreate() {
        stage = 1;
        threads.add(Thread.currentThread());
    }

    public synchronized void libInit(EpConfig cfg) {
        need(1);
        log = cfg.getLogConfig();
        stage = 2;
    }

    public synchronized void libStart() {
        need(2);
        stage = 3;
        if (log.getWriter() != null && log.getLevel() >= 3) {
            log.getWriter().write(new LogEntry(3, "pjsua2 stand-in started\n"));
        }
    }

    /**
     * Unlike pjsua2, accounts and calls are not shut down here.
     */
    public synchronized void libDestroy() {
        stage = 0;
        transports.clear();
    }

    public void delete() {
        synchronized (FarEnd.class) {
            if (instance == this) instance = null;
        }
    }

    public Version libVersion() { return new Version("stand-in"); }

    public synchronized boolean libIsThreadRegistered() { return threads.contains(Thread.currentThread()); }

    public synchronized void libRegisterThread(String name) { threads.add(Thread.currentThread()); }

    /**
     * cfg is ignored and no socket is bound; ids count up from 0.
     */
    public synchronized int transportCreate(int type, TransportConfig cfg) {
        need(2);
        if (type < pjsip_transport_type_e.PJSIP_TRANSPORT_UDP || type > pjsip_transport_type_e.PJSIP_TRANSPORT_TLS) {
            throw new IllegalArgumentException("transport type " + type);
        }
        transports.add(nextTransport);
        return nextTransport++;
    }

    public synchronized void transportClose(int id) {
        if (!transports.remove(id)) throw new IllegalArgumentException("no transport " + id);
    }

    /** Restarts the registration of every registered account, as pjsua does on an IP change. */
    public void handleIpChange(IpChangeParam prm) {
        need(3);
        synchronized (FarEnd.class) {
            for (Account acc : FarEnd.accounts) if (acc.regActive) acc.setRegistration(true);
        }
    }

    /**
     * priority is ignored; only a prefix match against the fixed list is checked.
     */
    public synchronized void codecSetPriority(String codecId, short priority) {
        need(2);
        for (String c : CODECS) if (c.toLowerCase().startsWith(codecId.toLowerCase())) return;
        throw new IllegalArgumentException("codec " + codecId + " not found");
    }

    public AudDevManager audDevManager() { return audDevManager; }

    private synchronized void need(int atLeast) {
        if (stage < atLeast) throw new IllegalStateException("libCreate, libInit and libStart come first");
    }
}

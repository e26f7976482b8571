// Stands in for the network beyond pjsua2: the registrar and the remote party, which runs and tests drive;
// it also runs the pjsua2 stand-in's single "pjsip" thread that every callback comes from.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsua_call_media_status.*;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FarEnd {
    private static final ThreadPoolExecutor PJSIP = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "pjsip");
                t.setDaemon(true);
                return t;
            });
    private static final SecureRandom RANDOM = new SecureRandom();
    static final List<Account> accounts = new ArrayList<>();   // created, not shut down
    static final Map<Integer, Leg> slots = new HashMap<>();    // pjsua call id -> call not yet disconnected
    private static final Map<String, Leg> legs = new HashMap<>();     // Call-ID -> every call since reset
    private static int regCode = 200;
    private static String regReason = "OK";
    private static boolean silent;
    private static Account line;                                // the account the registrar has a binding for
    private static String lastRegister, lastCall;
    private static int registers;

    private FarEnd() {}

    /** The registrar's answer to the REGISTERs that follow (default 200 OK). */
    public static synchronized void registrar(int code, String reason) {
        regCode = code;
        regReason = reason;
        silent = false;
    }

    /** The registrar leaves REGISTERs unanswered until registrar(..) or reset(). */
    public static synchronized void registrarSilent() { silent = true; }

    /** Whether the registrar holds a binding for the line. */
    public static synchronized boolean registered() { return line != null; }

    /** user@domain of the last REGISTER, or null. */
    public static synchronized String lastRegister() { return lastRegister; }

    public static synchronized int registerCount() { return registers; }

    /** Sends an INVITE to the registered line: its Call-ID, or null with no line. headers: "Name: value" lines. */
    public static synchronized String invite(String fromUri, String displayName, String... headers) {
        if (line == null || !line.alive) return null;
        String name = displayName != null ? "\"" + displayName + "\" " : "";
        Leg leg = new Leg(line, true, name + "<" + fromUri + ">");
        OnIncomingCallParam prm = new OnIncomingCallParam(leg.slot, leg.request("INVITE", headers));
        act(leg, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_INCOMING, () -> leg.acc.onIncomingCall(prm));
        return leg.callId;
    }

    /** The Call-ID of the newest call the app placed, or null. */
    public static synchronized String lastCall() { return lastCall; }

    /** The URI the app dialed for the call. */
    public static synchronized String dialed(String callId) { return leg(callId).dialed; }

    public static synchronized void ring(String callId) {
        Leg leg = outgoing(callId);
        String rx = leg.response(180, "Ringing");
        act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_EARLY, () -> leg.state(PJSIP_INV_STATE_EARLY, 180, rx));
    }

    public static synchronized void answer(String callId) {
        Leg leg = outgoing(callId);
        String rx = leg.response(200, "OK");
        act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_EARLY, () -> leg.connect(rx));
    }

    /** Refuses the app's INVITE; headers ("Name: value" lines) ride on the response. */
    public static synchronized void refuse(String callId, int code, String reasonPhrase, String... headers) {
        Leg leg = outgoing(callId);
        String rx = leg.response(code, reasonPhrase, headers);
        act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_EARLY, () -> {
            leg.received.add("ACK");
            leg.state(PJSIP_INV_STATE_DISCONNECTED, code, rx);
        });
    }

    /** BYE on an answered call, CANCEL on a ringing incoming one (an unanswered outgoing call is refused). */
    public static synchronized void hangup(String callId) {
        Leg leg = leg(callId);
        if (!leg.incoming && leg.state < PJSIP_INV_STATE_CONNECTING) throw new IllegalStateException("refuse it");
        act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_CONFIRMED, () -> {
            boolean bye = leg.state >= PJSIP_INV_STATE_CONNECTING;
            leg.state(PJSIP_INV_STATE_DISCONNECTED, bye ? 200 : 487, leg.request(bye ? "BYE" : "CANCEL"));
        });
    }

    /** What the far side got on the call, in order: requests by method (INVITE, ACK, BYE ..), responses by code. */
    public static synchronized List<String> received(String callId) { return new ArrayList<>(leg(callId).received); }

    /** The DTMF digits received on the call. */
    public static synchronized String dtmf(String callId) { return leg(callId).dtmf.toString(); }

    /** Whether the app has put the call on hold. */
    public static synchronized boolean held(String callId) { return leg(callId).held; }

    /** Whether the app's microphone (capture device) transmits into the call. */
    public static synchronized boolean micOpen(String callId) {
        return AudDevManager.CAPTURE.sinks.contains(leg(callId).audio);
    }

    /** Waits until the pjsip thread has nothing left to do. */
    public static void settle() {
        try {
            do PJSIP.submit(() -> {}).get(); while (!PJSIP.getQueue().isEmpty());
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** After settle(), forgets all: registrar answer (back to 200 OK), bindings, calls, accounts, the Endpoint. */
    public static void reset() {
        settle();
        synchronized (FarEnd.class) {
            accounts.clear();
            slots.clear();
            legs.clear();
            registrar(200, "OK");
            line = null;
            lastRegister = lastCall = null;
            registers = 0;
            AudDevManager.CAPTURE.sinks.clear();
            Endpoint.instance = null;
        }
    }

    static void post(Runnable task) {
        PJSIP.execute(() -> {
            synchronized (FarEnd.class) {
                task.run();
            }
        });
    }

    /** Checks that the call is in a state lo..hi now, then runs task on the pjsip thread if it still is. */
    static void act(Leg leg, int lo, int hi, Runnable task) {
        synchronized (FarEnd.class) {
            if (leg == null || leg.state < lo || leg.state > hi) throw new IllegalStateException("bad call state");
        }
        post(() -> {
            if (leg.state >= lo && leg.state <= hi) task.run();
        });
    }

    /** The registrar's side of a REGISTER (expires 0 unless renew); null when it doesn't answer. */
    static OnRegStateParam register(Account acc, boolean renew) {
        registers++;
        lastRegister = acc.user + "@" + acc.domain;
        if (silent) return null;
        if (renew && regCode / 100 == 2) line = acc;
        else if (line == acc) line = null;
        return new OnRegStateParam(regCode, regReason);
    }

    /** The app's INVITE to uri (under the lock). */
    static Leg place(Call call, Account acc, String uri) {
        Leg leg = new Leg(acc, false, "<" + uri + ">");
        leg.call = call;
        leg.dialed = uri;
        lastCall = leg.callId;
        act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_CALLING, () -> {
            leg.received.add("INVITE");
            leg.state(PJSIP_INV_STATE_CALLING, 0, null);
        });
        return leg;
    }

    private static Leg leg(String callId) {
        Leg leg = legs.get(callId);
        if (leg == null) throw new IllegalArgumentException("no call " + callId);
        return leg;
    }

    private static Leg outgoing(String callId) {
        Leg leg = leg(callId);
        if (leg.incoming) throw new IllegalStateException("the app answers incoming calls");
        return leg;
    }

    /** One call, as both pjsip and the far side see it; touched under the lock. */
    static final class Leg {
        final Account acc;
        final boolean incoming;
        final String callId = UUID.randomUUID().toString(), tag = Long.toHexString(RANDOM.nextLong());
        final String remote, local;
        final int slot;
        final AudioMedia audio = new AudioMedia();
        final List<String> received = new ArrayList<>();
        final StringBuilder dtmf = new StringBuilder();
        String dialed;
        Call call;
        int state, code, media = -1;  // media: a pjsua_call_media_status once negotiated
        boolean held;

        Leg(Account acc, boolean incoming, String remote) {
            this.acc = acc;
            this.incoming = incoming;
            this.remote = remote;
            local = "sip:" + acc.user + "@" + acc.domain;
            state = incoming ? PJSIP_INV_STATE_INCOMING : PJSIP_INV_STATE_CALLING;
            int s = 0;
            while (slots.containsKey(s)) s++;
            slot = s;
            slots.put(s, this);
            legs.put(callId, this);
        }

        /** Moves the call to a state and tells the app; rxMsg is the received message that caused it, if any. */
        void state(int to, int status, String rxMsg) {
            state = to;
            code = status;
            if (to == PJSIP_INV_STATE_DISCONNECTED) {
                slots.remove(slot);
                if (media >= 0) media = PJSUA_CALL_MEDIA_NONE;
                AudDevManager.CAPTURE.stopTransmit(audio);
                audio.sinks.clear();
            }
            if (call != null) call.onCallState(new OnCallStateParam(new SipEvent(rxMsg)));
        }

        /** The 200 OK (received when outgoing, sent when incoming), the media it negotiates, then the ACK. */
        void connect(String rxMsg) {
            state(PJSIP_INV_STATE_CONNECTING, 200, rxMsg);
            media(PJSUA_CALL_MEDIA_ACTIVE);
            if (!incoming) received.add("ACK");
            state(PJSIP_INV_STATE_CONFIRMED, 200, incoming ? request("ACK") : null);
        }

        /** The app's re-INVITE (hold: sendonly) and its ACK. */
        void reinvite(boolean hold) {
            received.add("INVITE");
            received.add("ACK");
            held = hold;
            media(hold ? PJSUA_CALL_MEDIA_LOCAL_HOLD : PJSUA_CALL_MEDIA_ACTIVE);
        }

        void media(int status) {
            media = status;
            if (call != null) call.onCallMediaState(new OnCallMediaStateParam());
        }

        String request(String method, String... headers) {
            return msg(method + " " + local + " SIP/2.0", true, method, headers);
        }

        /** A response to the app's INVITE. */
        String response(int code, String phrase, String... headers) {
            return msg("SIP/2.0 " + code + " " + phrase, false, "INVITE", headers);
        }

        private String msg(String firstLine, boolean request, String method, String... headers) {
            String far = remote + ";tag=" + tag, near = "<" + local + ">";
            StringBuilder b = new StringBuilder(firstLine).append("\r\n")
                    .append("Via: SIP/2.0/TLS 192.0.2.10:5061;branch=z9hG4bK")
                    .append(Long.toHexString(RANDOM.nextLong())).append("\r\n")
                    .append("From: ").append(request ? far : near).append("\r\n")
                    .append("To: ").append(request ? near : far).append("\r\n")
                    .append("Call-ID: ").append(callId).append("\r\n")
                    .append("CSeq: 1 ").append(method).append("\r\n");
            for (String h : headers) b.append(h).append("\r\n");
            return b.append("Content-Length: 0\r\n\r\n").toString();
        }
    }
}

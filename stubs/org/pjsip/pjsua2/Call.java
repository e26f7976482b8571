// Stands in for pjsua2's Call (SWIG wrapper of pjsip's native SIP stack): each operation is checked against
// the call's state now and carried out on the "pjsip" thread, answering through onCallState / onCallMediaState.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsua_call_media_status.*;

public class Call {
    private final Account acc;
    private FarEnd.Leg leg;

    /** An outgoing call, placed by makeCall. */
    public Call(Account acc) { this.acc = acc; }

    /** The incoming call with this id, from onIncomingCall. */
    public Call(Account acc, int callId) {
        this.acc = acc;
        synchronized (FarEnd.class) {
            leg = FarEnd.slots.get(callId);
            if (leg != null) leg.call = this;
        }
    }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}

    public void makeCall(String dstUri, CallOpParam prm) {
        // prm is ignored in this stub; pjsua2 applies its call setting and headers to the INVITE.
        synchronized (FarEnd.class) {
            if (leg != null || !acc.alive) throw new IllegalStateException("call in use, or account deleted");
            if (!dstUri.matches("sips?:\\S+")) throw new IllegalArgumentException("invalid URI " + dstUri);
            leg = FarEnd.place(this, acc, dstUri);
        }
    }

    /** Sends a response to the incoming INVITE: 1xx rings, 2xx answers, anything else refuses. */
    public void answer(CallOpParam prm) {
        int code = prm.getStatusCode();
        if (leg != null && !leg.incoming) throw new IllegalStateException("not an incoming call");
        FarEnd.act(leg, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY, () -> {
            leg.received.add(String.valueOf(code));
            if (code < 200) leg.state(PJSIP_INV_STATE_EARLY, code, null);
            else if (code < 300) leg.connect(null);
            else leg.state(PJSIP_INV_STATE_DISCONNECTED, code, null);
        });
    }

    /** BYE once answered; otherwise CANCEL (outgoing) or a final response (incoming; 603 without a code). */
    public void hangup(CallOpParam prm) {
        int code = prm.getStatusCode() != 0 ? prm.getStatusCode() : 603;
        FarEnd.act(leg, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_CONFIRMED, () -> {
            if (leg.state >= PJSIP_INV_STATE_CONNECTING) {
                leg.received.add("BYE");
                leg.state(PJSIP_INV_STATE_DISCONNECTED, 200, null);
            } else if (leg.incoming) {
                leg.received.add(String.valueOf(code));
                leg.state(PJSIP_INV_STATE_DISCONNECTED, code, null);
            } else {
                leg.received.add("CANCEL");
                leg.state(PJSIP_INV_STATE_DISCONNECTED, 487, leg.response(487, "Request Terminated"));
            }
        });
    }

    public void setHold(CallOpParam prm) {
        FarEnd.act(leg, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_CONFIRMED, () -> leg.reinvite(true));
    }

    /** A re-INVITE; the call stays held unless the PJSUA_CALL_UNHOLD flag is set. */
    public void reinvite(CallOpParam prm) {
        boolean unhold = (prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD) != 0;
        FarEnd.act(leg, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_CONFIRMED, () -> leg.reinvite(!unhold && leg.held));
    }

    public void dialDtmf(String digits) {
        if (!digits.matches("[0-9*#A-Da-d]+")) throw new IllegalArgumentException("invalid DTMF digits");
        FarEnd.act(leg, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_CONFIRMED, () -> leg.dtmf.append(digits));
    }

    public CallInfo getInfo() {
        synchronized (FarEnd.class) {
            if (leg == null) throw new IllegalStateException("no call");
            CallInfo ci = new CallInfo(leg.state, leg.code, leg.callId, leg.remote);
            if (leg.media >= 0) ci.getMedia().add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, leg.media));
            return ci;
        }
    }

    public AudioMedia getAudioMedia(int medIdx) {
        synchronized (FarEnd.class) {
            // Only index 0 can hold audio here; pjsua2 accepts any index of an audio media in the
            // call.
            if (leg == null || medIdx != 0 || leg.media <= PJSUA_CALL_MEDIA_NONE) {
                throw new IllegalArgumentException("no audio media " + medIdx);
            }
            return leg.audio;
        }
    }

    public String dump(boolean withMedia, String indent) {
        // withMedia is ignored here, unlike pjsua2.
        CallInfo ci = getInfo();
        return indent + "Call " + ci.getCallIdString() + " " + ci.getRemoteUri()
                + " state " + ci.getState() + " last " + ci.getLastStatusCode();
    }

    /** Hangs up a call still going; the object gets no more callbacks. */
    public void delete() {
        synchronized (FarEnd.class) {
            if (leg == null) return;
            if (leg.state < PJSIP_INV_STATE_DISCONNECTED) hangup(new CallOpParam());
            leg.call = null;
        }
    }
}

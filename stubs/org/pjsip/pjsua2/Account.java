// Stands in for pjsua2's Account (SWIG wrapper of pjsip's native SIP stack): the REGISTERs go to FarEnd's
// registrar on the "pjsip" thread and come back through onRegStarted / onRegState.
package org.pjsip.pjsua2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Account {
    String user = "", domain = "";
    boolean alive, regActive;  // guarded by the FarEnd lock
    private String registrar = "";

    public void onRegState(OnRegStateParam prm) {}
    public void onRegStarted(OnRegStartedParam prm) {}
    public void onIncomingCall(OnIncomingCallParam prm) {}

    /** Adds the account; with a registrar it sends the first REGISTER. */
    public void create(AccountConfig cfg, boolean makeDefault) {
        // makeDefault is ignored in this stub; pjsua2 makes the account the default one when it is
        // true.
        Matcher m = Pattern.compile("sips?:([^@;>]+)@([^;>:]+)").matcher(cfg.getIdUri());
        synchronized (FarEnd.class) {
            if (!Endpoint.started() || alive) throw new IllegalStateException("pjsua not started, or account exists");
            if (!m.find()) throw new IllegalArgumentException("invalid idUri " + cfg.getIdUri());
            user = m.group(1);
            domain = m.group(2);
            registrar = cfg.getRegConfig().getRegistrarUri();
            alive = true;
            FarEnd.accounts.add(this);
        }
        if (!registrar.isEmpty()) setRegistration(true);
    }

    /** Sends a REGISTER (renew) or an unregister (expires 0). */
    public void setRegistration(boolean renew) {
        synchronized (FarEnd.class) {
            if (!alive || registrar.isEmpty()) throw new IllegalStateException("no registration");
        }
        FarEnd.post(() -> {
            if (!alive) return;
            onRegStarted(new OnRegStartedParam(renew));
            OnRegStateParam answer = FarEnd.register(this, renew);
            if (answer == null) return;
            regActive = renew && answer.getCode() / 100 == 2;
            onRegState(answer);
        });
    }

    public AccountInfo getInfo() {
        synchronized (FarEnd.class) {
            if (!alive) throw new IllegalStateException("account deleted");
            return new AccountInfo(regActive);
        }
    }

    /** Removes the account; an active registration is unregistered with no callbacks. */
    public void shutdown() {
        synchronized (FarEnd.class) {
            if (!alive) return;
            alive = false;
            FarEnd.accounts.remove(this);
            if (regActive) FarEnd.post(() -> {
                regActive = false;
                FarEnd.register(this, false);
            });
        }
    }

    public void delete() { shutdown(); }
}

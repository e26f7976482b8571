package com.gartatro.app.push;

import A2.i_2;
import A2.j_2;
import A2.k_2;
import A2.o_2;
import A2.s_2;
import A2.t_2;

import G1.f_2;

import H2.g_2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Obtains the Firebase Messaging token and passes it to PushSupport.
 */
public final class FcmBridge {
    public static final FcmBridge INSTANCE;

    private FcmBridge() {
    }

    /**
     * Static entry point that delegates to requestToken$lambda$0, so the completion handler can be
     * called from outside the class.
     */
    public static void onTokenTask(Context context, i_2 task) {
        requestToken$lambda$0(context, task);
    }

    // Fetches the current FCM token; the result is handled in requestToken$lambda$0.
    public static final void requestToken(final Context context) {
        FirebaseMessaging messaging;
        // getInstance is called while holding the class lock.
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(g_2.b());
        }
        j_2 tokenSource = new j_2();
        messaging.f.execute(new f_2(14, messaging, tokenSource));
        t_2 tokenTask = tokenSource.a;
        G1.t_2 listener = new G1.t_2(context, 5);
        s_2 executor = k_2.a;
        o_2 completionListener = new o_2(executor, listener);
        // The completion listener is attached before the task is started, so its result is not
        // missed.
        tokenTask.b.f(completionListener);
        tokenTask.n();
    }

    /**
     * A successful task with a null token is dropped silently; a failure is logged and never
     * retried here.
     */
    private static final void requestToken$lambda$0(Context context, i_2 task) {
        if (task.f()) {
            String token = (String) task.d();
            if (token != null) {
                PushSupport.INSTANCE.onNewToken(context, token);
            }

        } else {
            Throwable error = task.c();
            Log.w("TavoraPush", "FCM token failed: " + (error != null ? error.getMessage() : null));
        }
    }

    static {
        FcmBridge bridge = new FcmBridge();
        INSTANCE = bridge;
    }
}

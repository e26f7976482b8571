package com.gartatro.app.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Obtains the Firebase Messaging token and passes it to PushSupport.
 */
public final class FcmBridge {
    public static final FcmBridge INSTANCE;

    private FcmBridge() {
    }

    /**
     * Static entry point that delegates to handleTokenResult, so the completion handler can be
     * called from outside the class.
     */
    public static void onTokenTask(Context context, Task<String> task) {
        handleTokenResult(context, task);
    }

    // Fetches the current FCM token; the result is handled in handleTokenResult.
    public static final void requestToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenTask(context, task));
    }

    /**
     * A successful task with a null token is dropped silently; a failure is logged and never
     * retried here.
     */
    private static final void handleTokenResult(Context context, Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            if (token != null) {
                PushSupport.INSTANCE.onNewToken(context, token);
            }

        } else {
            Throwable error = task.getException();
            Log.w("TavoraPush", "FCM token failed: " + (error != null ? error.getMessage() : null));
        }
    }

    static {
        INSTANCE = new FcmBridge();
    }
}

package com.gartatro.app.security;

import G1.t_2;

import G3.k_2;

import H3.f_2;
import H3.o_2;
import H3.q_2;
import H3.r_2;

import Q3.g_2;

import R3.v_2;

import android.content.Context;
import android.os.Build;

import java.util.Map;

/**
 * Method channel that gives the Dart side the app signing hash and basic device information.
 */
public final class AppInfoChannel {
    public static final String NAME = "com.gartatro.app/app_info";
    public static final AppInfoChannel INSTANCE;

    private AppInfoChannel() {
    }

    public static void handleCall(Context context, o_2 call, k_2 result) {
        register$lambda$0(context, call, result);
    }

    /**
     * The signatureSha256 method may return null, either when no signer is found or when reading
     * fails. Any unknown method name is answered with notImplemented.
     */
    private static final void register$lambda$0(Context context, o_2 call, q_2 result) {
        String method = call.a;
        if (method.equals("signatureSha256")) {
            SignatureReader reader = SignatureReader.INSTANCE;
            String signature = reader.sha256(context);
            result.success(signature);
        } else if (method.equals("deviceInfo")) {
            // The sdk value is sent as an int, while the other three values are strings.
            Map deviceInfo = v_2.j0(new g_2[]{new g_2("manufacturer", Build.MANUFACTURER), new g_2("model", Build.MODEL), new g_2("release", Build.VERSION.RELEASE), new g_2("sdk", Build.VERSION.SDK_INT)});
            result.success(deviceInfo);
        } else {
            result.notImplemented();
        }

    }

    /**
     * The application context is captured so the handler does not keep a reference to an Activity.
     */
    public final void register(f_2 messenger, Context context) {
        Context app = context.getApplicationContext();
        r_2 channel = new r_2(messenger, "com.gartatro.app/app_info");
        channel.b(new t_2(app, 6));
    }

    static {
        AppInfoChannel channel = new AppInfoChannel();
        INSTANCE = channel;
    }
}

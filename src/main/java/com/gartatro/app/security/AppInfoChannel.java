/*
 * Answers a Flutter method channel with app and device facts. register binds a handler on the NAME
 * channel, and each incoming call goes through handleCall to answer with the application context.
 * Every method name either produces a success result or is reported as not implemented.
 */
package com.gartatro.app.security;

import android.content.Context;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class AppInfoChannel {
    public static final String NAME = "com.gartatro.app/app_info";
    public static final AppInfoChannel INSTANCE;

    private AppInfoChannel() {
    }

    public static void handleCall(Context context, MethodCall call, MethodChannel.Result result) {
        answer(context, call, result);
    }

    private static final void answer(Context context, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Returns the signing certificate hash, or null when it could not be read.
        if (method.equals("signatureSha256")) {
            result.success(SignatureReader.INSTANCE.sha256(context));
        } else if (method.equals("deviceInfo")) {
            // Sends sdk as an integer and the other three values as strings.
            Map deviceInfo = MapsKt.mapOf(new Pair[]{new Pair("manufacturer", Build.MANUFACTURER), new Pair("model", Build.MODEL), new Pair("release", Build.VERSION.RELEASE), new Pair("sdk", Build.VERSION.SDK_INT)});
            result.success(deviceInfo);
        } else {
            // Unknown method names are reported back to Flutter as not implemented.
            result.notImplemented();
        }

    }

    public final void register(BinaryMessenger messenger, Context context) {
        // The application context is captured, so the handler does not keep an activity alive.
        Context app = context.getApplicationContext();
        MethodChannel channel = new MethodChannel(messenger, NAME);
        channel.setMethodCallHandler((call, result) -> handleCall(app, call, result));
    }

    static {
        INSTANCE = new AppInfoChannel();
    }
}

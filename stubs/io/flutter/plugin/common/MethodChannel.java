// Stand-in for Flutter's MethodChannel: calls go over the BinaryMessenger as MethodCall objects.
package io.flutter.plugin.common;

/**
 * A reply travels as an envelope, like the standard codec's: {value} for success,
 * {code, message, details} for an error, null for not implemented.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = replier(reply);
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // Flutter also logs the exception and sends its stack trace with the error; here
                // only the code, the message and null details travel.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : envelope -> deliver(envelope, callback));
    }

    /** A Result that answers through reply with an envelope. */
    static Result replier(BinaryMessenger.BinaryReply reply) {
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(new Object[] {result});
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(new Object[] {errorCode, errorMessage, errorDetails});
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        };
    }

    static void deliver(Object envelope, Result result) {
        Object[] fields = (Object[]) envelope;
        if (fields == null) {
            result.notImplemented();
        } else if (fields.length == 1) {
            result.success(fields[0]);
        } else {
            result.error((String) fields[0], (String) fields[1], fields[2]);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

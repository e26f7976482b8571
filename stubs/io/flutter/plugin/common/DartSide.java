// Test-facing part of the Flutter stand-in (no Flutter class): the engine's messenger, whose Dart end runs and tests play.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers run on the calling thread. A platform reply may come later (after the main looper
 * runs), so a Reply is read once isDone().
 */
public final class DartSide implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platform = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dart = new ConcurrentHashMap<>();

    public static DartSide of(BinaryMessenger messenger) {
        return (DartSide) messenger;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dart.get(channel);
        BinaryReply reply = callback == null ? ignored -> { } : callback;
        if (handler == null) {
            reply.reply(null);
        } else {
            // The Dart handler runs at once on the calling thread. Flutter's engine delivers the
            // message asynchronously and sends the reply back later on the platform thread.
            handler.onMessage(message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platform.remove(channel);
        } else {
            platform.put(channel, handler);
        }
    }

    /** Names of the channels that have a platform handler now. */
    public Set<String> channels() {
        return new TreeSet<>(platform.keySet());
    }

    /** Calls a method on the platform; with no handler on the channel the reply is not implemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        BinaryMessageHandler handler = platform.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Sets (or with null removes) the Dart handler that answers the platform's invokeMethod. */
    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dart.remove(channel);
        } else {
            dart.put(channel, (message, reply) -> handler.onMethodCall((MethodCall) message, MethodChannel.replier(reply)));
        }
    }

    /** Listens on an event channel; throws IllegalStateException when the platform refuses. */
    public Events listen(String channel, Object arguments) {
        Events events = new Events();
        dart.put(channel, events);
        Reply reply = call(channel, "listen", arguments);
        if (!reply.isSuccess()) {
            dart.remove(channel, events);
            throw new IllegalStateException("listen on " + channel + ": " + reply);
        }
        return events;
    }

    public Reply cancel(String channel, Object arguments) {
        dart.remove(channel);
        return call(channel, "cancel", arguments);
    }

    /** A platform reply (or one event): success with value(), an error, or not implemented. */
    public static final class Reply implements BinaryReply {
        private volatile Object[] envelope;
        private volatile boolean done;

        @Override
        public void reply(Object message) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            envelope = (Object[]) message;
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isSuccess() {
            return done && envelope != null && envelope.length == 1;
        }

        public boolean isError() {
            return done && envelope != null && envelope.length == 3;
        }

        public boolean isNotImplemented() {
            return done && envelope == null;
        }

        /** The success value; throws IllegalStateException for any other reply. */
        public Object value() {
            if (!isSuccess()) {
                throw new IllegalStateException("not a success: " + this);
            }
            return envelope[0];
        }

        public String errorCode() {
            return isError() ? (String) envelope[0] : null;
        }

        public String errorMessage() {
            return isError() ? (String) envelope[1] : null;
        }

        public Object errorDetails() {
            return isError() ? envelope[2] : null;
        }

        @Override
        public String toString() {
            if (!done) {
                return "pending";
            }
            if (envelope == null) {
                return "notImplemented";
            }
            return isSuccess() ? "success(" + envelope[0] + ")"
                    : "error(" + envelope[0] + ", " + envelope[1] + ", " + envelope[2] + ")";
        }
    }

    /** What an event channel sent: each event as a Reply (success or error), and whether it ended. */
    public static final class Events implements BinaryMessageHandler {
        private final List<Reply> received = new CopyOnWriteArrayList<>();
        private volatile boolean ended;

        @Override
        public void onMessage(Object message, BinaryReply reply) {
            if (message == null) {
                ended = true;
            } else {
                Reply event = new Reply();
                event.reply(message);
                received.add(event);
            }
            reply.reply(null);
        }

        public List<Reply> received() {
            return Collections.unmodifiableList(received);
        }

        /** The success events' values, in order. */
        public List<Object> values() {
            List<Object> values = new ArrayList<>();
            for (Reply event : received) {
                if (event.isSuccess()) {
                    values.add(event.value());
                }
            }
            return values;
        }

        public boolean ended() {
            return ended;
        }
    }
}

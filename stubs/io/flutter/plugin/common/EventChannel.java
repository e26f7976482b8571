// Stand-in for Flutter's EventChannel: Dart's listen/cancel arrive as MethodCalls, events go back as envelopes.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Events travel like MethodChannel replies: {event}, {code, message, details}, and null for the end. */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new StreamRequests(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class StreamRequests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<EventSink> activeSink = new AtomicReference<>();

        StreamRequests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = (MethodCall) message;
            MethodChannel.Result result = MethodChannel.replier(reply);
            if (call.method.equals("listen")) {
                EventSink sink = new Sink();
                // A second listen replaces the first stream, which is cancelled first.
                if (activeSink.getAndSet(sink) != null) {
                    // Flutter catches and logs an exception from this onCancel and goes on to the
                    // new listen; here it propagates out of onMessage and no reply is sent.
                    handler.onCancel(null);
                }
                try {
                    handler.onListen(call.arguments, sink);
                    result.success(null);
                } catch (RuntimeException e) {
                    activeSink.set(null);
                    result.error("error", e.getMessage(), null);
                }
            } else if (call.method.equals("cancel")) {
                if (activeSink.getAndSet(null) == null) {
                    result.error("error", "No active stream to cancel", null);
                } else {
                    // Flutter answers an exception from onCancel with an error reply; here it
                    // propagates and the call gets no reply, though the stream is already cleared.
                    handler.onCancel(call.arguments);
                    result.success(null);
                }
            } else {
                result.notImplemented();
            }
        }

        /** Drops whatever comes after the end or after its stream was cancelled. */
        private final class Sink implements EventSink {
            private final AtomicBoolean ended = new AtomicBoolean();

            @Override
            public void success(Object event) {
                send(new Object[] {event});
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(new Object[] {errorCode, errorMessage, errorDetails});
            }

            @Override
            public void endOfStream() {
                if (activeSink.get() == this && !ended.getAndSet(true)) {
                    messenger.send(name, null, null);
                }
            }

            private void send(Object[] envelope) {
                if (activeSink.get() == this && !ended.get()) {
                    messenger.send(name, envelope, null);
                }
            }
        }
    }
}

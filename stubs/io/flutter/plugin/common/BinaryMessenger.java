// Stand-in for Flutter's BinaryMessenger: messages are Java objects (no codec) instead of ByteBuffers.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the Dart side of the channel; callback (may be null) gets its reply. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or with null removes) the platform's handler for messages from Dart on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}

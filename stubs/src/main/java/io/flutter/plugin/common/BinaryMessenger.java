/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is a host that can't run here).
 * Messages are passed as decoded values instead of encoded bytes: a MethodCall from the Dart side,
 * and replies as [result] or [code, message, details], the envelope of Flutter's JSON method codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the platform side to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Installs the platform-side handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}

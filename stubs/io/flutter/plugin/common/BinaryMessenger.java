// Stand-in for the Flutter engine's interface of this name (the engine is not served by any registry).
package io.flutter.plugin.common;

/**
 * Carries calls between Dart and the handlers that channels register by name. The engine's codecs
 * are left out: a call travels as the MethodCall itself and its answer as calls on a Result.
 */
public interface BinaryMessenger {
    /**
     * Flutter's version takes a raw byte handler instead.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the Dart side to the handler registered on the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}

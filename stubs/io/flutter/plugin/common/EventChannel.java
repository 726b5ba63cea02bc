// Stand-in for the Flutter engine's class of this name (the engine is not served by any registry).
package io.flutter.plugin.common;

/**
 * A named stream from the platform to Dart. Dart starts it with a "listen" call and ends it with
 * "cancel". With no engine to carry events, the listen call's Result is Dart's end of the stream:
 * each event arrives there as one success.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                // A repeat listen skips Flutter's onCancel of the previous stream.
                handler.onListen(call.arguments, result::success);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}

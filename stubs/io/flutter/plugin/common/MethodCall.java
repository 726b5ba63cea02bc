// Stand-in for the Flutter engine's class of this name (the engine is not served by any registry).
package io.flutter.plugin.common;

import java.util.Map;

/** A call from Dart: the method name and its arguments, a map of named values or null. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it or the whole map is absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's also reads JSONObject arguments; here those throw ClassCastException.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}

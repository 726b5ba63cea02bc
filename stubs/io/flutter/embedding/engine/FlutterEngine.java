// Stand-in for the Flutter engine's class of this name (the engine is not served by any registry).
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Holds the messenger that the activity's channels register on. */
public class FlutterEngine {
    /**
     * Flutter's DartExecutor needs FlutterJNI and assets.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

/*
 * Stands in for the Dart side of the channels in tests: call sends one MethodCall through the
 * activity's engine, passing the DartSide itself as the Result. That Result records every success,
 * the last error code, and whether the call was not implemented. Since a reply can come later,
 * tests either read values directly or call value() once the call must have answered. mesh takes
 * the one reply and then drains the main looper.
 */
package com.talverio.talverio_companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: sends one call on a channel and keeps what comes back. */
public final class DartSide implements MethodChannel.Result {
    /**
     * Holds every success in arrival order; a streaming call such as a listen keeps adding to it.
     */
    public final List<Object> values = new ArrayList<>();
    public String errorCode;
    public boolean notImplemented;

    /** keyValues are the call's named arguments, in pairs; none sends null arguments. */
    public static DartSide call(MainActivity activity, String channel, String method, Object... keyValues) {
        // Stays null when there are no pairs, so the handler sees null arguments, not an empty
        // map.
        Map<String, Object> arguments = null;
        if (keyValues.length > 0) {
            arguments = new HashMap<>();
            // Keys must come in pairs: an odd count throws ArrayIndexOutOfBoundsException at the
            // last key.
            for (int i = 0; i < keyValues.length; i += 2) {
                arguments.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        DartSide reply = new DartSide();
        // Returns without waiting; values may still be empty if the handler answers later.
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Launches MainActivity on a device with Bluetooth on and the Bluetooth permissions granted. */
    public static MainActivity launchWithBluetooth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Permissions and the adapter are set only after setup(), so code run during the
        // activity's creation sees neither.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        return activity;
    }

    /** A mesh channel call's one reply, once the main thread has run what the call posted. */
    public static Object mesh(MainActivity activity, String method, Object... keyValues) {
        // value() is taken before idling, so the reply must already have been sent synchronously;
        // the idle then runs whatever the call posted.
        Object value = call(activity, "mesh/gatt", method, keyValues).value();
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /** The one value the call answered. */
    public Object value() {
        // Zero replies, two or more, an error alone or notImplemented alone all fail here, with
        // the recorded state in the message.
        if (values.size() != 1) throw new AssertionError("expected one reply, got " + values + " error=" + errorCode + " notImplemented=" + notImplemented);
        return values.get(0);
    }

    @Override
    public void success(Object result) {
        values.add(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        // Only the code is kept; the message and details are dropped.
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}

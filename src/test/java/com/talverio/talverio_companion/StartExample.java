/*
 * Runs the README's walk-through as a test: one MainActivity with Bluetooth on and the permissions
 * granted, then a set sequence of channel calls printed as they answer. call builds the arguments
 * and a readable label, sends the call through the activity's engine, and drains the main looper
 * so posted replies print before the next call. A simulated central then connects and writes to
 * the data characteristic. Because "mesh/data listen" keeps its Result, that write prints as a
 * further reply under the listen label.
 */
package com.talverio.talverio_companion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.sydevan.bluetooth.MeshGattServer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The README's start: launches MainActivity under Robolectric and plays the Dart side, calling
 * channel methods and printing each reply and each event. Run it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private MainActivity activity;

    /**
     * Unlike DartSide.call, always sends a map, empty when there are no pairs; the pairs must be
     * complete or indexing throws.
     */
    private void call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        StringBuilder label = new StringBuilder(channel + " " + method);
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
            // Each argument is labelled through show, so byte arrays print their contents.
            label.append(' ').append(keyValues[i]).append('=').append(show(keyValues[i + 1]));
        }
        // Every answer to this call, later stream events included, prints under this one label.
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + show(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(label + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(label + " -> not implemented");
            }
        });
        // Drains posted work so replies print in call order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String show(Object value) {
        // String.valueOf on a byte[] gives only its type and identity hash, so the contents are
        // listed instead.
        return value instanceof byte[] ? "bytes " + Arrays.toString((byte[]) value) : String.valueOf(value);
    }

    @Test
    public void run() {
        // The device: Bluetooth on, and the user has granted the Bluetooth permissions.
        activity = DartSide.launchWithBluetooth();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();

        // The Dart side.
        call("mesh/settings", "getStartOnBoot");
        call("mesh/settings", "setStartOnBoot", "enabled", true);
        call("mesh/settings", "getStartOnBoot");
        call("mesh/signature", "sha256OfSigningCert");
        // The permissions are already granted, so this answers at once instead of waiting on a
        // request.
        call("mesh/gatt", "requestAdvertisePermission");
        // Listening starts before the server so that the central's write below is delivered.
        call("mesh/data", "listen");
        // initialize must run before startServer and startAdvertising.
        call("mesh/gatt", "initialize");
        call("mesh/gatt", "startServer");
        call("mesh/gatt", "startAdvertising", "localName", "node-1");
        call("mesh/gatt", "isAdvertising");

        // A peer connects as a central and writes to the mesh service's RX characteristic.
        MeshGattServer server = activity.getMeshGattServer();
        BluetoothGattServer gattServer = server.gattServer;
        BluetoothDevice central = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(gattServer).notifyConnection(central);
        shadowOf(gattServer).notifyOnCharacteristicWriteRequest(central, 1,
            gattServer.getService(MeshGattServer.SERVICE_UUID).getCharacteristic(MeshGattServer.DATA_CHARACTERISTIC_UUID),
            false, true, 0, "hello".getBytes(StandardCharsets.UTF_8));
        // Drains the posted data event so "hello" prints before the next call.
        shadowOf(Looper.getMainLooper()).idle();

        // The one central connected above is the only recipient.
        call("mesh/gatt", "sendToAll", "data", "hi all".getBytes(StandardCharsets.UTF_8));
        call("mesh/gatt", "getConnectedCount");
        // stop tears down both advertising and the GATT server, so isAdvertising then answers
        // false.
        call("mesh/gatt", "stop");
        call("mesh/gatt", "isAdvertising");
    }
}

package app.sydevan.bluetooth;

import kotlin.jvm.internal.Intrinsics;

import connection.ConnectionRunnable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;

public final class GattServerCallback extends BluetoothGattServerCallback {

    public final MeshGattServer server;

    public GattServerCallback(MeshGattServer server) {
        this.server = server;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        Set<BluetoothDevice> set = server.connectedDevices;
        Intrinsics.checkNotNullParameter(device, "device");
        // 0 is STATE_DISCONNECTED and 2 is STATE_CONNECTED; connecting and disconnecting states
        // are ignored.
        if (newState == 0) {
            set.remove(device);
            // pendingDevices is keyed by address string, so it is cleared by address, not by
            // device object.
            server.pendingDevices.remove(device.getAddress());
            Log.i("MeshGattServer", "Device disconnected: " + device.getAddress() + " (total: " + set.size() + ")");
        } else if (newState == 2) {
            set.add(device);
            Log.i("MeshGattServer", "Device connected: " + device.getAddress() + " (total: " + set.size() + ")");
            server.mainHandler.post(new ConnectionRunnable(server, 19));
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        MeshGattServer server = this.server;

        // Only writes to DATA_CHARACTERISTIC_UUID are forwarded, but every write still gets a
        // response below when one is requested.
        if (Intrinsics.areEqual(characteristic.getUuid(), MeshGattServer.DATA_CHARACTERISTIC_UUID)) {
            // Offset and preparedWrite are ignored, so each non-empty write is treated as a whole
            // payload; null or empty writes neither forward nor mark the device pending.
            if (value != null && value.length != 0) {
                Log.i("MeshGattServer", "RX: " + value.length + " bytes from " + device.getAddress());
                server.pendingDevices.add(device.getAddress());
                // The copy is handed to the main thread, so it never shares the array the stack
                // passed in.
                byte[] copy = Arrays.copyOf(value, value.length);
                Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                Log.i("MeshGattServer", "RX: forwarding to Dart (hasSink=" + (server.listener != null) + ")");
                server.mainHandler.post(new ReceivedDataDispatcher(server, copy, 1));
            }
        }
        // Status 0 is GATT_SUCCESS with offset 0 and no value, sent whether or not the data was
        // forwarded.
        if (responseNeeded) {
            try {
                BluetoothGattServer gattServer = server.gattServer;
                if (gattServer != null) {
                    gattServer.sendResponse(device, requestId, 0, 0, null);
                }
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        // Descriptor values are never stored; the write is only acknowledged.
        if (responseNeeded) {
            try {
                BluetoothGattServer server = this.server.gattServer;
                if (server != null) {
                    server.sendResponse(device, requestId, 0, 0, null);
                }
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        Intrinsics.checkNotNullParameter(device, "device");
        Log.i("MeshGattServer", "Server: MTU changed to " + mtu + " for " + device.getAddress());
    }
}

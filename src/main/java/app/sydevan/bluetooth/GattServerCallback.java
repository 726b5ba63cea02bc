/*
 * Handles GATT server events for the mesh server. It keeps the server's connectedDevices and
 * pendingDevices up to date. Data written to the data characteristic is copied and forwarded to
 * the server's listener. Writes are acknowledged when the client asks for a response. Forwarding
 * is posted to the server's main handler as a ReceivedDataDispatcher, so the listener runs there
 * and not on this callback's thread.
 */
package app.sydevan.bluetooth;

import connection.ConnectionRunnable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;

public final class GattServerCallback extends BluetoothGattServerCallback {

    public final MeshGattServer server;

    public GattServerCallback(MeshGattServer server) {
        this.server = server;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Connecting and disconnecting states are ignored.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // connectedDevices holds device objects while pendingDevices holds address strings, so
            // each is cleared with the matching key.
            server.connectedDevices.remove(device);
            server.pendingDevices.remove(device.getAddress());
            Log.i("MeshGattServer", "Device disconnected: " + device.getAddress() + " (total: " + server.connectedDevices.size() + ")");
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            server.connectedDevices.add(device);
            Log.i("MeshGattServer", "Device connected: " + device.getAddress() + " (total: " + server.connectedDevices.size() + ")");
            // Follow-up work for each new connection is posted to the main handler rather than run
            // inside this callback.
            server.mainHandler.post(new ConnectionRunnable(server, 19));
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Only writes to DATA_CHARACTERISTIC_UUID are forwarded, but every write still gets a
        // response below when one is requested.
        if (MeshGattServer.DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            // Null or empty writes are dropped without marking the device pending, but they are
            // still answered below.
            if (value != null && value.length != 0) {
                Log.i("MeshGattServer", "RX: " + value.length + " bytes from " + device.getAddress());
                // The sender's address is recorded as pending; it is removed again when that
                // device disconnects.
                server.pendingDevices.add(device.getAddress());
                // The dispatcher gets its own copy of the bytes, separate from the array handed to
                // this callback.
                byte[] copy = Arrays.copyOf(value, value.length);
                Log.i("MeshGattServer", "RX: forwarding to Dart (hasSink=" + (server.listener != null) + ")");
                // Mode 1 makes the dispatcher log whether forwarding succeeded or failed.
                server.mainHandler.post(new ReceivedDataDispatcher(server, copy, 1));
            }
        }
        // GATT_SUCCESS with offset 0 and no value is sent whether or not the data was forwarded.
        if (responseNeeded) {
            try {
                // The field is read once into a local, so the null check and the send use the same
                // reference.
                BluetoothGattServer gattServer = server.gattServer;
                if (gattServer != null) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Descriptor writes, such as a client turning on notifications, are accepted without
        // storing the value; only the success response is sent.
        if (responseNeeded) {
            try {
                BluetoothGattServer gattServer = server.gattServer;
                if (gattServer != null) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        Log.i("MeshGattServer", "Server: MTU changed to " + mtu + " for " + device.getAddress());
    }
}

/*
 * Drives this device's client link to each peer's GATT server. On connect it requests the coded
 * PHY and discovers services, then subscribes to the peer's control characteristic, and the bytes
 * of each notification are copied and posted to the server's main handler as a
 * ReceivedDataDispatcher. It writes into maps the server shares with MeshScanCallback: a
 * disconnect removes the gattClients entry that the scan callback added, and successful RSSI and
 * PHY readings replace the stored value for the address.
 */
package app.sydevan.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/** The client side of a link to a peer's GATT server. */
public final class MeshGattCallback extends BluetoothGattCallback {

    /**
     * The Client Characteristic Configuration descriptor; writing the enable value to it on the
     * peer is what makes the peer start sending notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final MeshGattServer server;

    public MeshGattCallback(MeshGattServer server) {
        this.server = server;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        try {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("MeshGattServer", "Central: connected to " + address);
                // Requested before discovery; the PHY the link actually gets arrives later through
                // onPhyUpdate.
                BluetoothHelper.setPreferredCodedPhy(gatt);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("MeshGattServer", "Central: disconnected from " + address);
                // Removing the entry lets the next scan result for this address connect again with
                // a new client, so the old one is closed and never reused.
                server.gattClients.remove(address);
                gatt.close();
            }
        } catch (SecurityException e) {
            // Missing Bluetooth permissions are only logged, so the link is neither discovered nor
            // retried.
            Log.e("MeshGattServer", "Central: permission denied: " + e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(MeshGattServer.SERVICE_UUID);
        BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(MeshGattServer.CONTROL_CHARACTERISTIC_UUID);
        // A peer lacking the mesh service or its control characteristic stays connected but is
        // never subscribed, so it never delivers data here.
        if (tx == null) {
            Log.w("MeshGattServer", "Central: no mesh TX characteristic on " + gatt.getDevice().getAddress());
            return;
        }
        try {
            // Notifications need both the local switch and the peer's CCCD set.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
            // When the peer has no such descriptor only the local switch is set.
            if (cccd != null) {
                // The value is set on the descriptor and then written, the two-step form that the
                // deprecation suppression covers.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        } catch (SecurityException e) {
            Log.e("MeshGattServer", "Central: subscribe permission denied: " + e.getMessage());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        forward(value);
    }

    /** Before API 33 the stack calls this form, with the bytes on the characteristic. */
    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        forward(characteristic.getValue());
    }

    /**
     * Null and empty payloads are dropped. The copy is needed because the characteristic's own
     * array can be overwritten by the next notification before the posted task runs on the main
     * thread.
     */
    private void forward(byte[] value) {
        if (value != null && value.length != 0) {
            server.mainHandler.post(new ReceivedDataDispatcher(server, Arrays.copyOf(value, value.length), 0));
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed read keeps the last value, which scan results also write.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            server.peerRssi.put(gatt.getDevice().getAddress(), rssi);
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only the transmit PHY is kept per address, and a read result lands in the same map.
            server.phyModes.put(gatt.getDevice().getAddress(), txPhy);
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        onPhyUpdate(gatt, txPhy, rxPhy, status);
    }
}

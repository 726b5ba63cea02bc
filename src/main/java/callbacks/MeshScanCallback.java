/*
 * Handles results from the BLE scan the mesh server runs. Every result updates the shared
 * peerNames and peerRssi maps. A peer with no gattClients entry gets a client link that uses the
 * server's gattCallback. Batched results take the same path one at a time. Failures are only
 * logged, so the scan never restarts itself.
 */
package callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.List;

import app.sydevan.bluetooth.MeshGattServer;

/** Records each mesh peer's name and RSSI, and links to each new peer as a GATT client. */
public final class MeshScanCallback extends ScanCallback {

    public final MeshGattServer server;

    // id names the call site; every id records and links peers the same way.
    public MeshScanCallback(MeshGattServer server, int id) {
        this.server = server;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        ScanRecord record = result.getScanRecord();
        // A record without an advertised name keeps whatever name was stored for the address
        // earlier.
        String name = record != null ? record.getDeviceName() : null;
        if (name != null) {
            server.peerNames.put(address, name);
        }
        // Every result overwrites the RSSI, so the map holds the latest reading; in
        // MeshCentralTest, results of -60 then -70 leave -70.
        server.peerRssi.put(address, result.getRssi());
        // One client link per address; a dropped link is removed by the client callback, so the
        // next result for that peer links again.
        if (!server.gattClients.containsKey(address)) {
            try {
                // autoConnect false makes one direct attempt, and TRANSPORT_LE keeps dual-mode
                // devices off classic Bluetooth.
                BluetoothGatt gatt = device.connectGatt(server.context, false, server.gattCallback, BluetoothDevice.TRANSPORT_LE);
                // The entry is stored before the connection completes, so results that arrive
                // while it is still connecting do not open a second link.
                if (gatt != null) {
                    server.gattClients.put(address, gatt);
                    Log.i("MeshGattServer", "Central: connecting to peer " + address);
                }
            } catch (SecurityException e) {
                Log.e("MeshGattServer", "Connect permission denied: " + e.getMessage());
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("MeshGattServer", "Scan failed with error code: " + errorCode);
    }
}

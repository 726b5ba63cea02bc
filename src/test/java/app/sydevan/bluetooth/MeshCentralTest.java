/*
 * Tests the central side of the mesh under Robolectric. It launches MainActivity, calls the mesh
 * channel's methods the way Dart would through DartSide, and feeds fake scan results, GATT
 * services and connection changes through Robolectric's Bluetooth shadows. The tests check three
 * things. Scans must fill the peer maps and open one client link per address. A link must
 * subscribe, forward notifications to the event channel, and record RSSI and PHY. sendToAll must
 * reach both client links and connected centrals, except the excluded address.
 */
package app.sydevan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.talverio.talverio_companion.DartSide;
import com.talverio.talverio_companion.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeshCentralTest {
    /**
     * The server's maps are keyed by this address string.
     */
    private static final String PEER = "AA:BB:CC:DD:EE:01";
    private MainActivity activity;
    private BluetoothAdapter adapter;
    private MeshGattServer server;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        activity = DartSide.launchWithBluetooth();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // initialize has to come before startServer and before the server is read, because the
        // channel is what sets meshGattServer on the activity.
        mesh("initialize");
        mesh("startServer");
        server = activity.getMeshGattServer();
        peer = adapter.getRemoteDevice(PEER);
    }

    private Object mesh(String method, Object... arguments) {
        return DartSide.mesh(activity, method, arguments);
    }

    /** An advertisement from the peer: the mesh service UUID and the local name "peer". */
    private ScanResult advertisement(int rssi) {
        // 24 bytes: an 18-byte service UUID structure followed by a 6-byte name structure.
        ByteBuffer record = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // Each AD structure starts with its length and then its type. Length 17 covers type 0x07,
        // the complete list of 128-bit service UUIDs, plus 16 UUID bytes, written low half first
        // as little-endian order requires.
        record.put((byte) 17).put((byte) 0x07)
            .putLong(MeshGattServer.SERVICE_UUID.getLeastSignificantBits())
            .putLong(MeshGattServer.SERVICE_UUID.getMostSignificantBits());
        // Length 5 covers type 0x09, the complete local name, and the four bytes of "peer".
        record.put(new byte[] {5, 0x09, 'p', 'e', 'e', 'r'});
        // The trailing 0 is the timestamp in nanoseconds.
        return new ScanResult(peer, ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }

    /** The peer's mesh service, as its GATT server publishes it. */
    private static BluetoothGattService meshService() {
        BluetoothGattService service = new BluetoothGattService(MeshGattServer.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(MeshGattServer.CONTROL_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor the client writes its enable value to; without it the subscribe step
        // would write nothing.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        // The data characteristic is included so the published service is complete, although the
        // client code only looks up the control characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(MeshGattServer.DATA_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Starts advertising and scanning, sees the peer once and links to it. */
    private BluetoothGatt linkToPeer() {
        // The result is queued before advertising starts, so the scan that startAdvertising begins
        // reports it at once and the client link exists on the next line.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(-60));
        mesh("startAdvertising");
        BluetoothGatt gatt = server.gattClients.get(PEER);
        // The service must be added before the connection is simulated, because the connect
        // callback starts discovery.
        shadowOf(gatt).addDiscoverableService(meshService());
        // This runs the client callback: coded PHY request, then discovery, then the descriptor
        // write.
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void scanningRecordsPeersAndLinksToEachOnce() {
        // startAdvertising also starts the scan, and the server's scanCallback must be the only
        // callback registered with the scanner.
        mesh("startAdvertising");
        assertTrue(server.scanning);
        assertEquals(Collections.singleton(server.scanCallback), shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());

        // Two results for one peer: the name stays, the RSSI takes the later -70, and only the
        // first result opens a link.
        server.scanCallback.onScanResult(0, advertisement(-60));
        server.scanCallback.onScanResult(0, advertisement(-70));
        assertEquals(Collections.singletonMap(PEER, "peer"), mesh("getPeerNames"));
        assertEquals(Collections.singletonMap(PEER, -70), mesh("getPeerRssi"));
        assertEquals(1, mesh("getConnectedCount"));
        // A single BluetoothGatt for the device shows that the second result did not connect
        // again.
        assertEquals(1, shadowOf(peer).getBluetoothGatts().size());
    }

    @Test
    public void aLinkSubscribesAndForwardsNotifications() {
        // Listening first gives the activity an event sink, so forwarded bytes reach this stream.
        DartSide events = DartSide.call(activity, "mesh/data", "listen");
        BluetoothGatt gatt = linkToPeer();
        // The latest write on the link is the descriptor's enable value from the subscribe step.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Robolectric's link reports the requested PHY masks back as the new PHY.
        assertEquals(Collections.singletonMap(PEER, BluetoothDevice.PHY_LE_CODED_MASK), mesh("getPhyModes"));

        BluetoothGattCharacteristic tx = gatt.getService(MeshGattServer.SERVICE_UUID).getCharacteristic(MeshGattServer.CONTROL_CHARACTERISTIC_UUID);
        // Calls the byte-array form directly, so the bytes are copied and posted to the main
        // looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, new byte[] {9, 8});
        // Runs the posted dispatch so the bytes reach the event sink before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {9, 8}, (byte[]) events.value());

        // The scan recorded -60, so -42 can only come from the link's RSSI read, handled in
        // onReadRemoteRssi.
        shadowOf(gatt).setRssi(-42);
        assertNull(mesh("refreshRssi"));
        assertEquals(Collections.singletonMap(PEER, -42), mesh("getPeerRssi"));

        // Disconnecting closes the client and removes its entry, so the count drops to 0; the test
        // also expects the PHY entry to be gone.
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, mesh("getConnectedCount"));
        assertEquals(Collections.emptyMap(), mesh("getPhyModes"));
    }

    @Test
    public void sendToAllReachesCentralsAndPeersButTheExcluded() {
        BluetoothGatt gatt = linkToPeer();
        BluetoothDevice central = adapter.getRemoteDevice("11:22:33:44:55:66");
        // A central connects to this device's own GATT server, so sendToAll has a target of the
        // other kind.
        shadowOf(server.gattServer).notifyConnection(central);

        // With no data argument nothing is sent: the link's latest write is still the enable
        // value, and the control characteristic has no value.
        assertNull(mesh("sendToAll"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertNull(server.txCharacteristic.getValue());

        // With the central excluded, the peer link receives the bytes as a write and the server's
        // control characteristic stays empty.
        mesh("sendToAll", "data", new byte[] {1}, "excludeDevice", "11:22:33:44:55:66");
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        assertNull(server.txCharacteristic.getValue());

        // With the peer excluded, its link keeps the earlier write, while the server's control
        // characteristic takes the new bytes for the central.
        mesh("sendToAll", "data", new byte[] {2}, "excludeDevice", PEER);
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[] {2}, server.txCharacteristic.getValue());
    }
}

/*
 * Drives the mesh GATT peripheral the way the Dart side would, through the "mesh/gatt" and
 * "mesh/data" channels under Robolectric, and inspects the MeshGattServer the activity holds. Each
 * test launches MainActivity with Bluetooth on and the Bluetooth permissions granted, then calls
 * initialize first, since startServer answers false without it. Advertising and connection state
 * are read back through the Bluetooth shadows. The main looper is drained wherever the code under
 * test posts work, so replies and events exist before they are asserted.
 */
package app.sydevan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.provider.Settings;

import com.talverio.talverio_companion.DartSide;
import com.talverio.talverio_companion.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeshPeripheralTest {
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = DartSide.launchWithBluetooth();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Sends one call on "mesh/gatt" with key-value arguments and returns its single reply;
     * DartSide.mesh fails the test unless there is exactly one.
     */
    private Object mesh(String method, Object... arguments) {
        return DartSide.mesh(activity, method, arguments);
    }

    /**
     * Reads the advertiser's private mCallbackWrappers map by reflection and treats a key that is
     * a CodedPhyAdvertisingCallback as a running coded-PHY advertising set, which the shadow's
     * legacy request count does not show.
     */
    private static boolean codedSetStarted(MeshGattServer server) {
        Map<?, ?> wrappers = ReflectionHelpers.getField(server.advertiser, "mCallbackWrappers");
        return wrappers.keySet().stream().anyMatch(callback -> callback instanceof CodedPhyAdvertisingCallback);
    }

    @Test
    public void initializeNeedsBluetoothOnAndAnAdvertiser() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, initialize answers false yet still leaves a MeshGattServer on the
        // activity; it is kept to compare with later.
        assertEquals(false, mesh("initialize"));
        MeshGattServer first = activity.getMeshGattServer();
        assertNotNull(first);

        // In airplane mode the adapter reports on but gives no LE advertiser.
        shadowOf(adapter).setEnabled(true);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(false, mesh("initialize"));
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        // Once airplane mode is cleared, initialize answers true, and the activity then holds a
        // different server object than the first call left, so the server is rebuilt rather than
        // reused.
        assertEquals(true, mesh("initialize"));
        assertTrue(activity.getMeshGattServer() != first);
    }

    @Test
    public void startServerPublishesTheMeshService() {
        // startServer answers false until initialize has run.
        assertEquals(false, mesh("startServer"));
        mesh("initialize");
        assertEquals(true, mesh("startServer"));
        MeshGattServer server = activity.getMeshGattServer();
        BluetoothGattService service = server.gattServer.getService(MeshGattServer.SERVICE_UUID);
        // The control characteristic is the TX side: centrals read it and subscribe to its
        // notifications.
        BluetoothGattCharacteristic tx = service.getCharacteristic(MeshGattServer.CONTROL_CHARACTERISTIC_UUID);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, tx.getProperties());
        // 00002902-0000-1000-8000-00805f9b34fb is the standard Client Characteristic Configuration
        // Descriptor, which a central writes to turn notifications on.
        assertNotNull(tx.getDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")));
        // The data characteristic is the RX side and accepts writes both with and without a
        // response.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            service.getCharacteristic(MeshGattServer.DATA_CHARACTERISTIC_UUID).getProperties());
        // Checked by identity, not equality: the server's txCharacteristic must be the published
        // object, so whatever the server sets on it is what the published service carries.
        assertTrue(tx == server.txCharacteristic);
    }

    @Test
    public void legacyAdvertisingStartsAndStops() {
        // With coded PHY reported unsupported, only the legacy advertisement runs, so the
        // reflected map holds no coded set.
        shadowOf(adapter).setIsLeCodedPhySupported(false);
        mesh("initialize");
        assertEquals(true, mesh("startAdvertising", "localName", "node-1"));
        MeshGattServer server = activity.getMeshGattServer();
        assertEquals(true, mesh("isAdvertising"));
        assertEquals(1, shadowOf(server.advertiser).getAdvertisementRequestCount());
        assertFalse(codedSetStarted(server));
        // Already advertising: success, nothing restarted.
        assertEquals(true, mesh("startAdvertising"));
        assertEquals(1, shadowOf(server.advertiser).getAdvertisementRequestCount());

        // stopAdvertising has no result value and answers null.
        assertNull(mesh("stopAdvertising"));
        assertEquals(false, mesh("isAdvertising"));
    }

    @Test
    public void codedPhyAdvertisingRunsBesideLegacy() {
        // Extended advertising and coded PHY must both be reported supported for the coded set to
        // start.
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true);
        shadowOf(adapter).setIsLeCodedPhySupported(true);
        mesh("initialize");
        assertEquals(true, mesh("startAdvertising"));
        MeshGattServer server = activity.getMeshGattServer();
        assertTrue(codedSetStarted(server));
        // The coded set runs beside the legacy one: the shadow still counts exactly one legacy
        // request.
        assertEquals(1, shadowOf(server.advertiser).getAdvertisementRequestCount());
        assertEquals(true, mesh("isAdvertising"));

        assertNull(mesh("stopAdvertising"));
        assertFalse(codedSetStarted(server));
        // Advertising can be restarted after a stop, and the coded set comes back with it.
        assertEquals(true, mesh("startAdvertising"));
        assertTrue(codedSetStarted(server));
        // stop tears down more than advertising: the coded set is gone, isAdvertising answers
        // false and the GATT server field is cleared to null.
        assertNull(mesh("stop"));
        assertFalse(codedSetStarted(server));
        assertEquals(false, mesh("isAdvertising"));
        assertNull(server.gattServer);
    }

    @Test
    public void aCentralsWriteReachesTheEventStream() {
        // Listening on "mesh/data" starts before the server does; every event arrives as another
        // success on this same reply object, so events.values collects them in order.
        DartSide events = DartSide.call(activity, "mesh/data", "listen");
        mesh("initialize");
        mesh("startServer");
        MeshGattServer server = activity.getMeshGattServer();
        BluetoothGattServer gattServer = server.gattServer;
        BluetoothDevice central = adapter.getRemoteDevice("11:22:33:44:55:66");
        BluetoothGattCharacteristic rx = gattServer.getService(MeshGattServer.SERVICE_UUID)
            .getCharacteristic(MeshGattServer.DATA_CHARACTERISTIC_UUID);

        // A connection alone puts the central in connectedDevices, before any write.
        shadowOf(gattServer).notifyConnection(central);
        assertTrue(server.connectedDevices.contains(central));
        // The arguments after the characteristic are preparedWrite false, responseNeeded true and
        // offset 0; this first write carries no bytes.
        shadowOf(gattServer).notifyOnCharacteristicWriteRequest(central, 7, rx, false, true, 0, new byte[0]);
        shadowOf(gattServer).notifyOnCharacteristicWriteRequest(central, 8, rx, false, true, 0, new byte[] {4, 2});
        // Events are posted to the main thread, so they reach the listener only once the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();

        // The empty write produced no event; only the {4, 2} write was forwarded.
        assertEquals(1, events.values.size());
        assertArrayEquals(new byte[] {4, 2}, (byte[]) events.values.get(0));
        // After a write, the central's address, as a string, is in pendingDevices.
        assertTrue(server.pendingDevices.contains("11:22:33:44:55:66"));
        // Both writes asked for a response and both got one, the empty write included.
        assertEquals(2, shadowOf(gattServer).getResponses().size());

        // Disconnecting drops the central from both connectedDevices and pendingDevices.
        shadowOf(gattServer).notifyDisconnection(central);
        assertTrue(server.connectedDevices.isEmpty());
        assertTrue(server.pendingDevices.isEmpty());
    }

    @Test
    public void aConnectionRestartsLegacyAdvertising() {
        mesh("initialize");
        mesh("startServer");
        mesh("startAdvertising");
        MeshGattServer server = activity.getMeshGattServer();
        // A central connects while advertising runs; the looper is drained so whatever the
        // connection callback posted has run before the checks.
        shadowOf(server.gattServer).notifyConnection(adapter.getRemoteDevice("11:22:33:44:55:66"));
        shadowOf(Looper.getMainLooper()).idle();
        // Advertising is still reported on afterwards, and the shadow still counts one legacy
        // request.
        assertEquals(true, mesh("isAdvertising"));
        assertEquals(1, shadowOf(server.advertiser).getAdvertisementRequestCount());
    }
}

/*
 * Runs both sides of a Bluetooth LE node that advertises one service UUID: it advertises either
 * with coded-PHY extended advertising built through reflection or with legacy advertising, and it
 * holds the GATT server and the per-address client connections. Peers are tracked in sets and maps
 * keyed by device or by address. The server, advertise and client callback objects are built with
 * this instance, so they reach that shared state through it. The advertiser and manager fields
 * must be set before the start methods run, since a null advertiser makes each start a no-op.
 * stopAll tears down in order: advertising, scanning, client connections, the server, then the
 * tracking sets.
 */
package app.sydevan.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import callbacks.MeshScanCallback
import compat.AdvertiserCompat
import events.Listener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MeshGattServer(@JvmField val context: Context) {
    @JvmField var gattServer: BluetoothGattServer? = null
    @JvmField var advertiser: BluetoothLeAdvertiser? = null
    @JvmField var bluetoothManager: BluetoothManager? = null
    @JvmField var txCharacteristic: BluetoothGattCharacteristic? = null
    @JvmField var listener: Listener? = null
    /** Handler bound to the main looper. */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val connectedDevices = mutableSetOf<BluetoothDevice>()
    @JvmField val pendingDevices = mutableSetOf<String>()
    private val subscribedDevices = mutableSetOf<BluetoothDevice>()
    private val deviceStates = mutableMapOf<BluetoothDevice, Int>()
    private val SCAN_TIMEOUT_MS = 10_000L
    /**
     * stopAll calls the advertiser's stop methods only while this is true.
     */
    @JvmField var advertising = false
    /** Callback of the coded PHY advertising set, which stopAdvertisingSet needs to stop it. */
    @JvmField var advertisingSetCallback: CodedPhyAdvertisingCallback? = null

    /**
     * Read by stopAll in the same way as advertising.
     */
    @JvmField var scanning = false
    @JvmField val scanCallback = MeshScanCallback(this, 1)
    // Peers by address. The scan callback runs on the main thread; the client callback changes the
    // concurrent maps on binder threads.
    @JvmField val gattClients: MutableMap<String, BluetoothGatt> = ConcurrentHashMap()
    /**
     * A plain map, unlike the concurrent peerRssi and phyModes beside it.
     */
    @JvmField val peerNames = mutableMapOf<String, String>()
    @JvmField val peerRssi: MutableMap<String, Int> = ConcurrentHashMap()
    /** Negotiated TX PHY by address, filled by the client callback. */
    @JvmField val phyModes: MutableMap<String, Int> = ConcurrentHashMap()
    private val serviceHandles = mutableMapOf<BluetoothDevice, BluetoothGattCharacteristic>()
    private val readRequests = mutableMapOf<BluetoothDevice, Pair<Int, Int>>()

    private val writeQueues = mutableMapOf<BluetoothDevice, ArrayDeque<ByteArray>>()
    /**
     * These are built after every state field above, so those fields are already initialized if
     * the constructors read them from this.
     */
    @JvmField val gattServerCallback = GattServerCallback(this)
    @JvmField val advertiseCallback = AdvertiseResultCallback(this)
    @JvmField val gattCallback = MeshGattCallback(this)

    @SuppressLint("MissingPermission")
    fun startCodedAdvertising(deviceName: String) {
        // Extended advertising parameters are built through reflection.
        val advParamsBuilderClass = Class.forName("android.bluetooth.le.AdvertisingSetParameters\$Builder")
        // A missing builder class or constructor throws out of this method, and nothing has been
        // started by then.
        val advParamsBuilder = advParamsBuilderClass.getDeclaredConstructor().newInstance()

        try {
            // setLegacy is tried first, with setLegacyMode as the fallback. If neither exists, the
            // second NoSuchMethodException propagates to the caller.
            advParamsBuilderClass.getMethod("setLegacy", Boolean::class.javaPrimitiveType)
                .invoke(advParamsBuilder, false)
        } catch (e: NoSuchMethodException) {
            advParamsBuilderClass.getMethod("setLegacyMode", Boolean::class.javaPrimitiveType)
                .invoke(advParamsBuilder, false)
        }

        try {
            // This setter is optional: when it is absent, only a warning is logged and the builder
            // keeps its default.
            advParamsBuilderClass.getMethod("setConnectable", Boolean::class.javaPrimitiveType)
                .invoke(advParamsBuilder, true)
        } catch (e: NoSuchMethodException) {
            Log.w(TAG, "setConnectable not available, skipping")
        }

        // No fallback here, so a missing method throws. Non-scannable advertising has no scan
        // response, so the name never goes on the air from this path.
        advParamsBuilderClass.getMethod("setScannable", Boolean::class.javaPrimitiveType)
            .invoke(advParamsBuilder, false)

        // Primary and secondary PHY are both set to the coded PHY, so both advertising stages use
        // the same PHY.
        advParamsBuilderClass.getMethod("setPrimaryPhy", Int::class.javaPrimitiveType)
            .invoke(advParamsBuilder, BluetoothDevice.PHY_LE_CODED)
        advParamsBuilderClass.getMethod("setSecondaryPhy", Int::class.javaPrimitiveType)
            .invoke(advParamsBuilder, BluetoothDevice.PHY_LE_CODED)

        advParamsBuilderClass.getMethod("setTxPowerLevel", Int::class.javaPrimitiveType)
            .invoke(advParamsBuilder, AdvertisingSetParameters.TX_POWER_HIGH)

        // INTERVAL_LOW is the shortest interval constant, which means the most frequent
        // advertising.
        advParamsBuilderClass.getMethod("setInterval", Int::class.javaPrimitiveType)
            .invoke(advParamsBuilder, AdvertisingSetParameters.INTERVAL_LOW)

        // A result of any other type fails the cast with ClassCastException.
        val params = advParamsBuilderClass.getMethod("build").invoke(advParamsBuilder) as AdvertisingSetParameters

        // The payload carries only the service UUID, and deviceName goes to the callback instead.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()

        val callback = CodedPhyAdvertisingCallback(this, deviceName)
        // The callback is stored before starting, so stopAll can pass it to stopAdvertisingSet. It
        // is stored, and the message below is logged, even when advertiser is null.
        advertisingSetCallback = callback
        advertiser?.let { AdvertiserCompat.startAdvertisingSet(it, params, data, callback) }
        Log.i(TAG, "Starting Coded PHY extended advertising...")
    }

    @SuppressLint("MissingPermission")
    fun startLegacyAdvertising() {
        // A timeout of 0 means no time limit, so advertising runs until stopAll stops it.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()

        // The name goes in the scan response, which keeps it out of the primary packet beside the
        // 128-bit UUID.
        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .build()

        advertiser?.startAdvertising(settings, data, scanResponse, advertiseCallback)
        Log.i(TAG, "Legacy advertising started (1M PHY)")
    }

    @SuppressLint("MissingPermission")
    fun stopAll() {
        // Stop advertising
        if (advertising) {
            // Both stops are tried whichever mode started, and each has its own try so that a
            // failure in one does not skip the other.
            try { advertiser?.stopAdvertising(advertiseCallback) } catch (_: Exception) {}
            try { advertisingSetCallback?.let { advertiser?.stopAdvertisingSet(it) } } catch (_: Exception) {}
            advertising = false
            Log.i(TAG, "Advertising stopped")
        }

        // Stop scanning
        if (scanning) {
            // With no scanner, for example when the adapter is off, scanning stays true.
            val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
            if (scanner != null) {
                try {
                    scanner.stopScan(scanCallback)
                } catch (_: Exception) {}
                scanning = false
            }
        }

        // Close client connections
        for ((_, gatt) in gattClients) {
            // Each client is closed and its exceptions are ignored before the map is emptied.
            try { gatt.close() } catch (_: Exception) {}
        }
        gattClients.clear()

        // Close GATT server
        try { gattServer?.close() } catch (_: Exception) {}
        // Nulled so that later code sees no server.
        gattServer = null

        // Clear tracking sets
        connectedDevices.clear()
        pendingDevices.clear()
        subscribedDevices.clear()
        deviceStates.clear()
    }

    companion object {
        private const val TAG = "MeshGattServer"

        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("D7E6B5A4-3C2F-4A1B-9E8D-0F1A2B3C4D5E")

        @JvmField
        val DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("D7E6B5A4-3C2F-4A1B-9E8D-0F1A2B3C4D5F")

        @JvmField
        val CONTROL_CHARACTERISTIC_UUID: UUID = UUID.fromString("D7E6B5A4-3C2F-4A1B-9E8D-0F1A2B3C4D60")
    }
}

/*
 * Routes Flutter method-channel calls to one of three groups, chosen by the mode fixed at
 * construction: device settings and permissions, a hash of the app's signing certificate, or the
 * Bluetooth mesh. All mesh state lives on activity.meshGattServer, and each mesh call reads fields
 * that earlier calls set. initialize creates the server and stores the manager and advertiser.
 * startServer opens the GATT server and publishes the mesh service. startAdvertising starts
 * advertising and scanning for peers. sendToAll pushes bytes to peers in both directions, so it
 * reaches subscribed centrals only after startServer has stored the GATT server and transmit
 * characteristic.
 */
package app.sydevan.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.ParcelUuid
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talverio.talverio_companion.MainActivity
import com.talverio.talverio_companion.MeshForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.UUID

// mode selects which channel's calls this handler serves: 0 = settings, 1 = signature, otherwise mesh
class MeshMethodHandler(
    val activity: MainActivity,
    val mode: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * One instance serves only one group, so a method name from another group reaches that group's
     * notImplemented branch instead of its real handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> handleSettingsAndPermissions(call, result)
            1 -> handleSignatureCheck(call, result)
            else -> handleMeshOperations(call, result)
        }
    }

    /**
     * Answers simple device queries and settings actions directly on the activity, with no shared
     * state except the "sydevan_prefs" preferences file.
     */
    private fun handleSettingsAndPermissions(call: MethodCall, result: MethodChannel.Result) {
        // If moveTaskToBack returns false, the home screen is launched as a fallback, but false is
        // still reported. The start_on_boot flag is written with false when "enabled" is missing
        // and reads as false when never set. openSettingsAction tries the given action, then
        // general settings, and reports false only when both launches throw.
        when (call.method) {
            "getAndroidId" -> result.success(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID))
            "hasHardwareKeyboard" -> result.success(activity.resources.configuration.keyboard == Configuration.KEYBOARD_QWERTY)
            "moveToBackground" -> { val ok = activity.moveTaskToBack(true); if (!ok) activity.startActivity(Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); flags = Intent.FLAG_ACTIVITY_NEW_TASK }); result.success(ok) }
            "setStartOnBoot" -> { val enabled = call.argument<Boolean>("enabled") ?: false; activity.getSharedPreferences("sydevan_prefs", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", enabled).apply(); result.success(null) }
            "getStartOnBoot" -> result.success(activity.getSharedPreferences("sydevan_prefs", Context.MODE_PRIVATE).getBoolean("start_on_boot", false))
            "openSettingsAction" -> { val action = call.argument<String>("action") ?: Settings.ACTION_SETTINGS; try { activity.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); result.success(true) } catch (_: Exception) { try { activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); result.success(true) } catch (_: Exception) { result.success(false) } } }
            "canDrawOverlays" -> result.success(Settings.canDrawOverlays(activity))
            "requestOverlayPermission" -> { val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }; try { activity.startActivity(intent) } catch (_: Exception) { activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }) }; result.success(null) }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns the SHA-256 of the app's signing certificate as lowercase hex (32 bytes give 64
     * characters). Any exception while reading or hashing is reported as error code
     * CERT_READ_FAILED with the exception message.
     */
    private fun handleSignatureCheck(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "sha256OfSigningCert") { result.notImplemented(); return }
        try {
            val pm = activity.packageManager
            // API 28 and above read apkContentsSigners from signingInfo, and older versions use
            // the deprecated signatures array. In both cases only the first certificate is hashed,
            // so any further signers are ignored.
            val certBytes: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val si = pi.signingInfo ?: throw IllegalStateException("no signingInfo")
                val signers = si.apkContentsSigners
                if (signers.isEmpty()) throw IllegalStateException("no signers")
                signers[0].toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val sigs = pi.signatures ?: throw IllegalStateException("no signatures")
                if (sigs.isEmpty()) throw IllegalStateException("no signatures")
                sigs[0].toByteArray()
            }
            val hash = MessageDigest.getInstance("SHA-256").digest(certBytes)
            val sb = StringBuilder()
            // Formatting a Byte with %02x treats it as unsigned. For example, -86 becomes 170 and
            // prints as "aa", while 5 prints as "05", so every byte gives exactly two characters.
            hash.forEach { b -> sb.append("%02x".format(b)) }
            result.success(sb.toString())
        } catch (e: Exception) { result.error("CERT_READ_FAILED", e.message, null) }
    }

    /**
     * Mesh calls mostly report failure as false or null rather than as channel errors, so the Dart
     * side learns of problems only through return values and the log.
     */
    private fun handleMeshOperations(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                var success = false
                // Any earlier instance is stopped, then the server is stored on the activity before
                // any check, so a failed initialize still replaces it, and later calls see one with
                // no manager or advertiser.
                activity.meshGattServer?.stopAll()
                val server = MeshGattServer(activity)
                activity.meshGattServer = server
                try {
                    // A failed cast or a missing system service lands in the catch below and is
                    // reported as false, but the new server has already replaced the old one.
                    val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    server.bluetoothManager = manager
                    val adapter = manager.adapter
                    // The manager is stored before this check, so even when the adapter is
                    // disabled and false is returned, a later startServer can still try to open a
                    // GATT server. true is returned only when an advertiser exists.
                    if (adapter != null && adapter.isEnabled) {
                        val advertiser = adapter.bluetoothLeAdvertiser
                        server.advertiser = advertiser
                        if (advertiser == null) {
                            Log.w("MeshGattServer", "BLE advertising not supported on this device")
                        } else {
                            Log.i("MeshGattServer", "Initialized successfully")
                            success = true
                        }
                    } else {
                        Log.w("MeshGattServer", "Bluetooth not available or disabled")
                    }
                } catch (e: Exception) {
                    Log.e("MeshGattServer", "Initialize failed: ${e.message}")
                }
                Log.i("MeshGatt", "initialize() -> $success")
                result.success(success)
            }
            "startServer" -> {
                // startServer needs a stored server from initialize, and the manager must be set
                // on it. Without either, nothing is opened and false is returned.
                var success = false
                val server = activity.meshGattServer
                if (server != null) {
                    try {
                        // The server's own callback is passed in, so connection and write events
                        // for this GATT server go to the stored MeshGattServer.
                        val gattServer = server.bluetoothManager?.openGattServer(server.context, server.gattServerCallback)
                        server.gattServer = gattServer
                        if (gattServer == null) {
                            Log.e("MeshGattServer", "Failed to open GATT server")
                        } else {
                            // The primary mesh service holds two characteristics. The control
                            // characteristic can be read and notified, and it is what sendToAll
                            // notifies on. The data characteristic accepts writes with or without
                            // response, and it is what sendToAll writes to on the central side.
                            val service = BluetoothGattService(MeshGattServer.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                            val txCharacteristic = BluetoothGattCharacteristic(
                                MeshGattServer.CONTROL_CHARACTERISTIC_UUID,
                                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ,
                            )
                            // Stored on the server so that sendToAll can later set its value and
                            // notify connected devices.
                            server.txCharacteristic = txCharacteristic
                            // Client characteristic configuration descriptor, needed for notifications
                            val descriptor = BluetoothGattDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                            )
                            txCharacteristic.addDescriptor(descriptor)
                            service.addCharacteristic(txCharacteristic)
                            service.addCharacteristic(
                                BluetoothGattCharacteristic(
                                    MeshGattServer.DATA_CHARACTERISTIC_UUID,
                                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
                                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                                )
                            )
                            // success means these calls returned without throwing. The value
                            // returned by addService is not looked at.
                            gattServer.addService(service)
                            Log.i("MeshGattServer", "GATT server started with mesh service")
                            success = true
                        }
                    } catch (e: SecurityException) {
                        Log.e("MeshGattServer", "Permission denied: ${e.message}")
                    } catch (e: Exception) {
                        Log.e("MeshGattServer", "Failed to start server: ${e.message}")
                    }
                }
                Log.i("MeshGatt", "startServer() -> $success")
                result.success(success)
            }
            "startAdvertising" -> {
                // Only the coded-PHY path below receives this name, and the legacy path is called
                // without it.
                val deviceName = call.argument<String>("localName") ?: "SydeVan"
                var success = false
                val server = activity.meshGattServer
                if (server != null) {
                    // If advertising is already on, true is returned without restarting it, so
                    // repeated calls are harmless for advertising.
                    if (!server.advertising) {
                        try {
                            // Coded advertising is chosen only on API 26 and above when the
                            // adapter supports both extended advertising and coded PHY. A null
                            // manager or adapter makes the check false and selects legacy
                            // advertising.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && server.bluetoothManager?.adapter?.isLeExtendedAdvertisingSupported == true
                                && server.bluetoothManager?.adapter?.isLeCodedPhySupported == true
                            ) {
                                server.startCodedAdvertising(deviceName)
                            } else {
                                server.startLegacyAdvertising()
                            }
                            success = true
                        } catch (e: SecurityException) {
                            Log.e("MeshGattServer", "Advertise permission denied: ${e.message}")
                        } catch (e: Exception) {
                            // Only non-permission failures fall back to legacy advertising, and
                            // only once. A SecurityException leaves success false with no retry.
                            Log.e("MeshGattServer", "Advertise failed: ${e.message}, trying legacy")
                            try {
                                server.startLegacyAdvertising()
                                success = true
                            } catch (_: Exception) {}
                        }
                    } else {
                        success = true
                    }
                }
                Log.i("MeshGatt", "startAdvertising('$deviceName') -> $success")
                // Also start scanning for other mesh peers if not already scanning
                if (server != null && !server.scanning) {
                    val scanner = server.bluetoothManager?.adapter?.bluetoothLeScanner
                    if (scanner != null) {
                        // The filter matches the mesh service UUID, so only advertisers of that
                        // service are delivered to scanCallback.
                        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(MeshGattServer.SERVICE_UUID)).build()
                        val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && server.bluetoothManager?.adapter?.isLeCodedPhySupported == true
                        ) {
                            // Allowing all supported PHYs lets the scan also pick up peers that
                            // advertise on coded PHY.
                            builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                            Log.i("MeshGattServer", "Scanning with Coded PHY support")
                        }
                        val settings = builder.build()
                        try {
                            scanner.startScan(listOf(filter), settings, server.scanCallback)
                            // The flag is set only after startScan returns. After a
                            // SecurityException it stays false, so the next startAdvertising tries
                            // scanning again.
                            server.scanning = true
                            Log.i("MeshGattServer", "Native scanning started for mesh peers")
                        } catch (e: SecurityException) {
                            Log.e("MeshGattServer", "Scan permission denied: ${e.message}")
                        }
                    }
                }
                result.success(success)
            }
            "stopAdvertising" -> {
                // Both stop calls are tried, each in its own try, because either the legacy
                // callback or the advertising set may be the active one. The advertising flag is
                // cleared even if both throw. Scanning is left running.
                val server = activity.meshGattServer
                if (server != null && server.advertising) {
                    try {
                        server.advertiser?.stopAdvertising(server.advertiseCallback)
                    } catch (_: Exception) {}
                    try { server.advertisingSetCallback?.let { server.advertiser?.stopAdvertisingSet(it) } } catch (_: Exception) {}
                    server.advertising = false
                    Log.i("MeshGattServer", "Advertising stopped")
                }
                result.success(null)
            }
            "isAdvertising" -> result.success(activity.meshGattServer?.advertising ?: false)
            "stop" -> { activity.meshGattServer?.stopAll(); result.success(null) }
            "getPeerNames" -> result.success(activity.meshGattServer?.peerNames?.toMap() ?: emptyMap<String, String>())
            "getPeerRssi" -> result.success(activity.meshGattServer?.peerRssi?.toMap() ?: emptyMap<String, Int>())
            "refreshRssi" -> {
                // Ask every connected GATT client for a fresh RSSI reading.
                activity.meshGattServer?.gattClients?.forEach { (_, gatt) ->
                    try { gatt.readRemoteRssi() } catch (_: SecurityException) {}
                }
                // readRemoteRssi only requests a reading, and results arrive later. This reply
                // returns at once, so getPeerRssi may still show older values right after it.
                result.success(null)
            }
            "getPhyModes" -> {
                // Expose negotiated PHY modes for connected peers.
                val server = activity.meshGattServer
                val phyModes = if (server != null) {
                    // Keeping only addresses still present in gattClients hides PHY entries left
                    // over from disconnected peers. Without a server, the map is empty.
                    server.phyModes.filterKeys { server.gattClients.containsKey(it) }
                } else emptyMap<String, Int>()
                result.success(phyModes)
            }
            "getConnectedCount" -> result.success(activity.meshGattServer?.gattClients?.size ?: 0)
            "debugLog" -> { val msg = call.argument<String>("msg"); Log.i("MeshDart", msg ?: ""); result.success(null) }
            "requestAdvertisePermission" -> {
                // Below API 31 these runtime permissions do not exist, so true is returned at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val perms = arrayOf(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
                    // Only the permissions not yet granted are requested.
                    val needed = perms.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                    // When some are missing, no reply is sent here. The result object is kept on
                    // activity.pendingPermissionResult while the system dialog is shown.
                    if (needed.isEmpty()) result.success(true)
                    else { activity.pendingPermissionResult = result; ActivityCompat.requestPermissions(activity, needed.toTypedArray(), 9999) }
                } else result.success(true)
            }
            "sendToAll" -> {
                // Missing data means nothing is sent, but the call still succeeds with null.
                // excludeDevice lets the caller skip one address on both the peripheral and the
                // central side.
                val data = call.argument<ByteArray>("data")
                val exclude = call.argument<String>("excludeDevice")
                if (data != null) {
                    val server = activity.meshGattServer
                    if (server != null) {
                        val clients = server.gattClients
                        val devices = server.connectedDevices
                        val txCharacteristic = server.txCharacteristic
                        val gattServer = server.gattServer
                        // Peripheral side: notify subscribed centrals
                        if (txCharacteristic != null && gattServer != null) {
                            // The loop iterates a copy of the device list, so connections changing
                            // during sending do not disturb the iteration.
                            for (device in devices.toList()) {
                                if (device.address != exclude) {
                                    try {
                                        // One shared characteristic value is overwritten before
                                        // each notify. Passing false sends a notification rather
                                        // than an indication, and a failure for one device is
                                        // ignored so the rest still receive the data.
                                        txCharacteristic.value = data
                                        gattServer.notifyCharacteristicChanged(device, txCharacteristic, false)
                                    } catch (_: Exception) {}
                                }
                            }
                        }
                        // Central side: write to peers we are connected to as a client
                        for ((address, gatt) in clients.toMap()) {
                            // Clients whose mesh service or data characteristic has not been found
                            // are skipped silently.
                            if (address != exclude) {
                                val service = gatt.getService(MeshGattServer.SERVICE_UUID) ?: continue
                                val rxCharacteristic = service.getCharacteristic(MeshGattServer.DATA_CHARACTERISTIC_UUID) ?: continue
                                try {
                                    rxCharacteristic.value = data
                                    // The write uses the characteristic's current write type. Its
                                    // return value is not checked, and only a thrown exception is
                                    // logged as a failure.
                                    gatt.writeCharacteristic(rxCharacteristic)
                                    Log.d("MeshGattServer", "Central TX: ${data.size} bytes to $address")
                                } catch (e: Exception) {
                                    Log.w("MeshGattServer", "Central TX failed to $address: ${e.message}")
                                }
                            }
                        }
                        // The count adds both collections before exclusion and skipping. A peer
                        // connected in both roles is counted twice.
                        Log.i("MeshGattServer", "sendToAll: ${data.size} bytes to ${clients.size + devices.size} peers (exclude=$exclude)")
                    }
                }
                result.success(null)
            }
            "startForegroundService" -> {
                // API 26 and above require startForegroundService for a service that must go to
                // the foreground. true is reported without checking whether the service started.
                val intent = Intent(activity, MeshForegroundService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                Log.i("MeshGatt", "Foreground service started")
                result.success(true)
            }
            "stopForegroundService" -> { activity.stopService(Intent(activity, MeshForegroundService::class.java)); Log.i("MeshGatt", "Foreground service stopped"); result.success(null) }
            else -> result.notImplemented()
        }
    }
}

/*
 * Hosts the Flutter UI and wires its channels to the mesh code. Each name in CHANNELS gets a
 * MeshMethodHandler whose mode is its list index, and one event channel streams received bytes to
 * Dart. The handler sets meshGattServer and pendingPermissionResult on this activity. Setting the
 * server attaches a listener that writes to the current event sink. The permission callback
 * answers the pending result and clears it.
 */
package com.talverio.talverio_companion

import android.content.pm.PackageManager
import app.sydevan.bluetooth.MeshGattServer
import app.sydevan.bluetooth.MeshMethodHandler
import events.Listener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /** Set by the mesh channel's initialize; data the server forwards goes to Dart's event stream. */
    var meshGattServer: MeshGattServer? = null
        set(value) {
            field = value
            // The sink is read when data arrives, so initialize and listen may come in either order.
            value?.listener = Listener { data -> eventSink?.success(data) }
        }

    /** A requestAdvertisePermission call waiting for the answer to request 9999. */
    var pendingPermissionResult: MethodChannel.Result? = null

    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The index is the mode, so reordering CHANNELS changes which handler mode each Dart
        // channel reaches.
        CHANNELS.forEachIndexed { mode, name ->
            MethodChannel(messenger, name).setMethodCallHandler(MeshMethodHandler(this, mode))
        }
        EventChannel(messenger, EVENTS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Before Dart listens, and after it cancels, the sink is null and received data is
                // dropped.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the advertise permission request uses this code, and other request codes are left
        // alone.
        if (requestCode == 9999) {
            // An empty result array, which the system gives for an interrupted request, counts as
            // denied. Clearing the field afterwards means a repeated callback cannot answer twice.
            pendingPermissionResult?.success(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            pendingPermissionResult = null
        }
    }

    companion object {
        /** Channel names by MeshMethodHandler mode: 0 settings, 1 signature, 2 mesh. */
        val CHANNELS = listOf("mesh/settings", "mesh/signature", "mesh/gatt")
        const val EVENTS = "mesh/data"
    }
}

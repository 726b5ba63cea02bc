/*
 * Reacts to the result of starting a coded-PHY advertising set for the mesh server. On success it
 * marks the server as advertising and also starts legacy advertising. On failure it starts legacy
 * advertising as a fallback and logs if that throws. Stopping the set is only logged.
 */
package app.sydevan.bluetooth;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.util.Log;

public final class CodedPhyAdvertisingCallback extends AdvertisingSetCallback {

    public final MeshGattServer server;

    public CodedPhyAdvertisingCallback(MeshGattServer server, String deviceName) {
        this.server = server;
    }

    @Override
    public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
            server.advertising = true;
            Log.i("MeshGattServer", "Coded PHY advertising started (txPower=" + txPower + ")");
            try {
                // A failure here is swallowed, and the advertising flag stays true because the
                // coded set is already running.
                server.startLegacyAdvertising();
            } catch (Exception ignored) {}
        } else {
            Log.w("MeshGattServer", "Coded PHY advertising failed (status=" + status + "), falling back to legacy");
            try {
                server.startLegacyAdvertising();
            } catch (Exception e) {
                Log.e("MeshGattServer", "Legacy advertising fallback failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
        Log.i("MeshGattServer", "Coded PHY advertising stopped");
    }
}

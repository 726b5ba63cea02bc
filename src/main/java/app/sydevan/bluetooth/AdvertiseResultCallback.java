package app.sydevan.bluetooth;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

public final class AdvertiseResultCallback extends AdvertiseCallback {

    public final MeshGattServer server;

    public AdvertiseResultCallback(MeshGattServer server) {
        this.server = server;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        // The flag is set only once the stack confirms the start.
        server.advertising = true;
        Log.i("MeshGattServer", "Advertise started successfully");
    }

    @Override
    public void onStartFailure(int errorCode) {
        // A start that fails because advertising already runs leaves it marked running; any other
        // failure clears the flag, even if an earlier start had succeeded.
        server.advertising = errorCode == ADVERTISE_FAILED_ALREADY_STARTED;
        Log.e("MeshGattServer", "Advertise failed with error code: " + errorCode);
    }
}

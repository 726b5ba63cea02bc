/*
 * Keeps the extended advertising start in one place so the missing-permission lint check is
 * suppressed only here. Callers must hold the advertise permission, or the platform throws
 * SecurityException.
 */
package compat;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;

public final class AdvertiserCompat {
    private AdvertiserCompat() {}

    /** Starts the extended advertising set with no scan response and no periodic data. */
    @SuppressLint("MissingPermission")
    public static void startAdvertisingSet(BluetoothLeAdvertiser advertiser, AdvertisingSetParameters params,
                                           AdvertiseData data, AdvertisingSetCallback callback) {
        // The three nulls are the scan response, periodic parameters and periodic data, in the
        // platform's argument order.
        advertiser.startAdvertisingSet(params, data, null, null, null, callback);
    }
}

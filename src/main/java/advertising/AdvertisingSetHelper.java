/*
 * Builds the notification channel for the mesh service's ongoing notification: buildChannel
 * creates it at low importance, then applyDefaults and applyVisibility change that same object in
 * place, so the caller decides the order and when it is registered.
 */
package advertising;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.sydevan.bluetooth.BluetoothHelper;

/** Builds the notification channel that MeshForegroundService posts its notification to. */
public final class AdvertisingSetHelper {
    private AdvertisingSetHelper() {}

    /**
     * The id is the key the system stores the channel under; a different id makes a new channel
     * rather than changing the old one.
     */
    public static NotificationChannel buildChannel() {
        return new NotificationChannel("mesh_ble_channel", "BLE mesh", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("Keeps the BLE mesh running");
        channel.setShowBadge(false);
    }

    public static void applyVisibility(NotificationChannel channel) {
        BluetoothHelper.configureLockscreen(channel);
    }
}

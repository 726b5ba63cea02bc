/*
 * Static helpers around Android calls: building and configuring a notification channel, asking a
 * GATT connection to use the LE Coded PHY, and registering a broadcast receiver. The methods share
 * no state and can be called in any order.
 */
package app.sydevan.bluetooth;

import receivers.FilterReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BluetoothHelper {

    /**
     * Every channel gets the same fixed id whatever its name, and IMPORTANCE_NONE means
     * notifications posted to it are not shown.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel("geolocator_channel_01", name, NotificationManager.IMPORTANCE_NONE);
    }

    public static void noOp() {
    }

    public static void configureLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /**
     * Asks for Coded PHY in both transmit and receive with S8 coding, the longer-range coded
     * option; the link may still settle on another PHY.
     */
    public static void setPreferredCodedPhy(BluetoothGatt gatt) {
        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8);
    }

    public static void registerReceiverWithFilter(Context context, FilterReceiver receiver, IntentFilter filter) {
        // Only this app's broadcasts arrive; the null scheduler delivers on the main thread.
        context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }
}

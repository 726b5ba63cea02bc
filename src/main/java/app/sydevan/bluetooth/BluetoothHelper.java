package app.sydevan.bluetooth;

import receivers.FilterReceiver;

import android.app.NotificationChannel;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BluetoothHelper {

    public static NotificationChannel createChannel(String updates) {
        return new NotificationChannel("geolocator_channel_01", updates, 0);
    }

    public static void noOp() {
    }

    public static void configureLockscreen(NotificationChannel channel) {
        // 0 is Notification.VISIBILITY_PRIVATE.
        channel.setLockscreenVisibility(0);
    }

    public static void setPreferredCodedPhy(BluetoothGatt gatt) {
        // 4 is BluetoothDevice.PHY_LE_CODED_MASK for both directions; 2 is PHY_OPTION_S8.
        gatt.setPreferredPhy(4, 4, 2);
    }

    public static void registerReceiverWithFilter(Context context, FilterReceiver receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so only this app's broadcasts arrive; the null
        // scheduler delivers on the main thread.
        context.registerReceiver(receiver, filter, null, null, 4);
    }
}

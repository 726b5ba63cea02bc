package receivers;

import android.content.BroadcastReceiver;

/** A receiver that BluetoothHelper.registerReceiverWithFilter registers; its caller subclasses it. */
public abstract class FilterReceiver extends BroadcastReceiver {
}

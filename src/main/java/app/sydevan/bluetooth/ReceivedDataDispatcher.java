package app.sydevan.bluetooth;

import android.util.Log;

import events.Listener;

/**
 * Runnable that hands a received payload to the server's listener when it runs, after
 * GattServerCallback posts it to the main handler. The listener is read at run time, so the one
 * set at that moment receives the data. If it is null, the payload is dropped. Exceptions from the
 * listener are caught in both modes.
 */
public final class ReceivedDataDispatcher implements Runnable {

    // 0 forwards silently, any other value also logs the outcome.
    public final int mode;
    public final MeshGattServer server;
    public final byte[] payload;

    public ReceivedDataDispatcher(MeshGattServer server, byte[] payload, int mode) {
        this.mode = mode;
        this.server = server;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    Listener listener = server.listener;
                    if (listener != null) {
                        listener.onDataReceived(payload);
                    }
                } catch (Exception ignored) {}
                break;
            default:
                try {
                    Listener listener = server.listener;
                    if (listener != null) {
                        listener.onDataReceived(payload);
                    }
                    // This success line is logged even when the listener was null and nothing was
                    // delivered.
                    Log.i("MeshGattServer", "RX: forwarded " + payload.length + " bytes to Dart");
                } catch (Exception e) {
                    Log.e("MeshGattServer", "RX: failed to forward to Dart: " + e.getMessage());
                }
                break;
        }
    }
}

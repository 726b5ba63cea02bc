/*
 * Restarts the server's advertising on the main thread after a peer connects, working only through
 * state the server shares.
 */
package connection;

import android.util.Log;

import app.sydevan.bluetooth.MeshGattServer;

/**
 * Posted on the main thread when a central connects. Connectable advertising ends once a central
 * connects, so while the server is marked advertising this restarts legacy advertising and more
 * peers can join.
 */
public final class ConnectionRunnable implements Runnable {

    public final MeshGattServer server;

    // id names the call site; the restart is the same for every id.
    public ConnectionRunnable(MeshGattServer server, int id) {
        this.server = server;
    }

    @Override
    public void run() {
        // If advertising was switched off before this runs, nothing happens, so a late post cannot
        // turn it back on.
        if (!server.advertising) return;
        try {
            if (server.advertiser != null) {
                // The old advertising is stopped first so the same callback is not started twice.
                // A failure at either step, such as a missing permission, is logged and not
                // retried.
                server.advertiser.stopAdvertising(server.advertiseCallback);
            }
            server.startLegacyAdvertising();
            Log.i("MeshGattServer", "Advertising restarted after a connection");
        } catch (Exception e) {
            Log.w("MeshGattServer", "Advertising restart failed: " + e.getMessage());
        }
    }
}

/*
 * Promotes a service to the foreground with its notification under id 9001 and the
 * connected-device type, the three-argument form that typed foreground services require.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    private ForegroundCompat() {}

    /** The API 34+ form: the same id as the older branch, typed as a connected-device service. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(9001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}

/*
 * Checks the mesh foreground service from both ends: the "mesh/gatt" channel starting and stopping
 * it, and the service's own lifecycle. Robolectric's ServiceController drives create, start
 * commands and destroy. The service and power-manager shadows expose the foreground notification,
 * the stop-self state and the latest wake lock. The retry test advances the main looper's fake
 * clock to step through the delays between startForeground attempts, and BluetoothHelper's channel
 * factory and receiver registration are checked alongside.
 */
package com.talverio.talverio_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.sydevan.bluetooth.BluetoothHelper;
import receivers.FilterReceiver;

@RunWith(RobolectricTestRunner.class)
public class MeshForegroundServiceTest {

    @Test
    public void meshChannelStartsAndStopsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start answers true and stop answers null; both are observed only as the service intents
        // Robolectric records for the activity.
        assertEquals(true, DartSide.call(activity, "mesh/gatt", "startForegroundService").value());
        assertEquals(MeshForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull(DartSide.call(activity, "mesh/gatt", "stopForegroundService").value());
        assertEquals(MeshForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsInTheForegroundHoldingAWakeLock() {
        ServiceController<MeshForegroundService> controller = Robolectric.buildService(MeshForegroundService.class).create();
        MeshForegroundService service = controller.get();
        // The notification channel exists after create alone, before any start command.
        NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel("mesh_ble_channel");
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());

        // On the first start command the service goes to the foreground and takes a wake lock.
        controller.startCommand(0, 1);
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("mesh_ble_channel", notification.getChannelId());
        // The ongoing flag keeps the notification from being dismissed by the user.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A second start command reuses the held lock instead of taking a new one.
        controller.startCommand(0, 2);
        assertTrue(lock == ShadowPowerManager.getLatestWakeLock());
        controller.destroy();
        // Destroy releases the wake lock.
        assertFalse(lock.isHeld());
    }

    @Test
    public void deniedForegroundRetriesThenStops() {
        MeshForegroundService service = Robolectric.buildService(MeshForegroundService.class).create().get();
        // From now on every startForeground call throws SecurityException, so each attempt fails.
        shadowOf(service).setThrowInStartForeground(new SecurityException("denied"));
        Notification notification = new Notification();
        // Calls the retry path directly, with a bare notification and the initial delay.
        service.startForegroundWithRetry(notification, MeshForegroundService.INITIAL_RETRY);
        // Retries are posted on the main looper with delays, so the fake clock must be advanced to
        // run them; short of 1.5 s the service has not yet given up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The fifth try, 2.5 s in, still fails and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void helperChannelAndReceiver() {
        // The channel ID is constant; the name passed in does not change it.
        NotificationChannel channel = BluetoothHelper.createChannel("Updates");
        assertEquals("geolocator_channel_01", channel.getId());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> received = new ArrayList<>();
        // FilterReceiver is subclassed inline so that every action it receives is recorded.
        BluetoothHelper.registerReceiverWithFilter(activity, new FilterReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("mesh.TEST"));
        // setPackage limits the broadcast to this app.
        activity.sendBroadcast(new Intent("mesh.TEST").setPackage(activity.getPackageName()));
        // Robolectric delivers broadcasts on the main looper, so it must be drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("mesh.TEST"), received);
    }
}

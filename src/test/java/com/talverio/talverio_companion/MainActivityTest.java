/*
 * Exercises MainActivity through DartSide on three channels: "mesh/settings" for the start-on-boot
 * flag and device settings, "mesh/signature" for the signing-certificate digest, and "mesh/gatt"
 * for the advertise-permission request. It also covers the launcher intent and calls on unknown
 * channels and methods. Each test gets a freshly set-up activity with no permissions granted. The
 * package manager, application and activity shadows stand in for the device, so settings,
 * installed activities and signatures are set right before the call that reads them.
 */
package com.talverio.talverio_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherStartsMainActivityWithItsChannels() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent for the app must name MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Even before initialize, isAdvertising answers false instead of failing.
        assertEquals(false, DartSide.call(activity, "mesh/gatt", "isAdvertising").value());
        // A channel with no handler answers notImplemented.
        assertTrue(DartSide.call(activity, "mesh/nowhere", "isAdvertising").notImplemented);
    }

    @Test
    public void startOnBootIsKeptAndDefaultsToFalse() {
        assertEquals(false, DartSide.call(activity, "mesh/settings", "getStartOnBoot").value());
        // setStartOnBoot has no result and answers null.
        assertNull(DartSide.call(activity, "mesh/settings", "setStartOnBoot", "enabled", true).value());
        assertEquals(true, DartSide.call(activity, "mesh/settings", "getStartOnBoot").value());
        // A missing "enabled" stores false.
        DartSide.call(activity, "mesh/settings", "setStartOnBoot");
        assertEquals(false, DartSide.call(activity, "mesh/settings", "getStartOnBoot").value());
    }

    @Test
    public void settingsAnswerFromTheDevice() {
        // ANDROID_ID is read from Settings.Secure when the call is made, so the value put here is
        // the one that comes back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DartSide.call(activity, "mesh/settings", "getAndroidId").value());
        // Robolectric's default configuration has no hardware keyboard, and no overlay permission
        // has been granted.
        assertEquals(false, DartSide.call(activity, "mesh/settings", "hasHardwareKeyboard").value());
        assertEquals(false, DartSide.call(activity, "mesh/settings", "canDrawOverlays").value());
        // An unknown method on a known channel answers notImplemented, not an error.
        assertTrue(DartSide.call(activity, "mesh/settings", "nothing").notImplemented);
    }

    @Test
    public void openSettingsActionFallsBackToGeneralSettings() {
        // Without checkActivities, Robolectric records any started activity, so the Bluetooth
        // action is started as given and the call answers true.
        assertEquals(true, DartSide.call(activity, "mesh/settings", "openSettingsAction", "action", Settings.ACTION_BLUETOOTH_SETTINGS).value());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // From here on, an intent that no activity resolves makes startActivity throw
        // ActivityNotFoundException; with no fallback resolving either, the call answers false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, DartSide.call(activity, "mesh/settings", "openSettingsAction", "action", "no.such.ACTION").value());
        ComponentName settings = new ComponentName("android", "Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        // CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // Once a settings activity is registered, the unknown action falls back to ACTION_SETTINGS
        // and the call answers true.
        assertEquals(true, DartSide.call(activity, "mesh/settings", "openSettingsAction", "action", "no.such.ACTION").value());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void signatureIsTheSha256OfTheFirstSigningCertificate() throws Exception {
        // With no signing info on the package, reading the certificate fails with the
        // CERT_READ_FAILED error code.
        assertEquals("CERT_READ_FAILED", DartSide.call(activity, "mesh/signature", "sha256OfSigningCert").errorCode);

        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        // This is the package manager's own mutable PackageInfo, so setting signingInfo on it
        // changes what the handler reads.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = signingInfo;
        // The expected reply is a set 64-digit lowercase hex digest of the signature bytes {1, 2,
        // 3}.
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81",
            DartSide.call(activity, "mesh/signature", "sha256OfSigningCert").value());
        // Each channel answers only its own methods: a settings method on the signature channel is
        // not implemented.
        assertTrue(DartSide.call(activity, "mesh/signature", "getAndroidId").notImplemented);
    }

    @Test
    public void advertisePermissionIsAnsweredWhenTheRequestReturns() {
        DartSide reply = DartSide.call(activity, "mesh/gatt", "requestAdvertisePermission");
        // The reply is held back while the permission request is pending.
        assertTrue(reply.values.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9999, request.requestCode);
        // The request code and the three permissions are what onRequestPermissionsResult is
        // matched against.
        assertEquals(3, request.requestedPermissions.length);

        // One denial among the three results makes the whole answer false.
        activity.onRequestPermissionsResult(9999, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(false, reply.value());
        // The pending result is cleared once answered, so the next request starts with none held.
        assertNull(activity.getPendingPermissionResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // With all three permissions already granted, the call answers true at once, with no
        // request to wait for.
        assertEquals(true, DartSide.call(activity, "mesh/gatt", "requestAdvertisePermission").value());
    }
}

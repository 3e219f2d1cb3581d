/*
 * Checks the launcher, the main screen and the keep-alive service through Robolectric's records of
 * started activities, started services and permission requests. The service's static attached flag
 * outlives a test, so each test sets it before relying on it. The main screen is built both with
 * and without overlay and listener access.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The launcher, the main screen and the keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        // Launches with the package's own launch intent, as a launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(RAN_RADKY_My_start.class, intent).setup().get();
    }

    @Test
    public void launcherStartsTheServiceOnceAndOpensTheMainScreen() {
        // attached is static and may still be set by another test.
        RAN_RADKY_Active_Service.attached = false;
        Activity start = launch();
        assertEquals(RAN_RADKY_Active_Service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(RAN_RADKY_MainActivity.class.getName(), main.getComponent().getClassName());
        // The launcher finishes itself after handing off.
        assertTrue(start.isFinishing());

        RAN_RADKY_Active_Service.attached = true;
        launch();
        // With attached set, launching starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mainScreenSwitchesStoreTheirKeysAndTheButtonOpensTheGallery() {
        Activity main = Robolectric.buildActivity(RAN_RADKY_MainActivity.class).setup().get();
        SharedPreferences pref = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Switches start on by default, so a click turns this one off and stores false.
        main.findViewById(R.id.sw_call).performClick();
        assertFalse(pref.getBoolean("iscallactive", true));
        main.findViewById(R.id.sw_flash).performClick();
        // The flash switch is read back through the application's static getter.
        assertFalse(RAN_RADKY_FlashApplication.getPrefFlash());

        // Starts come back latest first: listener settings, then the overlay permission screen.
        // Both open because neither access is granted by default here.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        // The permission request intent is still queued, but the gallery start is now the latest.
        main.findViewById(R.id.btn_themes).performClick();
        assertEquals(RAN_RADKY_FrameActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenAsksOnlyForTheAccessThatIsMissing() {
        ShadowSettings.setCanDrawOverlays(true);
        // With both kinds of access granted, only the runtime permission request is left.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, RAN_RADKY_NLService.class), true);
        Activity main = Robolectric.buildActivity(RAN_RADKY_MainActivity.class).setup().get();
        // Phone state, call log and contacts.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // No settings screen was opened.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keepAliveServiceReopensTheStartAndAsksToBeStartedAgain() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<RAN_RADKY_Active_Service> service =
                Robolectric.buildService(RAN_RADKY_Active_Service.class).create().startCommand(0, 1);
        assertTrue(RAN_RADKY_Active_Service.attached);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(RAN_RADKY_My_start.class.getName(), start.getComponent().getClassName());
        // Starting an activity from a service context needs NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Removing the task must ask for the service to start again.
        service.get().onTaskRemoved(null);
        assertEquals(RAN_RADKY_Active_Service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.destroy();
        // Destroy clears the flag and still requests a restart.
        assertFalse(RAN_RADKY_Active_Service.attached);
        assertEquals(RAN_RADKY_Active_Service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

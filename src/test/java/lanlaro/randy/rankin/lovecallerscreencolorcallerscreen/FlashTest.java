/*
 * Gives the device one flash camera, feeds battery levels as sticky broadcasts and rings through
 * CallScreenTest's broadcasts. It then polls the shadow camera's torch state from the test thread
 * while the helper blinks on its own thread.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The torch blinking on an incoming call, and the battery level it depends on. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    private CameraManager cameras;

    @Before
    public void addFlashCamera() throws Exception {
        cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" is the only camera, so it is the one the helper picks.
        shadowOf(cameras).addCamera("0", flash);
        // Starts the torch from a known off state.
        cameras.setTorchMode("0", false);
    }

    @After
    public void stopBlinking() {
        // The helper is static and its thread runs until stop is set, so each test ends it.
        RAN_RADKY_FlashApplication.mFlashHelper.stop = true;
    }

    private boolean torchLitWithin(long millis) throws InterruptedException {
        // Polls every 5 ms, well inside one 150 ms blink.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (shadowOf(cameras).getTorchMode("0")) {
                return true;
            }
        }
        return false;
    }

    private static void battery(int level, int scale) {
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        changed.putExtra(BatteryManager.EXTRA_LEVEL, level);
        changed.putExtra(BatteryManager.EXTRA_SCALE, scale);
        // Sent sticky, as the system sends it; idling delivers it to the receiver that the
        // application registered.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingBlinksTheTorchUntilIdleLeavesItOff() throws Exception {
        // 50 of 100 is 50%, above the default threshold of 15.
        battery(50, 100);
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertTrue(torchLitWithin(2000));
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // 1200 ms outlasts the helper's slowest stop, one 300 ms blink plus the 600 ms pause.
        Thread.sleep(1200);
        assertFalse(torchLitWithin(1000));
    }

    @Test
    public void batteryUnderTheThresholdLightsNothing() throws Exception {
        // 14% is under the default of 15, so ringing must not light the torch.
        battery(14, 100);
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertFalse(torchLitWithin(1000));
    }

    @Test
    public void batteryLevelIsAPercentageOrMinusOneWithoutAScale() {
        battery(45, 50);
        // 45 of 50 gives 45 × 100 / 50 = 90.
        assertEquals(90, RAN_RADKY_FlashApplication.mFlashHelper.batteryLevel);
        battery(45, 0);
        // A zero scale gives -1 instead of a division.
        assertEquals(-1, RAN_RADKY_FlashApplication.mFlashHelper.batteryLevel);
    }
}

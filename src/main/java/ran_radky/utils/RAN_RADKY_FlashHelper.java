/*
 * Finds a camera with a flash and runs its torch in on-off rounds on a thread of its own. The
 * caller starts the rounds with alert and ends them through the shared volatile stop flag.
 * batteryLevel is only stored here for other classes to read. The camera lookup repeats on each
 * call and treats an access failure as no flash.
 */
package ran_radky.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Blinks the camera torch while a call rings.
 */
public class RAN_RADKY_FlashHelper {
    /**
     * One blink is 150 ms on and 150 ms off, so 3 blinks make a round of 3 × 300 + 600 = 1500 ms.
     */
    static final long BLINK_MS = 150;
    static final long ROUND_PAUSE_MS = 600;

    /**
     * Battery percentage, -1 until RAN_RADKY_BatteryReceiver sets it.
     */
    public int batteryLevel = -1;
    /**
     * Set true to end the blinking; read by the blinking thread.
     */
    public volatile boolean stop;
    private final CameraManager cameraManager;

    public RAN_RADKY_FlashHelper(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * The id of the first camera with a flash unit, or null when there is none.
     */
    private String flashCameraId() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // Boolean.TRUE.equals also covers a characteristic that is null.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the phone has a camera with a flash unit.
     */
    public boolean isAlertOn() {
        return flashCameraId() != null;
    }

    /**
     * On a background thread, blinks the torch blinks times a round, with a pause between rounds,
     * until stop is true. The torch ends off.
     */
    public void alert(final int blinks) {
        final String id = flashCameraId();
        if (id == null) {
            return;
        }
        // Nothing here resets stop, so after it is set it must be cleared before another alert, or
        // the new thread exits at once. Each call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!stop) {
                        for (int i = 0; i < blinks && !stop; i++) {
                            cameraManager.setTorchMode(id, true);
                            Thread.sleep(BLINK_MS);
                            cameraManager.setTorchMode(id, false);
                            Thread.sleep(BLINK_MS);
                        }
                        // The pause runs even when stop arrives mid-round. Stopping can therefore
                        // take one 300 ms blink plus 600 ms, about 900 ms.
                        Thread.sleep(ROUND_PAUSE_MS);
                    }
                } catch (CameraAccessException | InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The finally turns the torch off even when an exception ends the loop while
                    // the torch is lit.
                    try {
                        cameraManager.setTorchMode(id, false);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}

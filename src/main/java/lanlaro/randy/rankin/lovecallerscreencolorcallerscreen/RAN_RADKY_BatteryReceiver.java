/*
 * Converts each battery broadcast into a percentage and stores it on the shared flash helper,
 * where the call receiver compares it with the battery preference.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import ran_radky.utils.RAN_RADKY_FlashHelper;

public class RAN_RADKY_BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
        RAN_RADKY_FlashHelper mFlashHelper = RAN_RADKY_FlashApplication.mFlashHelper;
        int level = data.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = data.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras give -1. For example, level 45 of scale 50 gives 45*100/50 = 90; integer
        // division truncates any fraction.
        mFlashHelper.batteryLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}

/*
 * Sets up process-wide state when the app starts: the "MyPrefs" store, one flash helper and a
 * battery receiver registered in code. The static getters read that store for any component. They
 * need onCreate to have run first, because pref is assigned only there and is null before it.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import ran_radky.utils.RAN_RADKY_FlashHelper;

/**
 * Holds the flash helper and the flash settings that the receivers read. The battery level
 * arrives as a sticky broadcast, which only a registered receiver gets.
 */
public class RAN_RADKY_FlashApplication extends Application {
    public static final String PREF_FLASH = "isflashactive";
    public static RAN_RADKY_FlashHelper mFlashHelper;
    static SharedPreferences pref;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mFlashHelper = new RAN_RADKY_FlashHelper(this);
        registerReceiver(new RAN_RADKY_BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The lowest battery percentage at which the flash still alerts.
     */
    public static int getPrefBattery() {
        // Unset means 15; FlashTest expects a level of 14 to light nothing.
        return pref.getInt("battery_level", 15);
    }

    public static boolean getPrefIncomingCall() {
        return pref.getBoolean("incoming_call", true);
    }

    public static boolean getPrefFlash() {
        return pref.getBoolean(PREF_FLASH, true);
    }
}

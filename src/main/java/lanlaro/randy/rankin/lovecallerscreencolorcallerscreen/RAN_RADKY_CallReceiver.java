/*
 * Handles phone state broadcasts. On ringing, it shows the caller overlay service when the
 * iscallactive preference allows it, and starts the flash alert when the battery, alert and
 * preference checks all pass. On idle or off-hook, it stops the overlay and sets the helper's stop
 * flag. The incoming number goes into a static field that RAN_RADKY_Call_Service reads in
 * onCreate, so it is stored before the service starts. Any exception is caught and dropped.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Date;

import ran_radky.utils.RAN_RADKY_FlashHelper;

public class RAN_RADKY_CallReceiver extends BroadcastReceiver {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Overwritten on every PHONE_STATE broadcast, including idle and off-hook ones, so it holds
     * the latest incoming_number extra, which is null when absent.
     */
    public static String number;
    RAN_RADKY_FlashApplication app;
    @Override
    public void onReceive(Context context, Intent data) {
        try {
            pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            editor = pref.edit();
            // Defaults to true, so the overlay is shown until the preference is explicitly set to
            // false.
            boolean isCallActive = pref.getBoolean("iscallactive", true);
            // Other actions are ignored; a null action throws here and ends in the catch below.
            if (!data.getAction().equals("android.intent.action.PHONE_STATE")) {
                return;
            }
            number = data.getStringExtra("incoming_number");
            app = (RAN_RADKY_FlashApplication) context.getApplicationContext();
            RAN_RADKY_FlashHelper mFlashHelper = RAN_RADKY_FlashApplication.mFlashHelper;
            // A missing state extra makes this comparison throw, and the broadcast is then dropped
            // by the catch.
            if (data.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (isCallActive) {
                    context.startService(new Intent(context, RAN_RADKY_Call_Service.class));
                }
                // batteryLevel stays -1 when the battery broadcast had no usable level, so in that
                // case the flash starts only if the battery preference is -1 or lower.
                if (mFlashHelper.batteryLevel  >= RAN_RADKY_FlashApplication.getPrefBattery() && mFlashHelper.isAlertOn() && RAN_RADKY_FlashApplication.getPrefIncomingCall() &&  RAN_RADKY_FlashApplication.getPrefFlash() ) {
                    // stop is cleared before alert so that a flag left set by an earlier idle or
                    // off-hook broadcast does not apply to this call.
                    mFlashHelper.stop = false;
                    mFlashHelper.alert(1);
                }
            }
            else if(data.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE) || data.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Both an answered call (off-hook) and a finished one (idle) close the overlay and
                // set the stop flag that ringing cleared.
                context.stopService(new Intent(context, RAN_RADKY_Call_Service.class));
                mFlashHelper.stop = true;
            }
        } catch (Exception e){
            e.toString();
        }
    }
    /**
     * Empty hooks for subclasses; onReceive does not call any of them.
     */
    protected void onIncomingCallStarted(Context ctx, String number, Date start){ }
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){}

}

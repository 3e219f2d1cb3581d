/*
 * Builds the main screen from two preference switches and a gallery button, then asks for the
 * access the call screens use. Runtime permissions are requested first, and the overlay and
 * notification-listener settings screens open only when that access is missing. The switches write
 * to the same "MyPrefs" store that RAN_RADKY_FlashApplication reads, so its static getters see a
 * change at once.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Main screen: switches for the caller screen and the flash, and a button to the theme gallery.
 * It asks for the permissions the call screens need.
 */
public class RAN_RADKY_MainActivity extends Activity {
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ran_radky_activity_main);
        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Turning this off stops ringing from starting the call overlay, which CallScreenTest
        // checks by setting the key to false.
        bindSwitch(R.id.sw_call, "iscallactive");
        // Uses the shared constant so getPrefFlash reads exactly what this switch stores.
        bindSwitch(R.id.sw_flash, RAN_RADKY_FlashApplication.PREF_FLASH);
        findViewById(R.id.btn_themes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RAN_RADKY_MainActivity.this, RAN_RADKY_FrameActivity.class));
            }
        });

        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, 1);
        // The overlay needs to draw over other apps, and answering needs the notification listener.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The component must name the listener class, since this access is granted per component.
        if (!manager.isNotificationListenerAccessGranted(new ComponentName(this, RAN_RADKY_NLService.class))) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    /**
     * Shows the stored value, default on, and stores each change under key.
     */
    void bindSwitch(int id, final String key) {
        Switch sw = (Switch) findViewById(id);
        // Default true matches the getters' defaults, so a fresh install shows both switches on.
        sw.setChecked(pref.getBoolean(key, true));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply writes to disk later but updates the in-memory store at once, so a getter
                // called right after the click already reads the new value.
                pref.edit().putBoolean(key, checked).apply();
            }
        });
    }
}

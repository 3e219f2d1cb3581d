/*
 * Leaves no screen of its own on each launch. The service start depends only on a static flag that
 * the service sets, so a second launch while the service is alive starts nothing, as
 * StartAndMainTest checks.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. Starts the keep-alive service unless it is already attached, opens the main screen
 * and finishes. The guard keeps the service's reopening of this activity from looping.
 */
public class RAN_RADKY_My_start extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RAN_RADKY_Active_Service.attached) {
            startService(new Intent(getApplicationContext(), RAN_RADKY_Active_Service.class));
        }
        Intent i = new Intent(RAN_RADKY_My_start.this, RAN_RADKY_MainActivity.class);
        // NEW_TASK with CLEAR_TOP clears any activities above an existing main screen instead of
        // stacking another one on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}

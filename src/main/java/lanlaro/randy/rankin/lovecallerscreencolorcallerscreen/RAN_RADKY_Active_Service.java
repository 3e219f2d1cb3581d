/*
 * A started service that launches the RAN_RADKY_My_start activity in a new task each time a start
 * command arrives, and asks the system to restart it after its process is killed. When it is
 * destroyed, or when the user removes the app's task, it starts itself again. The static attached
 * flag records whether an instance has been created.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class RAN_RADKY_Active_Service extends Service {
    Handler handler = new Handler();
    /**
     * Set in onCreate and cleared in onDestroy; it is public static, so other classes can read it
     * without a reference to the service.
     */
    public static boolean attached = false;

    @Override
    public void onCreate() {
        super.onCreate();
        attached = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start into.
        Intent i = new Intent(getApplicationContext(), RAN_RADKY_My_start.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restart the service whenever it is destroyed
        Intent i = new Intent(getApplicationContext(), RAN_RADKY_Active_Service.class);
        // The restart request is sent before attached is cleared, so the new instance's onCreate
        // sets the flag back to true.
        startService(i);
        attached = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent i = new Intent(getApplicationContext(), RAN_RADKY_Active_Service.class);
        startService(i);
    }


    void always_on() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(getApplicationContext(), RAN_RADKY_My_start.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // Re-posts the same runnable, so once always_on has been called the activity is
                // relaunched every 12000 ms, with no stop condition in this class.
                handler.postDelayed(this, 12000);
            }
        }, 12000);
    }
}

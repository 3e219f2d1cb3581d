/*
 * Shows a full-screen caller overlay while a call rings. onCreate inflates the layout and adds it
 * as a system overlay window. It then fills in the number stored by RAN_RADKY_CallReceiver, the
 * contact name and photo, and picks a looping, muted theme video from the pos_theme preference.
 * The video player is created when the overlay's surface appears and released when it goes away.
 * The answer button picks a method by Android version and the reject button ends the call by
 * reflection; either way the overlay closes by stopping this service, whose onDestroy removes the
 * view.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class RAN_RADKY_Call_Service extends Service implements SurfaceHolder.Callback{
    View view;
    LinearLayout prof_lay;
    RAN_RADKY_Roundcorner prof_img;
    ImageButton answer, reject ;
    int pos;
    SurfaceView bg_video;
    private SurfaceHolder holder;
    private MediaPlayer mp;
    String UrlPath;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String number;
    DisplayMetrics displayMetrics;
    int screen_width, screen_height;
    /**
     * Set at the start of onCreate and cleared in onDestroy, but only when the view exists.
     */
    public static boolean attached = false;
    @Override
    public void onCreate() {
        super.onCreate();
        attached = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.ran_radky_service_main, null);
        TextView clnum, clname;
        clnum = (TextView)view.findViewById(R.id.txt_num);
        clname = (TextView)view.findViewById(R.id.txt_name);
        prof_lay = (LinearLayout) view.findViewById(R.id.prof_lay);
        reject = (ImageButton) view.findViewById(R.id.reject);
        answer = (ImageButton) view.findViewById(R.id.accept);
        bg_video = (SurfaceView) view.findViewById(R.id.bg_video);
        prof_img = (RAN_RADKY_Roundcorner) view.findViewById(R.id.prof_img);
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // O and up require TYPE_APPLICATION_OVERLAY for app overlays, while older versions use
        // TYPE_PHONE; either way the draw-over-other-apps permission is needed, or addView throws.
        int LAYOUT_TYPE = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The flags turn the screen on, show the view over the lock screen, keep the screen on and
        // let the view cover the whole display; TRANSLUCENT allows transparent areas in the
        // layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, LAYOUT_TYPE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        // The overlay appears as soon as the service is created, and it stays on screen until
        // onDestroy removes it.
        window.addView(view, params);
        displayMetrics = getResources().getDisplayMetrics();
        screen_width = displayMetrics.widthPixels;
        screen_height = displayMetrics.heightPixels;

        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Values 0 to 5 pick a theme video below. Any other value leaves UrlPath null, so
        // Uri.parse throws inside surfaceCreated's catch and no video plays.
        pos = pref.getInt("pos_theme", 0);
        // Read from the receiver's static field, so it is only correct if the receiver stored it
        // before starting this service.
        number = RAN_RADKY_CallReceiver.number;
        clnum.setText(number);
        // An empty result means no matching contact and shows Unknown; when a name is found, the
        // lookup runs a second time to fetch it.
        if(getContactName(number, getApplicationContext()).equals("")){
            clname.setText("Unknown");
        }else {
            clname.setText(getContactName(number, getApplicationContext()));
        }
        // Falls back to the bundled avatar when there is no contact or no photo.
        prof_img.setImageBitmap(getContactsDetails(number));

        if(pos==0){
            // For example, pos 2 gives the android.resource scheme, the package name and the
            // theme2 raw id, which MediaPlayer can open from the app's own resources.
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme0;
        }else if(pos==1){
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme1;
        }else if(pos==2){
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme2;
        }else if(pos==3){
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme3;
        }else if(pos==4){
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme4;
        }else if(pos==5){
            UrlPath = "android.resource://" + getPackageName() + "/" + R.raw.theme5;
        }

        holder = bg_video.getHolder();
        // Fixes the buffer at full screen size so the video fills the whole overlay.
        holder.setFixedSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        // Registers this service for surfaceCreated and surfaceDestroyed, which create and release
        // the player.
        holder.addCallback(this);
        // The system ignores this setting from Honeycomb on; it mattered only on older versions
        // that needed push buffers for video.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // One Animation instance drives both buttons, so they shake in step.
        Animation ring = AnimationUtils.loadAnimation(this, R.anim.ring_sack);
        answer.startAnimation(ring);
        reject.startAnimation(ring);

        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Answering depends on the version. M and up send HEADSETHOOK to the telecom media
                // session on a worker thread, and the overlay closes only if that session is
                // found or, on O and up, notification access is missing. Older versions send
                // broadcasts plus a shell key event and always close the overlay.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    new Thread(new AcceptOreo(RAN_RADKY_Call_Service.this)).start();
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new Thread(new AcceptMarshmallow(RAN_RADKY_Call_Service.this)).start();
                }else {
                    // Below M, sends a media button broadcast and then the shell key event;
                    // answerCall falls back to simulated headset broadcasts if exec fails.
                    acceptCall(getApplicationContext());
                    answerCall();
                    stopService(new Intent(getApplicationContext(), RAN_RADKY_Call_Service.class));
                }
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the call first, then removes the overlay; if reflection fails, the call
                // keeps ringing but the overlay still closes.
                disconnectPhoneItelephony(getApplicationContext());
                stopService(new Intent(getApplicationContext(), RAN_RADKY_Call_Service.class));
            }
        });
    }

    // Ends the current call through the hidden ITelephony interface via reflection
    private void disconnectPhoneItelephony(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            // getITelephony is a hidden TelephonyManager method, reached by making it accessible.
            // Any failure, such as a missing method or denied access, is printed and ignored.
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephonyManager);
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the display name of the first PhoneLookup match, or an empty string when nothing
     * matches or the query returns null.
     */
    public String getContactName(String phoneNumber, Context context) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        String contactName="";
        Cursor cursor=context.getContentResolver().query(uri,projection,null,null,null);

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                contactName=cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Starts from the bundled avatar and replaces it for each match that has a photo URI, so the
     * last match with a photo wins; a failed load keeps the previous bitmap.
     */
    public Bitmap getContactsDetails(String phoneNumber) {
        String photoUri = null;
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.theme_avatar);
        Uri phonecontactLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        Cursor cursor = getContentResolver().query(phonecontactLookupUri, null, null, null, null);

        while (cursor.moveToNext()) {
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            if (photoUri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return photo;
    }

    public void answerCall() {
        try {
            // Only an IOException from exec triggers the broadcast fallback; the started process's
            // result is not waited for or checked.
            String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            answerRingingCallWithIntent();
        }
    }

    // Simulates a headset being plugged in, the hook button pressed and the headset removed again
    public void answerRingingCallWithIntent() {
        try {
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            // Each broadcast is ordered and reaches only receivers holding CALL_PRIVILEGED; the
            // plug, hook down, hook up, unplug order mimics a wired headset button press.
            getApplicationContext().sendOrderedBroadcast(headSetPluggedIntent, "android.permission.CALL_PRIVILEGED");

            Intent hookDownIntent =
                    new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            hookDownIntent.putExtra(
                    Intent.EXTRA_KEY_EVENT, downEvent);
            getApplicationContext().sendOrderedBroadcast(hookDownIntent,
                    "android.permission.CALL_PRIVILEGED");


            Intent hookUpIntent =
                    new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            hookUpIntent.putExtra(
                    Intent.EXTRA_KEY_EVENT, upEvent);
            getApplicationContext().sendOrderedBroadcast(hookUpIntent,
                    "android.permission.CALL_PRIVILEGED");

            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            getApplicationContext().sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only a hook-up key event, with no matching down event, as an ordered media button
     * broadcast.
     */
    public static void acceptCall(Context ctx) {
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        i.putExtra(Intent.EXTRA_KEY_EVENT, event);
        ctx.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after the process is killed: a new overlay would have no ringing call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the view also destroys its surface, which triggers surfaceDestroyed and
        // releases the player.
        if (view != null) {
            attached = false;
            ((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(view);
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A new player is made on each surface creation; prepare runs synchronously on the main
        // thread before playback starts.
        mp= new MediaPlayer();

        mp.setDisplay(surfaceHolder);
        try {
            mp.setDataSource(this, Uri.parse(UrlPath));
            mp.prepare();
            mp.setLooping(true);
            // Volume 0 on both channels keeps the looping theme video silent.
            mp.setVolume(0.0f, 0.0f);
            mp.start();

        } catch (Exception e) {
            // Any failure, such as a null or unreadable UrlPath, leaves the surface without video
            // and is otherwise dropped.
            e.toString();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The player goes with its surface; removing the overlay destroys the surface too.
        mp.release();
    }


    /**
     * Used from M up to below O. It sends only a hook-up event to the telecom package's media
     * session. getActiveSessions needs this app's notification listener to be enabled; a
     * SecurityException is printed and the overlay stays open.
     */
    class AcceptMarshmallow implements Runnable {
        final RAN_RADKY_Call_Service callService;

        AcceptMarshmallow(final RAN_RADKY_Call_Service callService) {
            this.callService = callService;
        }

        @SuppressLint("WrongConstant")
        public void run() {
            try {
                // Always true where this runs, since it is started only on M and up;
                // MediaSessionManager itself needs LOLLIPOP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final MediaSessionManager manager = (MediaSessionManager) callService.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    final List<MediaController> controllerList = manager.getActiveSessions(new ComponentName(callService.getApplicationContext(), RAN_RADKY_NLService.class));
                    // If no active session belongs to com.android.server.telecom, the loop ends
                    // without answering and the overlay remains.
                    for (MediaController controller : controllerList) {
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            controller.dispatchMediaButtonEvent(
                                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            stopService(new Intent(getApplicationContext(), RAN_RADKY_Call_Service.class));
                            return; }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used on O and up: sends a full down and up pair to the telecom session. On a SecurityException
     * the overlay closes, uncovering the phone's own call screen, and a toast asks for access.
     */
    class AcceptOreo implements Runnable {
        final RAN_RADKY_Call_Service callService;
        AcceptOreo(final RAN_RADKY_Call_Service callService) {
            this.callService = callService;
        }
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final MediaSessionManager manager = (MediaSessionManager) callService.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    final List<MediaController> controllerList = manager.getActiveSessions(new ComponentName(callService.getApplicationContext(), RAN_RADKY_NLService.class));
                    for (MediaController controller : controllerList) {
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            controller.dispatchMediaButtonEvent(
                                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                            controller.dispatchMediaButtonEvent(
                                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            stopService(new Intent(getApplicationContext(), RAN_RADKY_Call_Service.class));
                            return;
                        }
                    }
                }
            } catch (SecurityException e) {
                // This runs on the worker thread, so the toast is posted to the main looper, which
                // Toast requires.
                stopService(new Intent(getApplicationContext(), RAN_RADKY_Call_Service.class));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.allow_notification_access), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}

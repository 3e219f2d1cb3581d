/*
 * Shows a themed full-screen incoming-call screen over the lock screen, with the caller's number,
 * contact name and photo over a looping video, and lets the user answer or reject. The caller's
 * number comes in the "number" extra, and the "pos_theme" preference picks the video. Answer picks
 * a method by SDK level: on O and up or M and up, a worker thread sends a headset-hook key to the
 * telecom media session found through the notification listener; below M, it sends headset-hook
 * broadcasts plus a shell key event. Reject ends the call through reflection on the telephony
 * manager. The inner CallReceiver closes the screen when a call is missed.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

public class RAN_RADKY_IncomingCallActivity extends Activity {
    ImageButton answer, reject;
    String number;
    RAN_RADKY_Roundcorner prof_img;
    VideoView img;
    DisplayMetrics displayMetrics;
    int screen_width, screen_height;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int pos;
    /**
     * Set true on each create so other code can see the screen is up; nothing in this class sets
     * it back to false.
     */
    public static boolean isActivityOpened = true;
    /**
     * Static handle to the live instance so other code can reach or finish this screen.
     */
    public static Activity incoming_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags are added before setContentView so the screen wakes and shows over
        // the keyguard as soon as it is drawn.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.ran_radky_callmain);
        incoming_activity = this;
        isActivityOpened = true;
        displayMetrics = getResources().getDisplayMetrics();
        screen_width = displayMetrics.widthPixels;
        screen_height = displayMetrics.heightPixels;
        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Theme index saved elsewhere under "pos_theme"; it defaults to 0 when unset, which
        // selects theme0.
        pos = pref.getInt("pos_theme", 0);
        number = getIntent().getStringExtra("number");
        TextView txt_number = (TextView) findViewById(R.id.txt_num);
        TextView txt_name = (TextView) findViewById(R.id.txt_name);
        txt_number.setText(number);
        // An empty name means no contact matched, so "Unknown" is shown; otherwise the lookup is
        // run a second time to get the name to display.
        if (getContactName(number, getApplicationContext()).equals("")) {
            txt_name.setText("Unknown");
        } else {
            txt_name.setText(getContactName(number, getApplicationContext()));
        }
        reject = (ImageButton) findViewById(R.id.reject);
        answer = (ImageButton) findViewById(R.id.accept);
        img = (VideoView) findViewById(R.id.img);
        prof_img = (RAN_RADKY_Roundcorner) findViewById(R.id.prof_img);
        // The video is forced to the full screen size and pinned to all four parent edges, so it
        // fills the screen regardless of the layout file.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                screen_width, screen_height);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        img.setLayoutParams(p);
        // Shows the contact's photo, or the bundled avatar when there is none.
        prof_img.setImageBitmap(getContactsDetails(number));

        // Only values 0 to 3 set a video; any other stored index leaves the VideoView without a
        // path, and start is not called.
        if (pos == 0) {
            String uriPath = "android.resource://"
                    + getPackageName() + "/" + R.raw.theme0;
            img.setVideoPath(uriPath);
            img.requestFocus();
            img.start();
        } else if (pos == 1) {
            String uriPath = "android.resource://"
                    + getPackageName() + "/" + R.raw.theme1;
            img.setVideoPath(uriPath);
            img.requestFocus();
            img.start();
        } else if (pos == 2) {
            String uriPath = "android.resource://"
                    + getPackageName() + "/" + R.raw.theme2;

            img.setVideoPath(uriPath);
            img.requestFocus();
            img.start();
        } else if (pos == 3) {
            String uriPath = "android.resource://"
                    + getPackageName() + "/" + R.raw.theme3;

            img.setVideoPath(uriPath);
            img.requestFocus();
            img.start();
        }

        // Restarts playback on completion, so the theme video loops for as long as the screen is
        // open.
        img.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                img.requestFocus();
                img.start();
            }
        });
        Animation a = AnimationUtils.loadAnimation(this, R.anim.accepticon_anima);
        answer.startAnimation(a);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // O and up and M and up both work through media sessions on a worker thread, and
                // those runnables close the screen themselves. Below M the broadcast method runs
                // on the UI thread and finishes right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    new Thread(new AcceptOreo(RAN_RADKY_IncomingCallActivity.this)).start();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new Thread(new AcceptMarshmallow(RAN_RADKY_IncomingCallActivity.this)).start();
                } else {
                    // acceptCall sends only a hook-up broadcast; answerCall then injects a key
                    // event through a shell command, falling back to a simulated headset if that
                    // cannot be run.
                    acceptCall(getApplicationContext());
                    answerCall();
                    finish();
                }
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is finished whether or not endCall succeeded, since
                // disconnectPhoneItelephony prints and swallows every exception.
                disconnectPhoneItelephony(getApplicationContext());
                finish();
            }
        });

    }

    private void disconnectPhoneItelephony(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Looks up the hidden getITelephony method on the runtime TelephonyManager class and
            // invokes endCall on the object it returns; any failure along the way is caught below.
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephonyManager);
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the display name of the first contact matching the number, or "" when the cursor is
     * null or has no rows; callers rely on "" to mean no match.
     */
    public String getContactName(String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Starts from the bundled avatar so a bitmap is always returned when no contact or photo is
     * found; the query asks for all columns of the phone lookup.
     */
    public Bitmap getContactsDetails(String phoneNumber) {
        Bitmap bMap = BitmapFactory.decodeResource(getResources(),
                R.drawable.theme_avatar);
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        // Every matching row is visited, so when several rows have a photo URI the last one loaded
        // wins; a failed load keeps the previous bitmap.
        while (cursor.moveToNext()) {

            String image_uri = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            if (image_uri != null) {
                try {
                    bMap = MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), Uri.parse(image_uri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return bMap;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Runs the shell "input keyevent" command with the headset-hook key code; exec starts the
     * process without waiting for it to finish.
     */
    public void answerCall() {
        try {
            Runtime.getRuntime().exec(
                    "input keyevent "
                            + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (IOException e) {
            // Only an IOException from starting the command leads here; a command that starts but
            // fails is not noticed.
            answerRingingCallWithIntent();
        }
    }

    /**
     * Simulates a wired headset: a plug broadcast, a hook key down then up, then an unplug
     * broadcast, so the key presses arrive while a headset appears connected.
     */
    public void answerRingingCallWithIntent() {
        try {
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            // Each ordered broadcast goes only to receivers holding CALL_PRIVILEGED, and the plug
            // intents reach only receivers registered at runtime because of
            // FLAG_RECEIVER_REGISTERED_ONLY.
            getApplicationContext().sendOrderedBroadcast(headSetPluggedIntent,
                    "android.permission.CALL_PRIVILEGED");
            Intent hookDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            hookDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            getApplicationContext().sendOrderedBroadcast(hookDownIntent,
                    "android.permission.CALL_PRIVILEGED");
            Intent hookUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            hookUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            getApplicationContext().sendOrderedBroadcast(hookUpIntent,
                    "android.permission.CALL_PRIVILEGED");
            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            getApplicationContext().sendOrderedBroadcast(headSetUnPluggedIntent,
                    "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Sends just the key-up half of a headset-hook press as a media-button broadcast, limited to
     * receivers holding CALL_PRIVILEGED.
     */
    public static void acceptCall(Context context) {

        Intent hookUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK);
        hookUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        context.sendOrderedBroadcast(hookUpIntent,
                "android.permission.CALL_PRIVILEGED");
    }


    /**
     * Call-state callbacks tied to this activity instance; only a missed call acts, by closing the
     * screen, and the other hooks just log or do nothing.
     */
    public class CallReceiver extends RAN_RADKY_CallReceiver {
        @Override
        protected void onIncomingCallStarted(Context ctx, String phoneNumber,
                                             Date start) {
            Log.e("callstarted", "callstarted");
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String phoneNumber,
                                             Date start) {
            Log.e("onOutgoingCallStarted", "onOutgoingCallStarted");
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String phoneNumber,
                                           Date start, Date end) {

            Log.e("onIncomingCallEnded", "onIncomingCallEnded");

        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String phoneNumber,
                                           Date start, Date end) {

        }

        @Override
        protected void onMissedCall(Context ctx, String phoneNumber, Date start) {

            // A missed call means the ringing ended unanswered, so the call screen is closed.
            RAN_RADKY_IncomingCallActivity.this.finish();
        }

    }

    /**
     * Answer path for M up to but not including O, run off the UI thread by the answer button.
     */
    class AcceptMarshmallow implements Runnable {

        RAN_RADKY_IncomingCallActivity callActivity;

        AcceptMarshmallow(RAN_RADKY_IncomingCallActivity callActivity) {
            this.callActivity = callActivity;
        }

        @Override
        @SuppressLint("WrongConstant")
        public void run() {
            try {
                // Always true on the paths that create this runnable, since they start only on M
                // and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) callActivity.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    // Active sessions can be listed only for an enabled notification listener,
                    // here RAN_RADKY_NLService; without it a SecurityException is thrown and only
                    // printed.
                    for (MediaController mediaController : mediaSessionManager.getActiveSessions(new ComponentName(callActivity.getApplicationContext(), RAN_RADKY_NLService.class))) {
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            // Sends only a key-up event to the telecom session, which is taken as
                            // the hook press that answers.
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            // Closes this activity and those below it in the same task with the
                            // same affinity; the loop stops at the first telecom session.
                            finishAffinity();
                            break;
                        }
                    }
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same lookup as AcceptMarshmallow, but sends a full down and up pair. A SecurityException, when
     * the notification listener is not enabled, is told to the user in a toast.
     */
    class AcceptOreo implements Runnable {
        RAN_RADKY_IncomingCallActivity callActivity;

        AcceptOreo(RAN_RADKY_IncomingCallActivity callActivity) {
            this.callActivity = callActivity;
        }

        /**
         * On this path a SecurityException is shown to the user rather than only printed.
         */
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) callActivity.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

                    for (MediaController mediaController : mediaSessionManager.getActiveSessions(new ComponentName(callActivity.getApplicationContext(), RAN_RADKY_NLService.class))) {
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            // Down is sent before up, so the session receives a complete press.
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            finishAffinity();
                            break;
                        }
                    }
                }


            } catch (SecurityException ex) {
                // The toast is posted to the UI thread because this code runs on the worker thread
                // started by the answer button.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.allow_notification_access), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the Home key as handled so this activity does not pass it on.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

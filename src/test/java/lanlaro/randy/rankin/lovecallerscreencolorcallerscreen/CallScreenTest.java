/*
 * Drives the call overlay with simulated phone-state broadcasts against a contacts provider that
 * holds one caller, then checks what the call service shows and does. Robolectric only records
 * service starts, so each test creates the call service itself after asserting that ringing asked
 * for it. Video, media sessions and the window manager are observed through shadows. Answering is
 * checked by polling because it completes on another thread.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import contacts.StandInContactsProvider;

/** The incoming call overlay, answer, reject and the call activity. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addContact() {
        // Registers StandInContactsProvider under the contacts authority, so a name lookup for a
        // number reads the row inserted below.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues ada = new ContentValues();
        ada.put(PhoneLookup.DISPLAY_NAME, "Ada");
        ada.put(PhoneLookup.NUMBER, "5550100");
        // Only 5550100 is known; 5550199 serves as a caller with no contact.
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ada);
    }

    /**
     * Static so that FlashTest can send the same broadcasts.
     */
    static void phoneState(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before this returns, so the next assertion
        // sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<?> overlays(RAN_RADKY_Call_Service service) {
        // Lists the views added through the window manager, which is where the overlay lives.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    private String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ServiceController<RAN_RADKY_Call_Service> ring(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // This consumes the recorded start, so later checks of started services see only newer
        // starts.
        assertEquals(RAN_RADKY_Call_Service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric does not run started services, so the test creates this one to get its
        // overlay.
        return Robolectric.buildService(RAN_RADKY_Call_Service.class).create();
    }

    /** Waits for the answer thread to ask the overlay to stop. */
    private Intent stoppedWithin(long millis) throws InterruptedException {
        // Checks every 20 ms and gives null once the time is up.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                return stopped;
            }
        }
        return null;
    }

    @Test
    public void ringingShowsTheCallerOverTheChosenVideoUntilIdle() {
        // commit writes before it returns, so theme position 2 is set before the phone rings.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("pos_theme", 2).commit();
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.theme2);
        List<DataSource> played = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of each player created, so its state can be read after the surface goes
        // away.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Records every source set and gives it 1000 ms of media with no prepare delay;
        // Robolectric's player needs media info for a source before it accepts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ServiceController<RAN_RADKY_Call_Service> controller = ring("5550100");
        RAN_RADKY_Call_Service service = controller.get();
        // There is exactly one overlay, and it is the service's view.
        assertEquals(Collections.singletonList(service.view), overlays(service));
        assertEquals("5550100", text(service.view, R.id.txt_num));
        assertEquals("Ada", text(service.view, R.id.txt_name));

        SurfaceHolder holder = service.bg_video.getHolder();
        // The fake holder only stores callbacks, so the test fires surfaceCreated itself to start
        // playback.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Position 2 must map to raw resource theme2, and nothing else may be played.
        assertEquals(List.of(DataSource.toDataSource(app, video)), played);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Destroying the surface must release the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(RAN_RADKY_Call_Service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping the service is only recorded; destroying the controller runs onDestroy, which
        // must remove the overlay.
        controller.destroy();
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void unknownCallerShowsUnknownAndADisabledScreenStartsNothing() {
        RAN_RADKY_Call_Service service = ring("5550199").get();
        assertEquals("Unknown", text(service.view, R.id.txt_name));

        // With the call screen switched off, ringing must start no service.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("iscallactive", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        // ring already took the earlier start, so any start seen here would come from this second
        // ring.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void answerPressesHeadsethookOnTheTelecomSessionAndCloses() throws Exception {
        RAN_RADKY_Call_Service service = ring("5550100").get();
        // No telecom session exists yet, so answering must leave the overlay up for the whole 500
        // ms wait.
        service.answer.performClick();
        assertNull("no telecom session: the overlay stays", stoppedWithin(500));

        MediaController telecom = new MediaController(app, new MediaSession(app, "call").getSessionToken());
        // The package name marks this session as the telecom one that the service looks for.
        shadowOf(telecom).setPackageName("com.android.server.telecom");
        List<Integer> keys = Collections.synchronizedList(new ArrayList<Integer>());
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        // Takes the place of the session's binder and records each media-button event as key code
        // times 10 plus action. Actions 0 and 1 keep the encoded values apart.
        Object recorder = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
            if (method.getName().equals("sendMediaButton")) {
                // The key event is the last argument, so the leading arguments need not be
                // matched.
                KeyEvent key = (KeyEvent) args[args.length - 1];
                keys.add(key.getKeyCode() * 10 + key.getAction());
                return true;
            }
            // Other binder calls answer false for boolean results and null otherwise.
            return method.getReturnType() == boolean.class ? false : null;
        });
        // Swaps the controller's binder by reflection so that sendMediaButton reaches the
        // recorder.
        Field sessionBinder = MediaController.class.getDeclaredField("mSessionBinder");
        sessionBinder.setAccessible(true);
        sessionBinder.set(telecom, recorder);
        // The shadow session manager now returns this controller among the active sessions.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(telecom);

        service.answer.performClick();
        // Answering finishes off the main thread, so up to 5 s is allowed.
        assertEquals(RAN_RADKY_Call_Service.class.getName(), stoppedWithin(5000).getComponent().getClassName());
        int hook = KeyEvent.KEYCODE_HEADSETHOOK * 10;
        // Expects one full press, down then up, and nothing else.
        assertEquals(List.of(hook + KeyEvent.ACTION_DOWN, hook + KeyEvent.ACTION_UP), keys);
    }

    @Test
    public void rejectClosesTheOverlayWhenEndingTheCallFails() {
        RAN_RADKY_Call_Service service = ring("5550100").get();
        // Ending the call fails here, yet the overlay service must still be stopped.
        service.reject.performClick();
        assertEquals(RAN_RADKY_Call_Service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callActivityShowsTheCallerIgnoresBackAndRejectFinishesIt() {
        // The activity reads the caller's number from the "number" extra.
        Intent intent = new Intent(app, RAN_RADKY_IncomingCallActivity.class).putExtra("number", "5550100");
        ActivityController<RAN_RADKY_IncomingCallActivity> controller =
                Robolectric.buildActivity(RAN_RADKY_IncomingCallActivity.class, intent).setup();
        RAN_RADKY_IncomingCallActivity screen = controller.get();
        assertEquals("5550100", text(screen.getWindow().getDecorView(), R.id.txt_num));
        assertEquals("Ada", text(screen.getWindow().getDecorView(), R.id.txt_name));
        // Back must not close the call screen; only reject finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.reject.performClick();
        assertTrue(screen.isFinishing());
    }
}

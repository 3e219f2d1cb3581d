/*
 * Runs the launch path as a test. After each setup, the activity starts are drained: an in-package
 * start becomes the next screen built, and any other start is only logged. The views of the final
 * screen are then printed as text, so a chain of in-package screens is followed to its end.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.StandInContactsProvider;

/**
 * The app's start on this host: launches the package's MAIN/LAUNCHER activity as a launcher
 * would, follows the activities it opens and prints the screen it reaches. Run it with
 * mvn -q test -Dtest=Start; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The contacts provider is in place before any screen asks for contacts.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Null here would skip the loop and leave screen null, so the package needs a launcher
        // activity.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            System.out.println("opens " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            next = null;
            // Draining returns the latest start first, so when several in-package starts occur,
            // next ends as the earliest of them.
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                    next = i;
                } else {
                    // Settings and permission screens have no in-package component and are only
                    // logged by their action.
                    System.out.println("asks for " + i.getAction());
                }
            }
        }
        // Lists the services started along the way, such as the keep-alive service.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started " + s.getComponent().getShortClassName());
        }
        System.out.println("screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // CompoundButton is checked first because it is also a TextView.
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

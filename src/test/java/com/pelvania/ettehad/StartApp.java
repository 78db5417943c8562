/*
 * Only prints; it asserts nothing. Every activity is resolved by class name from the intents it
 * receives, so it follows whatever the manifest and the app's routing choose. It throws if no
 * activity was started after the splash or if a named class cannot be loaded.
 */
package com.pelvania.ettehad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;

/**
 * Starts the app as Android does, in Robolectric: MyApp is created, the launcher intent starts its
 * activity, the default network becomes available, the splash delay passes, and the screen the app
 * routed to is printed with its texts. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // The network callbacks are fired before setup. Only callbacks already registered at this
        // point get onAvailable; any the splash registers during setup receive nothing from this
        // loop.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        splash.setup();
        // Advances the main looper by three seconds so the splash delay runs out and its routing
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // If nothing was started this is null, and the next lines throw NullPointerException.
        Intent routed = shadowOf(app).getNextStartedActivity();
        System.out.println("Started: " + app.getClass().getSimpleName() + ", " + splash.get().getClass().getSimpleName());
        // For an activity inside the app package the short class name starts with a dot, which
        // substring(1) drops.
        System.out.println("Routed to: " + routed.getComponent().getShortClassName().substring(1));
        Activity screen = Robolectric.buildActivity(
                Class.forName(routed.getComponent().getClassName()).asSubclass(Activity.class), routed).setup().get();
        // One more second lets the routed screen handle its queued work before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printTexts(screen.getWindow().getDecorView());
        // The latest dialog can come from any activity, so it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth first and skips hidden views together with their children. EditText and
     * Button are TextView subclasses, so they print too. Empty text falls back to the hint in
     * parentheses, and a view with neither prints nothing. Newlines become spaces so that each
     * view stays on one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (!text.isEmpty()) System.out.println("  " + text.replace("\n", " "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

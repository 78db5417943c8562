/*
 * Base class for the Robolectric tests. Before each test it reports a network to every callback
 * registered with the ConnectivityManager, and after each test it resets FirebaseDatabase and
 * FirebaseAuth. Subclasses create accounts with signUp and write data with put, open screens with
 * start and drive them with click. They then check results through text, toast, read and
 * nextStarted. Most helpers end by draining the main looper with idle, so that listeners and
 * posted work started by the call finish before the next assertion.
 */
package com.pelvania.ettehad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app as Android does in Robolectric: MyApp is created for each test and told the default
 * network is available; the stand-in auth and database are filled through their own calls and
 * emptied after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The application already exists when this runs, so the callbacks it registered are in the
     * list. The final idle lets anything those callbacks posted finish before the test body
     * starts.
     */
    @Before
    public void goOnline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
    }

    @After
    public void resetStandIns() {
        // Both resets run after every test, so each test sees only the accounts and records it
        // creates itself through signUp and put.
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
    }

    /** Creates an account (signed in afterwards) and returns its uid. */
    static String signUp(String email, String password, boolean verified) {
        // Creating the account also makes it the current user, and the lines below rely on that.
        // If no user results, getUid throws NullPointerException. For a verified account, reload
        // refreshes the current user after markEmailVerified.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        if (verified) {
            FirebaseAuth.markEmailVerified(email);
            auth.getCurrentUser().reload();
        }
        idle();
        return auth.getCurrentUser().getUid();
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Writes as the admin side of the service would. */
    static void put(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        // A one-element array is used because the anonymous listener may only capture effectively
        // final locals. idle delivers the single event. The result stays null if the listener is
        // cancelled or never called.
        Object[] out = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) { out[0] = snapshot.getValue(); }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
        idle();
        return out[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by millis and runs the tasks that come due, which reaches
     * work posted with a delay that idle alone does not run.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, and idle then runs the work
        // it posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen as the app does, leaves it, and returns how many database listeners it left attached. */
    static int listenersLeft(Class<? extends Activity> type, Intent intent) {
        // The counts are taken around a fresh instance that is created and resumed, then paused,
        // stopped and destroyed. A result of 0 means every listener it added was removed on the
        // way out; for example, 3 before and 3 after gives 0.
        int before = FirebaseDatabase.listenerCount();
        ActivityController<?> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        screen.pause().stop().destroy();
        idle();
        return FirebaseDatabase.listenerCount() - before;
    }

    static int listenersLeft(Class<? extends Activity> type) {
        return listenersLeft(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The class name of the next activity started from anywhere in the app, or null. */
    static String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        // The leading dot of a short class name in the app's package is dropped, so
        // ".ProfileActivity" becomes "ProfileActivity".
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Arguments alternate key then value, keys must be Strings, and a later duplicate key
     * overwrites an earlier one. For example, map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * performClick runs the listener at once; idle then lets any database writes or callbacks it
     * started complete.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

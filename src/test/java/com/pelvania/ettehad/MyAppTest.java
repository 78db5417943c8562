/*
 * Checks the application class's session tracking. Opening a screen marks the user Online and
 * writes a login time. Leaving it marks the user Offline, writes a logout time and adds the whole
 * seconds between the two to a stored duration. The tests reach private members of MyApp by
 * reflection, to run the duration step alone and to reset the network flag before its listener is
 * set up. Login times are moved back 65 seconds so that each session adds a measurable number of
 * seconds.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyAppTest extends AppTestBase {

    private String uid;

    /**
     * Path of one field under the signed-up user's usage record.
     */
    private String usage(String key) {
        return "EttehadUserManage/" + uid + "/totalAppUsageTime/" + key;
    }

    /** Stores the session's times as the code reads them and runs MyApp's duration step. */
    private void session(long loginTime, long logoutTime) throws Exception {
        put(usage("loginTime"), loginTime);
        put(usage("logoutTime"), logoutTime);
        // The private duration step is run by reflection on the application instance.
        Method step = MyApp.class.getDeclaredMethod("calculateAndSetTotalDuration");
        step.setAccessible(true);
        step.invoke(RuntimeEnvironment.getApplication());
        idle();
    }

    @Test
    public void tracksOnlineStatusAndAddsSessionSeconds() {
        uid = signUp("member@example.com", "123456", true);
        // Sign-up leaves a duration of 0 stored as a long.
        assertEquals(0L, read(usage("duration")));

        ActivityController<OthersActivity> screen = Robolectric.buildActivity(OthersActivity.class).setup();
        idle();
        assertEquals("Online", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));
        // Moving the login time back 65 seconds gives the session a length the test can check.
        long login = (Long) read(usage("loginTime")) - 65_000;
        put(usage("loginTime"), login);

        screen.pause().stop();
        idle();
        assertEquals("Offline", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));
        long logout = (Long) read(usage("logoutTime"));
        assertTrue(logout - login >= 65_000);
        // Integer division drops the milliseconds, so a session of 65,500 ms adds 65 seconds.
        assertEquals((logout - login) / 1000, read(usage("duration")));

        // A turn of the screen keeps the seconds before it.
        screen.restart().resume();
        idle();
        long total = (Long) read(usage("duration"));
        login = (Long) read(usage("loginTime")) - 65_000;
        put(usage("loginTime"), login);
        // A recreated screen ends one session and starts another. The duration gains the seconds
        // of the ended session on top of the earlier total, and the user is Online again.
        screen.recreate();
        idle();
        assertEquals(total + ((Long) read(usage("logoutTime")) - login) / 1000, read(usage("duration")));
        assertEquals("Online", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));

        // Signing out on an open screen adds the seconds as leaving the app does.
        total = (Long) read(usage("duration"));
        login = (Long) read(usage("loginTime")) - 65_000;
        put(usage("loginTime"), login);
        // Signing out on an open screen closes the session the same way that stopping the app
        // does.
        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals(total + ((Long) read(usage("logoutTime")) - login) / 1000, read(usage("duration")));
        assertEquals("Offline", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));
    }

    @Test
    public void connectedAppStartsWithoutTheNoInternetScreen() throws Exception {
        Field connected = MyApp.class.getDeclaredField("isNetworkConnected");
        connected.setAccessible(true);
        // The static flag is forced to false before the listener is set up, so the check below
        // depends on what the listener reports.
        connected.set(null, false);
        Method listen = MyApp.class.getDeclaredMethod("setupNetworkListener");
        listen.setAccessible(true);
        listen.invoke(RuntimeEnvironment.getApplication());
        start(OthersActivity.class);
        // With the listener set up and the device connected, starting a screen opens no other
        // screen.
        assertNull(nextStarted());
    }

    @Test
    public void signInOnAnOpenScreenStartsTheSession() {
        uid = signUp("member@example.com", "123456", true);
        put(usage("duration"), 600L);
        // A login time two days old must be replaced when the user signs in, or the next session
        // would add about two days.
        long twoDaysAgo = System.currentTimeMillis() - 172_800_000L;
        put(usage("loginTime"), twoDaysAgo);
        FirebaseAuth.getInstance().signOut();
        idle();

        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etUsername)).setText("member@example.com");
        ((EditText) screen.get().findViewById(R.id.etPassword)).setText("123456");
        click(screen.get(), R.id.btnLogin);
        assertEquals("Online", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));
        long login = (Long) read(usage("loginTime"));
        assertTrue(login > twoDaysAgo);

        screen.pause().stop();
        idle();
        long logout = (Long) read(usage("logoutTime"));
        // The new session is under a minute, which shows the old login time was not used, and the
        // stored 600 seconds stay in the total.
        assertTrue(logout - login < 60_000);
        assertEquals(600 + (logout - login) / 1000, read(usage("duration")));
    }

    @Test
    public void durationReadsLongOrNumericStringAndSkipsLogoutNotAfterLogin() throws Exception {
        uid = signUp("member@example.com", "123456", true);

        put(usage("duration"), 100L);
        // 65,500 ms adds 65 to 100, giving 165.
        session(1_000_000L, 1_065_500L);
        assertEquals(165L, read(usage("duration")));

        // A numeric string is parsed as the earlier total.
        put(usage("duration"), "100");
        session(1_000_000L, 1_065_500L);
        assertEquals(165L, read(usage("duration")));

        // A non-numeric total counts as 0, leaving only the session's 65.
        put(usage("duration"), "not a number");
        session(1_000_000L, 1_065_500L);
        assertEquals(65L, read(usage("duration")));

        put(usage("duration"), 100L);
        // Equal times add nothing, and so does a logout before the login below.
        session(1_000_000L, 1_000_000L);
        assertEquals(100L, read(usage("duration")));
        session(1_065_500L, 1_000_000L);
        assertEquals(100L, read(usage("duration")));
        // 0 is the login time that registration writes, not a session's start.
        session(0L, 1_065_500L);
        assertEquals(100L, read(usage("duration")));
    }
}

/*
 * Tests how LoginActivity checks input and where it routes. login signs out, opens the screen and
 * submits typed credentials, while the last test starts the screen with an account already signed
 * in. Destinations are read with nextStarted or the application shadow, error texts come from the
 * latest dialog, and the login counter and status come from EttehadUserManage/<uid>. signUp
 * switches the signed-in account, which is how one test moves from an unverified user to a
 * verified one.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {

    /** Opens the login screen signed out, types the credentials and taps the login button. */
    private static LoginActivity login(String email, String password) {
        // Signing out first stops the screen from routing a signed-in user on start, which would
        // start an activity before anything is typed.
        FirebaseAuth.getInstance().signOut();
        idle();
        LoginActivity activity = start(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.etUsername)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        click(activity, R.id.btnLogin);
        return activity;
    }

    private static String dialogMessage() {
        // Login errors appear in a dialog and are read through its dialog_message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void approvedUserLogsInIsCachedCountedAndOpensProfile() {
        String uid = signUp("member@example.com", "123456", true);
        put("EttehadUserManage/" + uid + "/status", "approved");
        put("EttehadUserManage/" + uid + "/username", "rahim");
        // A stored count of 4 must become 5 after this typed login.
        put("EttehadUserManage/" + uid + "/successLoginCount", 4);

        LoginActivity activity = login("member@example.com", "123456");

        // A successful approved login does four things: it opens ProfileActivity with
        // FROM_FRESH_START set, finishes the login screen, shows a toast, and saves userId,
        // username, email and status to the user_data preferences.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_FRESH_START", false));
        assertTrue(activity.isFinishing());
        assertEquals("লগইন সফল", toast());
        assertEquals(5L, read("EttehadUserManage/" + uid + "/successLoginCount"));
        SharedPreferences prefs = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        assertEquals(uid, prefs.getString("userId", null));
        assertEquals("rahim", prefs.getString("username", null));
        assertEquals("member@example.com", prefs.getString("email", null));
        assertEquals("approved", prefs.getString("status", null));

        // The password just typed counts as Profile's password check.
        start(ProfileActivity.class, next);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertNull(dialog.findViewById(R.id.et_password));
    }

    @Test
    public void badInputIsRefusedAndSignInFailuresGetTheirOwnMessages() {
        signUp("member@example.com", "123456", true);

        // An address with no domain ending is refused before sign-in, so no user ends up signed
        // in.
        login("member@example", "123456");
        assertEquals("বৈধ ইমেইল ঠিকানা দিন।", dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A password made of a single space counts as empty.
        login("member@example.com", " ");
        assertEquals("পাসওয়ার্ড ফাঁকা রাখা যাবে না।", dialogMessage());

        // An unknown email and a wrong password each get their own message. After the wrong
        // password the screen stays open and nothing is started.
        login("nobody@example.com", "123456");
        assertEquals("এই ইমেইলের সাথে কোনো অ্যাকাউন্ট নেই।", dialogMessage());

        LoginActivity activity = login("member@example.com", "654321");
        assertEquals("ইমেইল বা পাসওয়ার্ড সঠিক নয়।", dialogMessage());
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void typedLoginRoutesByVerificationBlockFlagAndStatus() {
        // An unverified account is sent to email verification.
        signUp("new@example.com", "123456", false);
        login("new@example.com", "123456");
        assertEquals("EmailVerificationActivity", nextStarted());

        // A verified account with no status is routed to approval waiting, the same as with status
        // pending.
        String uid = signUp("member@example.com", "123456", true);
        login("member@example.com", "123456");
        assertEquals("ApprovalWaitingActivity", nextStarted());
        // A record without a count counts as 0.
        assertEquals(1L, read("EttehadUserManage/" + uid + "/successLoginCount"));

        put("EttehadUserManage/" + uid + "/status", "pending");
        login("member@example.com", "123456");
        assertEquals("ApprovalWaitingActivity", nextStarted());
        put("EttehadUserManage/" + uid + "/status", "rejected");
        login("member@example.com", "123456");
        assertEquals("RejectionActivity", nextStarted());
        // Status approved together with ActiveStatus blocked leads to the block screen, so the
        // block flag takes precedence over the status.
        put("EttehadUserManage/" + uid + "/status", "approved");
        put("EttehadUserManage/" + uid + "/managementBlock/ActiveStatus", "blocked");
        login("member@example.com", "123456");
        assertEquals("BlockUserActivity", nextStarted());
        // All four typed logins by this uid are counted, whatever screen each one was routed to,
        // which leaves the count at 4.
        assertEquals(4L, read("EttehadUserManage/" + uid + "/successLoginCount"));
    }

    @Test
    public void signedInUserIsRoutedOnStartWithoutTyping() {
        // signUp leaves the new account signed in, so calling start alone runs the routing.
        signUp("new@example.com", "123456", false);
        start(LoginActivity.class);
        assertEquals("EmailVerificationActivity", nextStarted());

        String uid = signUp("member@example.com", "123456", true);
        start(LoginActivity.class);
        assertEquals("ApprovalWaitingActivity", nextStarted());
        put("EttehadUserManage/" + uid + "/status", "pending");
        start(LoginActivity.class);
        assertEquals("ApprovalWaitingActivity", nextStarted());
        put("EttehadUserManage/" + uid + "/status", "rejected");
        start(LoginActivity.class);
        assertEquals("RejectionActivity", nextStarted());
        put("EttehadUserManage/" + uid + "/status", "approved");
        // An approved account opens ProfileActivity, and the login screen finishes.
        LoginActivity activity = start(LoginActivity.class);
        assertEquals("ProfileActivity", nextStarted());
        assertTrue(activity.isFinishing());
        put("EttehadUserManage/" + uid + "/managementBlock/ActiveStatus", "blocked");
        start(LoginActivity.class);
        assertEquals("BlockUserActivity", nextStarted());
        // Routing on start is not a login: nothing is counted.
        assertNull(read("EttehadUserManage/" + uid + "/successLoginCount"));
    }
}

/*
 * Tests for the smaller screens: routing to NoInternetConnectionActivity when the network is lost,
 * password reset, sign-out from OthersActivity, the update screen, and the exit prompt on the
 * profile. network() changes connectivity by calling every callback registered with the shadow
 * ConnectivityManager. pressBack() sends a full key press. Both then run pending main-looper work,
 * so results can be asserted at once.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

public class SmallScreensTest extends AppTestBase {

    private static void network(boolean available) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Every registered callback gets the same network handle, so each listening screen sees
        // one network appear or vanish.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
        idle();
    }

    private static void pressBack(Activity activity) {
        // Both down and up are sent because the activity takes the back action on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void lostNetworkOpensNoInternetScreenOnceAndRetryClosesItWhenOnline() {
        start(ForgotPasswordActivity.class);
        // Losing the network while ForgotPasswordActivity is open starts
        // NoInternetConnectionActivity.
        network(false);
        assertEquals("NoInternetConnectionActivity", nextStarted());

        NoInternetConnectionActivity screen = start(NoInternetConnectionActivity.class);
        // Starting the no-internet screen does not start another copy of itself.
        assertNull(nextStarted());
        // Retry while still offline keeps the screen open and shows a still-offline toast.
        click(screen, R.id.btn_retry);
        assertEquals("ডিভাইসটি এখনও অফলাইনে আছে।", toast());
        assertFalse(screen.isFinishing());

        network(true);
        // Once the network is back, retry finishes the screen.
        click(screen, R.id.btn_retry);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordSendsResetLinkForKnownEmailOnly() {
        signUp("member@example.com", "123456", true);
        ForgotPasswordActivity screen = start(ForgotPasswordActivity.class);
        EditText email = screen.findViewById(R.id.et_email);

        // Empty and incomplete addresses are refused with the same toast before any request is
        // made.
        click(screen, R.id.btn_send_reset_link);
        assertEquals("বৈধ ইমেইল ঠিকানা দিন।", toast());
        email.setText("member@");
        click(screen, R.id.btn_send_reset_link);
        assertEquals("বৈধ ইমেইল ঠিকানা দিন।", toast());
        // A well-formed but unknown address fails, and the screen stays open.
        email.setText("other@example.com");
        click(screen, R.id.btn_send_reset_link);
        assertTrue(toast().startsWith("রিসেট লিংক পাঠাতে ব্যর্থ"));
        assertFalse(screen.isFinishing());

        // Surrounding spaces are trimmed, so the known address succeeds and the screen finishes.
        email.setText(" member@example.com ");
        click(screen, R.id.btn_send_reset_link);
        assertEquals("পাসওয়ার্ড রিসেট লিংক আপনার ইমেইলে পাঠানো হয়েছে।", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void othersSignsOutMarksOfflineAndOpensLoginWithClearedStack() {
        String uid = signUp("member@example.com", "123456", true);
        OthersActivity screen = start(OthersActivity.class);
        // Opening OthersActivity marks the user Online.
        assertEquals("Online", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));

        // Logout signs out, writes Offline, starts LoginActivity with FLAG_ACTIVITY_CLEAR_TASK so
        // earlier screens are gone, and finishes.
        click(screen, R.id.btn_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Offline", read("EttehadUserManage/" + uid + "/userOnlineOfflineStatus"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateScreenNamesRequiredVersionAndRoutesNowhere() {
        // The stored version string is shown in parentheses in the message, and the screen neither
        // starts another screen nor closes.
        put("apkUptade/V", "v0.2");
        EttehadUserApkActivity screen = start(EttehadUserApkActivity.class);
        assertTrue(text(screen, R.id.tv_update_message).contains("(v0.2)"));
        assertNull(nextStarted());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backOnProfileAsksBeforeLeavingTheApp() {
        String uid = signUp("member@example.com", "123456", true);
        put("EttehadUserManage/" + uid + "/status", "approved");
        put("EttehadUserManage/" + uid + "/username", "rahim");
        put("EttehadUserManage/" + uid + "/ettehadMemberId", "7");
        put("EttehadUserManage/" + uid + "/ettehadMemberBirthday", "05-03-2000");
        put("EttehadUserManage/" + uid + "/linkedMemberId", "7");
        put("EttehadUserManage/" + uid + "/linkedManagerName", "karim");
        ProfileActivity profile = start(ProfileActivity.class);
        // No password check time is stored here, so a dialog opens at start. Dismissing it lets
        // the exit prompt become the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        pressBack(profile);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("আপনি কি নিশ্চিত অ্যাপ থেকে বের হতে চান?",
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the profile open; the positive button on the next prompt
        // finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(profile.isFinishing());

        pressBack(profile);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(profile.isFinishing());
    }
}

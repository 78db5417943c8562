/*
 * Tests of the sign-up path. UsernamePasswordActivity creates the account and its
 * EttehadUserManage record, then opens EmailVerificationActivity. That screen sends and counts
 * verification links under a resend cooldown, checks for verification while it is in front, and
 * then opens ApprovalWaitingActivity. dialogMessage() reads a dialog and presses its OK button, so
 * the next dialog becomes the latest. Written times are checked only as lower bounds taken just
 * before each action.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class RegistrationTest extends AppTestBase {

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The message of the latest dialog, which is then closed with its OK button. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
        // OK is clicked through the dialog's decor view because the button lives in the dialog's
        // window. Closing the dialog keeps a later getLatestDialog() call from returning this one
        // again.
        click(dialog.getWindow().getDecorView(), R.id.dialog_button_ok);
        return message;
    }

    /**
     * Fills both password fields, submits, and returns the resulting dialog message. The email
     * field keeps whatever the test typed earlier.
     */
    private static String submit(Activity activity, String password, String confirm) {
        type(activity, R.id.etPassword, password);
        type(activity, R.id.etConfirmPassword, confirm);
        click(activity, R.id.btnSubmit);
        return dialogMessage();
    }

    @Test
    public void registersAPendingUserAndOpensVerification() {
        // An account with this email is created first, then signed out, so the screen starts with
        // no current user.
        signUp("taken@example.com", "123456", false);
        FirebaseAuth.getInstance().signOut();
        UsernamePasswordActivity screen = start(UsernamePasswordActivity.class);

        type(screen, R.id.etEmail, "taken@example.com");
        // The already-registered dialog is read once the 800 ms wait after typing has passed.
        later(800);
        assertEquals("এই ইমেইল ঠিকানাটি আগে থেকেই নিবন্ধিত আছে।", dialogMessage());
        // Submitting with a registered email is refused with a request to verify the address, even
        // though the passwords are valid and match.
        assertTrue(submit(screen, "123456", "123456").startsWith("দয়া করে ইমেইল ঠিকানাটির যাচাই"));

        type(screen, R.id.etEmail, "new@example.com");
        later(800);
        // Checks run in order: five digits fail the six-digit rule, a different confirmation fails
        // the match, and only then does a submit succeed.
        assertEquals("পাসওয়ার্ড অবশ্যই ৬ সংখ্যার হতে হবে।", submit(screen, "12345", "12345"));
        assertEquals("পাসওয়ার্ড মিলছে না।", submit(screen, "123456", "123457"));
        // Taken just before the successful submit, so the stored timestamp can be checked as a
        // lower bound.
        long before = System.currentTimeMillis();
        assertEquals("ভেরিফিকেশন ইমেইল পাঠানো হয়েছে। আপনার ইনবক্স চেক করুন।", submit(screen, "123456", "123456"));

        // The new account is signed in. Its record starts pending, unverified and offline, with
        // one link sent and zeros for logins and usage time.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Map<?, ?> user = (Map<?, ?>) read("EttehadUserManage/" + uid);
        assertEquals("pending", user.get("status"));
        assertEquals("new@example.com", user.get("email"));
        assertEquals("Unverified", user.get("emailVerificationStatus"));
        assertEquals(1L, user.get("emailVerificationLinkCount"));
        assertEquals(0L, user.get("successLoginCount"));
        assertEquals("Offline", user.get("userOnlineOfflineStatus"));
        assertEquals(0L, ((Map<?, ?>) user.get("totalAppUsageTime")).get("duration"));
        assertEquals("", ((Map<?, ?>) user.get("managementBlock")).get("ActiveStatus"));
        assertTrue((Long) user.get("timestamp") >= before);
        // Exactly one notification is written, and it carries the new-user-registration title.
        Map<?, ?> notifications = (Map<?, ?>) read("notifications");
        assertEquals(1, notifications.size());
        assertEquals("নতুন ইউজার রেজিস্ট্রেশন", ((Map<?, ?>) notifications.values().iterator().next()).get("title"));
        assertEquals("EmailVerificationActivity", nextStarted());
    }

    @Test
    public void recordsTheFirstSendRefusesAnEarlyResendAndMarksTheVerifiedEmail() {
        String uid = signUp("fresh@example.com", "123456", false);
        long before = System.currentTimeMillis();
        ActivityController<EmailVerificationActivity> open = Robolectric.buildActivity(EmailVerificationActivity.class).setup();
        idle();
        EmailVerificationActivity screen = open.get();
        // Opening the screen sends the first link and records a count of 1 and the send time.
        assertEquals("আপনার ইমেইলে ভেরিফিকেশন লিংক পাঠানো হয়েছে।", toast());
        assertEquals("fresh@example.com", text(screen, R.id.tvEmailAddress));
        assertEquals(1L, read("EttehadUserManage/" + uid + "/emailVerificationLinkCount"));
        assertTrue((Long) read("EttehadUserManage/" + uid + "/timestamp") >= before);
        assertEquals("আপনাকে ভেরিফিকেশন Link পাঠানো হয়েছে 1 বার।", text(screen, R.id.tvResendCount));

        // Within 60 s of the first send, a resend is refused with the seconds left. 59 is accepted
        // because a second may pass, and the count stays at 1.
        click(screen, R.id.btnResendEmail);
        assertTrue(toast().matches("অনুগ্রহ করে (60|59) সেকেন্ড পর আবার চেষ্টা করুন।"));
        assertEquals(1L, read("EttehadUserManage/" + uid + "/emailVerificationLinkCount"));

        // Five seconds later the email is still unverified, so nothing is written and no screen is
        // started.
        later(5000);
        assertNull(read("EttehadUserManage/" + uid + "/emailVerificationStatus"));
        assertNull(nextStarted());
        FirebaseAuth.markEmailVerified("fresh@example.com");
        long verified = System.currentTimeMillis();
        // Left again just as a check has asked: no check goes on in the background, and coming
        // back checks again.
        open.pause().resume();
        // The resume starts a check, and the posted pause runs right after it. Ten seconds later
        // still nothing is written, so no check went on while paused.
        new Handler(Looper.getMainLooper()).post(open::pause);
        later(10000);
        assertNull(read("EttehadUserManage/" + uid + "/emailVerificationStatus"));
        // Resuming checks again, finds the verified email, and writes Verified along with a date
        // no earlier than the verification.
        open.resume();
        idle();
        assertEquals("Verified", read("EttehadUserManage/" + uid + "/emailVerificationStatus"));
        assertTrue((Long) read("EttehadUserManage/" + uid + "/emailVerificationDate") >= verified);
        assertEquals("আপনার ইমেইল ভেরিফিকেশন সফল হয়েছে!", dialogMessage());
        assertEquals("ApprovalWaitingActivity", nextStarted());
    }

    @Test
    public void restoresTheCountAndTimerAndResendsAfterTheCooldown() {
        String uid = signUp("back@example.com", "123456", false);
        // Seeds a count of 3 and a last send 65 s ago, which is past the 60 s cooldown.
        put("EttehadUserManage/" + uid + "/emailVerificationLinkCount", 3);
        put("EttehadUserManage/" + uid + "/timestamp", System.currentTimeMillis() - 65000);
        EmailVerificationActivity screen = start(EmailVerificationActivity.class);
        assertEquals("আপনাকে ভেরিফিকেশন Link পাঠানো হয়েছে 3 বার।", text(screen, R.id.tvResendCount));
        // The timer shows time since the last send: 65 s reads 01:05, with slack up to 01:09. The
        // resend button is already enabled.
        assertTrue(text(screen, R.id.tvLiveTimer).matches("01:0[5-9]"));
        assertTrue(screen.findViewById(R.id.btnResendEmail).isEnabled());

        long before = System.currentTimeMillis();
        // A resend after the cooldown raises the count to 4, stamps the time, restarts the timer
        // at 00:00 and disables the button.
        click(screen, R.id.btnResendEmail);
        assertEquals("নতুন ভেরিফিকেশন ইমেইল পাঠানো হয়েছে।", toast());
        assertEquals(4L, read("EttehadUserManage/" + uid + "/emailVerificationLinkCount"));
        assertTrue((Long) read("EttehadUserManage/" + uid + "/timestamp") >= before);
        assertEquals("আপনাকে ভেরিফিকেশন Link পাঠানো হয়েছে 4 বার।", text(screen, R.id.tvResendCount));
        assertEquals("00:00", text(screen, R.id.tvLiveTimer));
        assertFalse(screen.findViewById(R.id.btnResendEmail).isEnabled());
    }
}

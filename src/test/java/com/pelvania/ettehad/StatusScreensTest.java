/*
 * Tests the approval-waiting, rejection, rejected and block screens. Each test writes user fields
 * under EttehadUserManage/<uid> and checks the shown texts and which screen starts next. Shown
 * screens are kept as controllers, so next() can destroy the finished ones before collecting
 * started intents. leaveAndComeBack cycles the newest screen through pause, stop, restart and
 * resume to check that its listeners and timer still work. Expected dates are formatted in the
 * Bengali (Bangladesh) locale.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StatusScreensTest extends AppTestBase {

    /**
     * The fallback texts shown when no reason or no date is stored.
     */
    private static final String NO_REASON = "কোনো নির্দিষ্ট কারণ জানানো হয়নি।";
    private static final String NO_DATE = "তারিখ জানানো হয়নি।";

    /**
     * Controllers of the screens shown and not yet destroyed, oldest first. leaveAndComeBack uses
     * the last one.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** Starts a screen; {@link #next()} destroys it once it finishes, as Android does. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        idle();
        return controller.get();
    }

    private <T extends Activity> T show(Class<T> type) {
        return show(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The screen(s) started since the last call, or null; a screen started twice counts once. */
    private String next() {
        // The destroy chain runs only for finishing screens, and destroy() returns the controller,
        // which is never null. So exactly the finishing screens are destroyed and dropped from the
        // list before later writes.
        open.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
        idle();
        Set<String> started = new LinkedHashSet<>();
        // Drains every started intent. LinkedHashSet keeps first-start order and drops repeats, so
        // two starts of ProfileActivity give just "ProfileActivity".
        for (String name = nextStarted(); name != null; name = nextStarted()) started.add(name);
        return started.isEmpty() ? null : String.join(",", started);
    }

    /** The user leaves the app and comes back to the newest screen. */
    private void leaveAndComeBack() {
        open.get(open.size() - 1).pause().stop().restart().resume();
        idle();
    }

    private static String user(String uid) {
        return "EttehadUserManage/" + uid + "/";
    }

    /**
     * SimpleDateFormat uses the default time zone, the same as the screens whose text it is
     * compared with.
     */
    private static String bn(String pattern, long millis) {
        return new SimpleDateFormat(pattern, new Locale("bn", "BD")).format(new Date(millis));
    }

    @Test
    public void waitingScreenShowsRegistrationAndMovesOnWhenApproved() {
        String uid = signUp("member@example.com", "123456", true);
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000: one day, one hour, one minute
        // and one second. The seconds shown can drift, so only the prefix is checked.
        long verified = System.currentTimeMillis() - 90_061_000L;
        put(user(uid) + "email", "member@example.com");
        put(user(uid) + "emailVerificationDate", verified);
        put(user(uid) + "status", "pending");

        ApprovalWaitingActivity activity = show(ApprovalWaitingActivity.class);
        assertEquals("ইমেইল: member@example.com", text(activity, R.id.tvUserEmail));
        assertEquals("নিবন্ধনের তারিখ: " + bn("dd MMMM, yyyy 'ইং'", verified), text(activity, R.id.tvRegisteredDate));
        assertTrue(text(activity, R.id.tvLiveTimer), text(activity, R.id.tvLiveTimer).startsWith("1 দিন 1 ঘন্টা 1 মিনিট"));
        // While status is pending, the screen stays and starts nothing.
        assertNull(next());

        // After the member comes back, the once-a-second timer fills the label again.
        leaveAndComeBack();
        ((TextView) activity.findViewById(R.id.tvLiveTimer)).setText("");
        later(1000);
        assertTrue(text(activity, R.id.tvLiveTimer), text(activity, R.id.tvLiveTimer).startsWith("1 দিন 1 ঘন্টা 1 মিনিট"));

        // Approval writes adminApprovalDate no earlier than this test's start and shows the
        // approval dialog.
        put(user(uid) + "status", "approved");
        assertTrue((Long) read(user(uid) + "adminApprovalDate") >= verified + 90_061_000L);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("আপনার অ্যাকাউন্ট অনুমোদিত হয়েছে।", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Coming back to the dialog neither shows it again nor moves the approval date.
        Object approved = read(user(uid) + "adminApprovalDate");
        later(1000);
        leaveAndComeBack();
        assertEquals(approved, read(user(uid) + "adminApprovalDate"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Only the OK button moves on: ProfileActivity starts and the waiting screen finishes.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("ProfileActivity", next());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waitingScreenBranches() {
        // With no one signed in, the waiting screen sends the user to WelcomeActivity.
        show(ApprovalWaitingActivity.class);
        assertEquals("WelcomeActivity", next());

        String uid = signUp("member@example.com", "123456", true);
        put(user(uid) + "status", "unknown");
        ApprovalWaitingActivity activity = show(ApprovalWaitingActivity.class);
        // No email field is written, yet the email is shown, and an unknown status keeps the
        // screen open.
        assertEquals("ইমেইল: member@example.com", text(activity, R.id.tvUserEmail));
        // After the screen comes back, its listener must still react when the status changes to
        // rejected.
        leaveAndComeBack();
        put(user(uid) + "status", "rejected");
        assertEquals("RejectionActivity", next());

        put(user(uid) + "status", "blocked");
        show(ApprovalWaitingActivity.class);
        assertEquals("BlockUserActivity", next());

        put(user(uid) + "status", "pending");
        activity = show(ApprovalWaitingActivity.class);
        assertNull(next());
        leaveAndComeBack();
        // A block under managementBlock moves the screen on even while status is pending.
        put(user(uid) + "managementBlock/ActiveStatus", "blocked");
        assertEquals("BlockUserActivity", next());
        assertTrue(activity.isFinishing());

        put(user(uid) + "managementBlock/ActiveStatus", "");
        put(user(uid) + "status", "approved");
        show(ApprovalWaitingActivity.class);
        // When the screen opens with status already approved, ProfileActivity starts within five
        // seconds without any tap.
        later(5000);
        assertEquals("ProfileActivity", next());
    }

    @Test
    public void rejectionScreenShowsReasonAndDateAndMovesOnWhenStatusChanges() {
        String uid = signUp("member@example.com", "123456", true);
        put(user(uid) + "status", "rejected");
        RejectionActivity activity = show(RejectionActivity.class);
        // With no rejectedStatus or rejectedDate stored, both labels show their fallbacks.
        assertEquals("কারণ: " + NO_REASON, text(activity, R.id.tvReason));
        assertEquals("তারিখ: " + NO_DATE, text(activity, R.id.tvRejectionDate));

        long when = 1_750_000_000_000L;
        put(user(uid) + "rejectedStatus", "ভুল তথ্য");
        put(user(uid) + "rejectedDate", when);
        // The labels update live. A numeric rejectedDate is formatted with the time of day, and a
        // string date is shown as stored.
        assertEquals("কারণ: ভুল তথ্য", text(activity, R.id.tvReason));
        assertEquals("তারিখ: " + bn("dd MMMM, yyyy ইং, hh:mm:ss a", when), text(activity, R.id.tvRejectionDate));
        put(user(uid) + "rejectedDate", "১ জুন");
        assertEquals("তারিখ: ১ জুন", text(activity, R.id.tvRejectionDate));
        assertNull(next());

        // A status change moves on from the rejection screen: pending goes to waiting and approved
        // goes to the profile.
        put(user(uid) + "status", "pending");
        assertEquals("ApprovalWaitingActivity", next());
        assertTrue(activity.isFinishing());
        put(user(uid) + "status", "rejected");
        show(RejectionActivity.class);
        put(user(uid) + "status", "approved");
        assertEquals("ProfileActivity", next());
    }

    @Test
    public void rejectedScreenShowsItsExtraAndSignsOutToLogin() {
        signUp("member@example.com", "123456", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RejectedActivity.class);
        // The rejectionReason extra follows the fixed sentence on a new line. Without the extra, a
        // fixed no-reason sentence is shown instead.
        RejectedActivity activity = show(RejectedActivity.class, intent.putExtra("rejectionReason", "ভুল তথ্য"));
        assertEquals("আপনার অ্যাকাউন্ট প্রত্যাখ্যান করা হয়েছে। কারণ:\nভুল তথ্য", text(activity, R.id.tvRejectionReason));
        // The button signs out, so the current user becomes null, and then opens LoginActivity.
        click(activity, R.id.btnGoToLogin);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("LoginActivity", next());
        assertTrue(activity.isFinishing());

        activity = show(RejectedActivity.class);
        assertEquals("আপনার অ্যাকাউন্ট প্রত্যাখ্যান করা হয়েছে। কোনো কারণ উল্লেখ করা হয়নি।", text(activity, R.id.tvRejectionReason));
    }

    @Test
    public void blockScreenShowsReasonAndDateAndUnblockingMovesOn() {
        String uid = signUp("member@example.com", "123456", true);
        long when = 1_750_000_000_000L;
        put(user(uid) + "status", "approved");
        put(user(uid) + "managementBlock/ActiveStatus", "blocked");
        put(user(uid) + "managementBlock/Reason", "নিয়ম ভঙ্গ");
        put(user(uid) + "managementBlock/ReasonBlockDate", when);

        BlockUserActivity activity = show(BlockUserActivity.class);
        assertNull(next());
        assertEquals("কারণ: নিয়ম ভঙ্গ", text(activity, R.id.tvReason));
        assertEquals("তারিখ: " + bn("dd MMMM, yyyy ইং, hh:mm:ss a", when), text(activity, R.id.tvBlockedDate));

        // Any ActiveStatus other than "blocked" here leads to LoginActivity, even though status is
        // approved.
        put(user(uid) + "managementBlock/ActiveStatus", "approved");
        assertEquals("LoginActivity", next());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockScreenBranches() {
        // With no one signed in, the block screen sends the user to WelcomeActivity.
        show(BlockUserActivity.class);
        assertEquals("WelcomeActivity", next());

        String uid = signUp("member@example.com", "123456", true);
        // Status "blocked" with no managementBlock fields shows both fallbacks, and a later change
        // to pending moves to waiting.
        put(user(uid) + "status", "blocked");
        BlockUserActivity activity = show(BlockUserActivity.class);
        assertEquals("কারণ: " + NO_REASON, text(activity, R.id.tvReason));
        assertEquals("তারিখ: " + NO_DATE, text(activity, R.id.tvBlockedDate));
        put(user(uid) + "status", "pending");
        assertEquals("ApprovalWaitingActivity", next());

        put(user(uid) + "managementBlock/ActiveStatus", "blocked");
        activity = show(BlockUserActivity.class);
        assertNull(next());
        // Clearing ActiveStatus to an empty string while status is pending leads to the waiting
        // screen. Later openings route by status: rejected to the rejection screen and approved to
        // the profile.
        put(user(uid) + "managementBlock/ActiveStatus", "");
        assertEquals("ApprovalWaitingActivity", next());
        put(user(uid) + "status", "rejected");
        show(BlockUserActivity.class);
        assertEquals("RejectionActivity", next());
        put(user(uid) + "status", "approved");
        show(BlockUserActivity.class);
        assertEquals("ProfileActivity", next());
    }
}

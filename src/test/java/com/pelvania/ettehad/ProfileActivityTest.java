/*
 * Robolectric tests that drive ProfileActivity against seeded database paths under
 * EttehadUserManage and managers, then read back the screen, its dialogs, toasts and the values it
 * writes. Most tests start from linkedUser(), which leaves an approved, fully filled and linked
 * account with a fresh password check, so no dialog covers the screen. Tests that need the
 * password or required-fields dialogs seed empty fields or store no check time instead. Dialogs
 * are found through ShadowDialog.getLatestDialog(), so the order of clicks decides which dialog a
 * check reads. Screens the activity opens are read from the application's started-activity queue.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class ProfileActivityTest extends AppTestBase {

    /**
     * Toast shown when a card that needs the member link is tapped on an account without one; the
     * last card test compares against it after the link is cleared.
     */
    private static final String NOT_LINKED = "আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।";

    /** The time of the last password check, as ProfileActivity stores it after a success. */
    private static void passwordCheckedAgo(long millis) {
        // commit() writes synchronously, so an activity started right after already sees the
        // value. Passing 0 marks the password as just checked, and larger values age it: 6 *
        // 3600_000 - 60_000 is five hours and 59 minutes.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putLong("lastAuthTimestamp", System.currentTimeMillis() - millis).commit();
    }

    /** An approved user linked by an admin to member 101 of manager Karim; returns the uid. */
    private static String linkedUser() {
        String uid = signUp("rahim@example.com", "123456", true);
        // Username, member id and birthday are all filled, so the required-fields dialog stays
        // closed. linkedMemberId and linkedManagerName point at the member record written next,
        // whose name becomes the displayed username.
        put("EttehadUserManage/" + uid, map("status", "approved", "username", "rahim", "ettehadMemberId", "101",
                "ettehadMemberBirthday", "05-03-2000", "linkedMemberId", "101", "linkedManagerName", "Karim"));
        put("managers/Karim/members/101", map("name", "Rahim Uddin", "memberId", "101", "imageUrl", ""));
        // With a check of age zero no password dialog opens, so the latest dialog in a test is
        // always one the test itself caused.
        passwordCheckedAgo(0);
        return uid;
    }

    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Fills the required-fields dialog as rahim, member 101, and submits it. */
    private static void submitRequiredFields(Dialog dialog, String birthday) {
        type(dialog, R.id.et_dialog_username, "rahim");
        type(dialog, R.id.et_dialog_member_id, "101");
        // The birthday is typed straight into the field, bypassing the date picker that the
        // required-fields test exercises.
        type(dialog, R.id.et_dialog_birthday, birthday);
        click(dialog.findViewById(R.id.btn_dialog_submit), R.id.btn_dialog_submit);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMemberBalanceNewsBannersNotificationAndStoresToken() {
        String uid = linkedUser();
        // Four months cover each way an amount can be stored: a number, a numeric string, a
        // non-numeric string, and an entry holding only pointsEarned.
        put("members/101/investments", map("2025-05", map("amount", 500), "2025-06", map("amount", "250.5"),
                "2025-07", map("amount", "abc"), "2025-08", map("pointsEarned", 3)));
        put("newsAndUpdateForUser", map("tittle", "নোটিশ", "description", "সভা শুক্রবার"));
        // b3 has an empty imageUrl and is left out of the slider, which is why only two banner
        // items are counted below.
        put("Banners", map("b1", map("imageUrl", "https://example.com/1.png"), "b2", map("imageUrl", "https://example.com/2.png"),
                "b3", map("imageUrl", "")));
        // A tapped notification opens the launcher screen with its data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("message", "সভা আজ").putExtra("userId", uid).putExtra("topic", "all");
        // The splash screen is started with the notification extras. After the 3000 ms wait, the
        // activity it queued is launched, so ProfileActivity receives those extras and opens the
        // notification dialog.
        start(SplashActivity.class, intent);
        later(3000);
        ProfileActivity profile = start(ProfileActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // This is the notification dialog, because linkedUser() keeps the password and
        // required-fields dialogs shut.
        Dialog notification = ShadowDialog.getLatestDialog();
        assertEquals("মেসেজ: সভা আজ", text(notification, R.id.tv_dialog_message));
        assertEquals("ইউজার আইডি: " + uid, text(notification, R.id.tv_dialog_userId));
        assertEquals("টপিক: all", text(notification, R.id.tv_dialog_topic));
        click(notification.findViewById(R.id.btn_close_dialog), R.id.btn_close_dialog);
        assertFalse(notification.isShowing());

        assertEquals("Rahim Uddin", text(profile, R.id.tv_username));
        assertEquals("সদস্য আইডি: 101", text(profile, R.id.tv_member_id));
        // Once the profile loads, the messaging token is written under the user's fcmToken.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), read("EttehadUserManage/" + uid + "/fcmToken"));
        assertEquals(2, ((ViewPager2) profile.findViewById(R.id.banner_slider)).getAdapter().getItemCount());

        assertEquals("নোটিশ", text(profile, R.id.tv_news_title));
        // Tapping the short description opens a separate dialog holding the full news text.
        click(profile, R.id.tv_news_description);
        assertEquals("সভা শুক্রবার", text(ShadowDialog.getLatestDialog(), R.id.tv_full_news_text));

        // 500 + "250.5"; "abc" and a month without an amount add nothing.
        String hidden = "ইত্তেহাদ ব্যালেন্স দেখতে ট্যাপ করুন";
        // The balance starts hidden behind a tap prompt.
        assertEquals(hidden, text(profile, R.id.tv_tap_to_balance));
        click(profile, R.id.tv_tap_to_balance);
        // 500 + 250.5 = 750.5, which is shown as 751 in Bengali digits with the taka sign.
        assertEquals("আপনার ইত্তেহাদ ব্যালেন্স: ৭৫১৳", text(profile, R.id.tv_tap_to_balance));
        // A second tap hides the balance again at once.
        click(profile, R.id.tv_tap_to_balance);
        assertEquals(hidden, text(profile, R.id.tv_tap_to_balance));
        // A third tap shows it again, and once 3000 ms have passed it hides by itself with no
        // further tap.
        click(profile, R.id.tv_tap_to_balance);
        later(3000);
        assertEquals(hidden, text(profile, R.id.tv_tap_to_balance));
    }

    @Test
    public void requiredFieldsAreCheckedAgainstLinkAndUsernamesThenWritten() {
        // The fields are empty but the link exists, so the required-fields dialog opens on start.
        // The password was just checked, so this dialog is the latest one.
        String uid = signUp("new@example.com", "123456", true);
        put("EttehadUserManage/" + uid, map("status", "approved", "username", "", "ettehadMemberId", "",
                "ettehadMemberBirthday", "", "linkedMemberId", "101", "linkedManagerName", "Karim"));
        // A different account already owns "karim", so choosing that username must be refused.
        put("EttehadUserManage/other", map("username", "karim"));
        put("managers/Karim/members/101", map("name", "Rahim Uddin", "memberId", "101"));
        passwordCheckedAgo(0);
        ProfileActivity profile = start(ProfileActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.et_dialog_username, "karim");
        type(dialog, R.id.et_dialog_member_id, "102");
        // The birthday is still empty, so this submit is refused with the fill-all-fields toast
        // before any other check runs.
        click(dialog.findViewById(R.id.btn_dialog_submit), R.id.btn_dialog_submit);
        assertEquals("সবগুলো ফিল্ড পূরণ করুন।", toast());

        // Clicking the birthday field opens a DatePickerDialog.
        click(dialog.findViewById(R.id.et_dialog_birthday), R.id.et_dialog_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March, and the field reads 05-03-2000 as
        // day-month-year.
        picker.updateDate(2000, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-03-2000", ((EditText) dialog.findViewById(R.id.et_dialog_birthday)).getText().toString());

        // Member id 102 does not match the linked id 101, so the link check refuses it.
        click(dialog.findViewById(R.id.btn_dialog_submit), R.id.btn_dialog_submit);
        assertEquals("আপনার দেওয়া সদস্য আইডি আপনার লিঙ্ক করা আইডির সাথে মিলছে না। সঠিক আইডি দিন।", toast());
        type(dialog, R.id.et_dialog_member_id, "101");
        // With the id corrected, the username check runs next and finds karim taken.
        click(dialog.findViewById(R.id.btn_dialog_submit), R.id.btn_dialog_submit);
        assertEquals("এই ব্যবহারকারীর নাম আগে থেকেই নেওয়া হয়েছে। দয়া করে একটি ইউনিক নাম দিন।", toast());
        // The username is still empty, which shows that the refused submits wrote nothing.
        assertEquals("", read("EttehadUserManage/" + uid + "/username"));

        type(dialog, R.id.et_dialog_username, "rahim");
        // All checks pass: the three fields are written, the dialog closes, and the profile shows
        // the linked member's name.
        click(dialog.findViewById(R.id.btn_dialog_submit), R.id.btn_dialog_submit);
        assertEquals("প্রোফাইল সফলভাবে আপডেট করা হয়েছে।", toast());
        assertFalse(dialog.isShowing());
        assertEquals("rahim", read("EttehadUserManage/" + uid + "/username"));
        assertEquals("101", read("EttehadUserManage/" + uid + "/ettehadMemberId"));
        assertEquals("05-03-2000", read("EttehadUserManage/" + uid + "/ettehadMemberBirthday"));
        assertEquals("Rahim Uddin", text(profile, R.id.tv_username));

        // An admin clears the birthday: the dialog comes back, and the user's own name is accepted.
        put("EttehadUserManage/" + uid + "/ettehadMemberBirthday", "");
        // Clearing a field while the screen is open brings the dialog back, so the activity keeps
        // listening to the user record after the first submit.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The name rahim now belongs to this same account, so the uniqueness check must not count
        // it as taken.
        submitRequiredFields(dialog, "06-03-2000");
        assertFalse(dialog.isShowing());
        assertEquals("06-03-2000", read("EttehadUserManage/" + uid + "/ettehadMemberBirthday"));
    }

    @Test
    public void memberApprovedWhileWaitingTypesPasswordThenFillsRequiredFields() {
        String uid = signUp("new@example.com", "123456", true);
        put("EttehadUserManage/" + uid, map("status", "pending", "username", "", "ettehadMemberId", "",
                "ettehadMemberBirthday", "", "linkedMemberId", "101", "linkedManagerName", "Karim"));
        put("managers/Karim/members/101", map("name", "Rahim Uddin", "memberId", "101"));
        // The waiting screen opens while the status is pending. Switching the status to approved
        // shows a dialog whose OK button leads on to ProfileActivity.
        start(ApprovalWaitingActivity.class);
        put("EttehadUserManage/" + uid + "/status", "approved");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok), R.id.dialog_button_ok);
        ProfileActivity profile = start(ProfileActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No password check has been stored in this test, so the password dialog comes first, and
        // the required-fields dialog only appears after the right password.
        Dialog password = ShadowDialog.getLatestDialog();
        type(password, R.id.et_password, "123456");
        click(password.findViewById(R.id.btn_verify_password), R.id.btn_verify_password);
        Dialog required = ShadowDialog.getLatestDialog();
        assertTrue(required.isShowing());
        submitRequiredFields(required, "05-03-2000");
        assertFalse(required.isShowing());
        assertEquals("101", read("EttehadUserManage/" + uid + "/ettehadMemberId"));
        assertEquals("Rahim Uddin", text(profile, R.id.tv_username));
    }

    @Test
    public void forgotPasswordWhileFieldsWaitAsksPasswordAgainThenFields() {
        String uid = signUp("new@example.com", "123456", true);
        put("EttehadUserManage/" + uid, map("status", "approved", "username", "", "ettehadMemberId", "",
                "ettehadMemberBirthday", "", "linkedMemberId", "101", "linkedManagerName", "Karim"));
        // setup() is kept on a controller so the test can pause and resume the same activity
        // instance.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        // Tapping forgot password leaves the screen; pause().resume() then plays the return to it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_forgot_password), R.id.tv_forgot_password);
        controller.pause().resume();
        idle();
        // Returning without a verified password shows the password dialog again, and the
        // required-fields dialog still follows it.
        Dialog password = ShadowDialog.getLatestDialog();
        assertTrue(password.isShowing());
        type(password, R.id.et_password, "123456");
        click(password.findViewById(R.id.btn_verify_password), R.id.btn_verify_password);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        submitRequiredFields(ShadowDialog.getLatestDialog(), "05-03-2000");
        assertEquals("rahim", read("EttehadUserManage/" + uid + "/username"));
    }

    @Test
    public void passwordDialogAfterSixHours() {
        linkedUser();
        // Six hours less one minute is still inside the window, so no dialog of any kind is shown.
        passwordCheckedAgo(6 * 3600_000L - 60_000);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // One minute past six hours, the next resume asks for the password.
        passwordCheckedAgo(6 * 3600_000L + 60_000);
        controller.pause().resume();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A wrong password keeps the dialog open and shows an error message in it.
        type(dialog, R.id.et_password, "654321");
        click(dialog.findViewById(R.id.btn_verify_password), R.id.btn_verify_password);
        assertEquals("ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।", text(dialog, R.id.tv_verification_message));
        type(dialog, R.id.et_password, "123456");
        click(dialog.findViewById(R.id.btn_verify_password), R.id.btn_verify_password);
        assertFalse(dialog.isShowing());

        // The success stored a new check time, so this resume opens no new dialog: the latest
        // dialog is still the closed one.
        controller.pause().resume();
        idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closedAfterSignOutLeavesNoListeners() {
        linkedUser();
        // The count is taken before the activity registers its own listeners.
        int before = FirebaseDatabase.listenerCount();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        // Signing out before destroy covers teardown with no current user, and the count must
        // still return to its starting value.
        FirebaseAuth.getInstance().signOut();
        controller.pause().stop().destroy();
        idle();
        assertEquals(before, FirebaseDatabase.listenerCount());
    }

    @Test
    public void cardsOpenTheirScreensOrSayNotLinked() {
        String uid = linkedUser();
        ProfileActivity profile = start(ProfileActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
        // cards and screens are parallel arrays: card i must start the activity named in
        // screens[i].
        int[] cards = {R.id.card_account_balance, R.id.card_investment_deposit, R.id.card_invest, R.id.card_profile_edit,
                R.id.card_add_money, R.id.card_mobile_recharge, R.id.card_money_exchange, R.id.card_ettehad_shop,
                R.id.card_newsfeed, R.id.card_rank, R.id.card_live_support, R.id.card_others};
        String[] screens = {"InvestmentActivity", "InvestmentDetailsActivity", "MemberDetailsActivity", "MemberListActivity",
                "MemberAccountActivity", "MemberMobileRechargeActivity", "MemberMoneyExchangeActivity", "EttehadShopActivity",
                "SocialMediaActivity", "UserRankActivity", "LiveSupportActivity", "OthersActivity"};
        for (int i = 0; i < cards.length; i++) {
            click(profile, cards[i]);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getShortClassName() returns a leading dot for classes in the app package, and
            // substring(1) drops it.
            assertEquals(screens[i], started.getComponent().getShortClassName().substring(1));
            // The first four cards pass managerName from the link, and the first three also pass
            // memberId.
            if (i < 4) assertEquals("Karim", started.getStringExtra("managerName"));
            if (i < 3) assertEquals("101", started.getStringExtra("memberId"));
        }

        // An admin removes the link.
        put("EttehadUserManage/" + uid + "/linkedMemberId", null);
        put("EttehadUserManage/" + uid + "/linkedManagerName", null);
        // With no link, the displayed name falls back to the placeholder text.
        assertEquals("ব্যবহারকারীর নাম", text(profile, R.id.tv_username));
        // Only the four cards that need the link are checked again: each one starts nothing and
        // shows NOT_LINKED.
        for (int i = 0; i < 4; i++) {
            click(profile, cards[i]);
            assertNull(nextStarted());
            assertEquals(NOT_LINKED, toast());
        }
    }

    @Test
    public void blockedUserLeavesForBlockScreen() {
        String uid = linkedUser();
        ProfileActivity profile = start(ProfileActivity.class);
        // Setting managementBlock/ActiveStatus to blocked while the profile is open starts
        // BlockUserActivity and finishes the profile.
        put("EttehadUserManage/" + uid + "/managementBlock/ActiveStatus", "blocked");
        assertEquals("BlockUserActivity", nextStarted());
        assertTrue(profile.isFinishing());
    }
}

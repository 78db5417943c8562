/*
 * Drives InvestmentActivity and InvestmentDetailsActivity against seeded data. linkedMember ties a
 * signed-in account to member 7 under manager M, and payment builds a request or investment
 * record. The tests then read screens, toasts, the clipboard and the database. The private methods
 * calculatePoints and getNextMonthKey, and the fields pendingMonths and paidMonths, are reached by
 * reflection so that their month and points rules can be checked with fixed dates. The static row
 * and clip helpers are reused by MemberAccountActivityTest.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InvestmentActivityTest extends AppTestBase {

    /**
     * Every record has amount 1500, transaction 789 and 2 points. Only the paid time, timestamp
     * and status vary, and the timestamp decides the order in the history.
     */
    private static Map<String, Object> payment(String date, long timestamp, String status) {
        return map("amount", "1500", "paymentDateTime", date, "paymentMethod", "বিকাশ",
                "transactionId", "789", "pointsEarned", 2, "timestamp", timestamp, "status", status);
    }

    /** A member "Karim" (id 7) under manager "M", linked to a new signed-in account. */
    private static String linkedMember() {
        // The account record points to manager M and member 7, and the member record under that
        // manager supplies the name and the monthly amount shown on screen.
        String uid = signUp("karim@example.com", "123456", true);
        put("EttehadUserManage/" + uid, map("linkedManagerName", "M", "linkedMemberId", "7"));
        put("managers/M/members/7", map("name", "Karim", "memberId", "7", "amount", "1500"));
        return uid;
    }

    /** Lays the list out and returns the row shown at position. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A RecyclerView binds no rows until it is measured and laid out. A very tall box is used
        // so that rows far down the list, such as position 11, are bound too; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String clip() {
        // Returns the text of the first item of the primary clip, which is what the last copy
        // button placed there.
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void submitsNextMonthAfterApprovedAndPendingWithPassword() throws Exception {
        String uid = linkedMember();
        // Sets the instruction text and two methods: a, with a phone number, and b, whose number
        // is "-". The method rows appear in this order, so child 0 is a.
        put("InvestmentInstructions", map("instructions", "মাসের ১০ তারিখের মধ্যে দিন",
                "methods", map("a", map("name", "বিকাশ", "number", "01711111111"),
                        "b", map("name", "হ্যান্ড ক্যাশ", "number", "-"))));
        put("members/7/investments/2025-05", payment("2025-05-03 10:00:00", 1000L, "approved"));
        put("EttehadMemberPaymentRequest/" + uid + "/2025-06", payment("2025-06-02 10:00:00", 2000L, "pending"));
        // A rejected request, even under the later key 2025-10, does not count toward the months.
        put("EttehadMemberPaymentRequest/" + uid + "/2025-10", payment("2025-06-03 10:00:00", 3000L, "rejected"));

        InvestmentActivity activity = start(InvestmentActivity.class);
        assertEquals("Karim", text(activity, R.id.tv_member_name));
        assertEquals("সদস্য আইডি: 7", text(activity, R.id.tv_member_id_value));
        assertEquals("মাসিক বিনিয়োগের পরিমাণ: ১৫০০ ৳", text(activity, R.id.tv_monthly_investment_amount));
        assertEquals("মাসের ১০ তারিখের মধ্যে দিন", text(activity, R.id.tv_instructions_details));
        // Approved 2025-05 and pending 2025-06 both count as covered, so the month offered is
        // 2025-07.
        assertEquals("বিনিয়োগের মাস: জুলাই, ২০২৫ ইং", text(activity, R.id.tv_next_month_to_pay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_submit_investment).getVisibility());

        // The payment method row copies its number.
        View method = ((android.view.ViewGroup) activity.findViewById(R.id.payment_methods_container)).getChildAt(0);
        assertEquals("01711111111", text(method, R.id.tv_account_number));
        click(method, R.id.btn_copy_number);
        assertEquals("01711111111", clip());
        assertEquals("বিকাশ নাম্বার কপি করা হয়েছে", toast());

        // History: newest (the pending June request) first.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_payment_history)).getAdapter().getItemCount());
        assertEquals("pending", text(row(activity, R.id.rv_payment_history, 0), R.id.tv_history_status));
        assertEquals("approved", text(row(activity, R.id.rv_payment_history, 1), R.id.tv_history_status));

        // Validation happens before any password dialog opens. First the missing method is
        // refused, then a transaction id of only two digits, each with a toast.
        click(activity, R.id.btn_submit_investment);
        assertEquals("পেমেন্টের মাধ্যম নির্বাচন করুন।", toast());
        RadioGroup group = activity.findViewById(R.id.payment_method_group);
        group.check(group.getChildAt(0).getId());
        EditText transaction = activity.findViewById(R.id.et_transaction_id);
        transaction.setText("12");
        click(activity, R.id.btn_submit_investment);
        assertEquals("শেষ ৩/৪ সংখ্যা দিন।", toast());

        transaction.setText("123");
        // With a wrong password the dialog stays open with an error message and nothing is written
        // for 2025-07. The same dialog then takes the right password.
        AlertDialog passwordDialog = submitWithPassword(activity, "654321");
        assertEquals("ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।",
                ((android.widget.TextView) passwordDialog.findViewById(R.id.tv_verification_message)).getText().toString());
        assertEquals(null, read("EttehadMemberPaymentRequest/" + uid + "/2025-07"));

        ((EditText) passwordDialog.findViewById(R.id.et_password)).setText("123456");
        passwordDialog.findViewById(R.id.btn_verify_password).performClick();
        idle();
        // The request is written under the month key 2025-07. It holds the amount from the member
        // record, the chosen method, the typed digits, status pending and a numeric timestamp.
        @SuppressWarnings("unchecked")
        Map<String, Object> request = (Map<String, Object>) read("EttehadMemberPaymentRequest/" + uid + "/2025-07");
        assertEquals("1500", request.get("amount"));
        assertEquals("বিকাশ", request.get("paymentMethod"));
        assertEquals("123", request.get("transactionId"));
        assertEquals("pending", request.get("status"));
        assertTrue(request.get("timestamp") instanceof Long);
        // Points are recomputed through calculatePoints from the stored paid time, so the check
        // holds on whatever day the test runs.
        assertEquals((long) points(activity, "2025-07", (String) request.get("paymentDateTime")), request.get("pointsEarned"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).isShown());
        // After a successful submit the month offered moves on to 2025-08, and the new pending
        // request joins the history, making three rows.
        assertEquals("বিনিয়োগের মাস: আগস্ট, ২০২৫ ইং", text(activity, R.id.tv_next_month_to_pay));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_payment_history)).getAdapter().getItemCount());

        // Hand cash needs no transaction id.
        group.check(group.getChildAt(1).getId());
        // Choosing method b hides the transaction field, and the request written for 2025-08
        // carries a fixed text in place of digits.
        assertEquals(View.GONE, transaction.getVisibility());
        submitWithPassword(activity, "123456");
        assertEquals("নগদ লেনদেন", read("EttehadMemberPaymentRequest/" + uid + "/2025-08/transactionId"));
    }

    private static AlertDialog submitWithPassword(Activity activity, String password) {
        click(activity, R.id.btn_submit_investment);
        // The latest dialog is the password dialog that the submit click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        // findViewById on a view returns that view itself when the id matches, so this clicks the
        // verify button and then idles.
        click(dialog.findViewById(R.id.btn_verify_password), R.id.btn_verify_password);
        return dialog;
    }

    private static int points(InvestmentActivity activity, String month, String paidAt) throws Exception {
        // Reflection reaches the private calculatePoints(month, paidAt); invoke returns the boxed
        // int.
        Method m = InvestmentActivity.class.getDeclaredMethod("calculatePoints", String.class, String.class);
        m.setAccessible(true);
        return (int) m.invoke(activity, month, paidAt);
    }

    /**
     * Replaces the two private month lists with ArrayList copies of the given lists, then calls
     * getNextMonthKey on them.
     */
    private static String nextMonth(InvestmentActivity activity, List<String> pending, List<String> paid) throws Exception {
        set(activity, "pendingMonths", new ArrayList<>(pending));
        set(activity, "paidMonths", new ArrayList<>(paid));
        Method m = InvestmentActivity.class.getDeclaredMethod("getNextMonthKey");
        m.setAccessible(true);
        return (String) m.invoke(activity);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void pointsAndNextMonthKey() throws Exception {
        // This account has no link record; the test only needs an activity instance on which to
        // call the private methods.
        signUp("lone@example.com", "123456", true);
        InvestmentActivity activity = start(InvestmentActivity.class);

        // Paying before the month begins earns 3, as with 2025-12-31 23:59:59 for month 2026-01.
        assertEquals(3, points(activity, "2026-01", "2025-12-31 23:59:59"));
        assertEquals(2, points(activity, "2025-07", "2025-07-01 00:00:00"));
        assertEquals(2, points(activity, "2025-07", "2025-07-05 23:59:59"));
        // Inside the month the boundaries are the ends of day 5 and day 10. A payment up to
        // 2025-07-05 23:59:59 earns 2, days 6 to 10 earn 1, and from 2025-07-11 00:00:00 on it
        // earns 0.
        assertEquals(1, points(activity, "2025-07", "2025-07-06 00:00:00"));
        assertEquals(1, points(activity, "2025-07", "2025-07-10 23:59:59"));
        assertEquals(0, points(activity, "2025-07", "2025-07-11 00:00:00"));
        assertEquals(0, points(activity, "2025-07", "2025-08-01 09:00:00"));
        // A paid time that does not parse earns 0 instead of throwing.
        assertEquals(0, points(activity, "2025-07", "yesterday"));

        List<String> none = Arrays.asList();
        // With nothing pending or paid, the expected key is 2025-06.
        assertEquals("2025-06", nextMonth(activity, none, none));
        // Paid months may come in any order. The key follows the latest one, 2025-12, which gives
        // 2026-01.
        assertEquals("2026-01", nextMonth(activity, none, Arrays.asList("2025-12", "2025-09")));
        // When pending months exist, the key follows the latest pending one, 2025-08, and gives
        // 2025-09, even though 2025-11 is paid.
        assertEquals("2025-09", nextMonth(activity, Arrays.asList("2025-08", "2025-07"), Arrays.asList("2025-11")));

        // A device language with its own digits still gives keys in ASCII digits.
        Locale device = Locale.getDefault();
        // The device locale is restored in finally, so a failed assertion cannot leave later tests
        // running under bn-BD.
        Locale.setDefault(new Locale("bn", "BD"));
        try {
            assertEquals("2025-06", nextMonth(activity, none, none));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void submitWaitsForHistoryWhenMemberDetailsAreMissing() {
        String uid = signUp("karim@example.com", "123456", true);
        put("EttehadUserManage/" + uid, map("linkedManagerName", "M", "linkedMemberId", "8"));
        put("InvestmentInstructions/methods/b", map("name", "হ্যান্ড ক্যাশ", "number", "-"));
        // Member 8 has no details, so the submit button shows while the history still loads.
        InvestmentActivity activity = Robolectric.buildActivity(InvestmentActivity.class).create().get();
        // Only create has run. Main-looper tasks are then taken one at a time until the submit
        // button turns visible, so the click lands while the remaining loading work is still
        // queued.
        while (activity.findViewById(R.id.btn_submit_investment).getVisibility() != View.VISIBLE) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        RadioGroup group = activity.findViewById(R.id.payment_method_group);
        group.check(group.getChildAt(0).getId());
        click(activity, R.id.btn_submit_investment);
        // The click is refused with a toast because the next month has not been worked out yet.
        assertEquals("পরবর্তী মাস লোড হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন।", toast());
    }

    @Test
    public void detailsListTwelveMonthsLiveWithDialogCopyAndShare() {
        linkedMember();
        put("members/7/investments/2025-05", payment("2025-05-03 10:00:00", 1000L, "approved"));
        // Member 7 and manager M come from intent extras rather than from the account record.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvestmentDetailsActivity.class)
                .putExtra("memberId", "7").putExtra("managerName", "M");
        InvestmentDetailsActivity activity = start(InvestmentDetailsActivity.class, intent);

        assertEquals("নাম: Karim", text(activity, R.id.tvMemberName));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Twelve rows start at the first recorded month, 2025-05, and run through 2026-04.
        assertEquals(12, list.getAdapter().getItemCount());
        View may = row(activity, R.id.recyclerView, 0);
        assertEquals("পরিমাণ: 1500 ৳", text(may, R.id.tvAmount));
        assertEquals("শেষ ৩/৪ সংখ্যা: 789", text(may, R.id.tvTransactionId));
        assertEquals(View.VISIBLE, may.findViewById(R.id.btnViewDetails).getVisibility());
        // Row 1, for June, has no record yet and shows the unpaid status.
        assertEquals("বাকি", text(row(activity, R.id.recyclerView, 1), R.id.tvUnpaidStatus));
        assertEquals("মাস: মে ২০২৫", text(may, R.id.tvMonth));
        assertEquals("মাস: এপ্রিল ২০২৬", text(row(activity, R.id.recyclerView, 11), R.id.tvMonth));

        // A record written while the screen is open updates its row without reopening the screen.
        put("members/7/investments/2025-06", payment("2025-06-04 10:00:00", 2000L, "approved"));
        assertEquals(View.VISIBLE, row(activity, R.id.recyclerView, 1).findViewById(R.id.paidDetailsLayout).getVisibility());
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("bn", "BD"));
        try {
            // A record written while the locale is Bengali must still be matched to row 2 by its
            // month key.
            put("members/7/investments/2025-07", payment("2025-07-04 10:00:00", 3000L, "approved"));
            assertEquals(View.VISIBLE, row(activity, R.id.recyclerView, 2).findViewById(R.id.paidDetailsLayout).getVisibility());
        } finally {
            Locale.setDefault(device);
        }

        // The details dialog shows the name and the record's 2 points. Its copy button puts a text
        // block on the clipboard, closes this dialog and leaves another dialog showing.
        click(row(activity, R.id.recyclerView, 0), R.id.btnViewDetails);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("নাম: Karim", ((android.widget.TextView) details.findViewById(R.id.tvDetailsName)).getText().toString());
        assertEquals("অর্জন করা পয়েন্ট: 2 পয়েন্ট", ((android.widget.TextView) details.findViewById(R.id.tvDetailsPoints)).getText().toString());
        details.findViewById(R.id.btnCopy).performClick();
        idle();
        assertTrue(clip().startsWith("বিনিয়োগের বিস্তারিত:\nনাম: Karim\nসদস্য আইডি: 7\n"));
        assertTrue(!details.isShowing() && ShadowDialog.getLatestDialog().isShowing());

        click(row(activity, R.id.recyclerView, 1), R.id.btnViewDetails);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnShare).performClick();
        // Share starts a chooser. The text to share sits in the intent wrapped as EXTRA_INTENT and
        // includes the transaction digits.
        Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("শেষ ৩/৪ সংখ্যা: 789"));
        // Opening and closing a second instance with the same intent must leave no database
        // listeners attached.
        assertEquals(0, listenersLeft(InvestmentDetailsActivity.class, intent));
    }
}

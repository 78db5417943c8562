/*
 * Tests the balance display, instructions, payment methods and add-balance flow of
 * MemberAccountActivity, using data under EttehadUserManage/<uid>/MemberAccount and
 * InvestmentInstructions/EttehadMemberAccountAndBalance. A request passes through two dialogs: the
 * form, then the password dialog it opens, and both are reached as the latest alert dialog. With
 * the right password, one entry is written to paymentHistory, which onlyRequest checks and
 * returns.
 */
package com.pelvania.ettehad;

import static com.pelvania.ettehad.InvestmentActivityTest.clip;
import static com.pelvania.ettehad.InvestmentActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MemberAccountActivityTest extends AppTestBase {

    private static void type(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * The form's submit opens the password dialog, which is then the latest alert dialog. The
     * password is typed there and verified, with idle after each click so that the check and the
     * write finish.
     */
    private static void submitWithPassword(AlertDialog form, String password) {
        form.findViewById(R.id.btn_submit_request).performClick();
        idle();
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        type(passwordDialog, R.id.et_password, password);
        passwordDialog.findViewById(R.id.btn_verify_password).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyRequest(String uid) {
        // Entries are stored under generated keys, so the map is checked to hold exactly one entry
        // and its only value is returned. A missing history throws NullPointerException at size().
        Map<String, Object> history = (Map<String, Object>) read("EttehadUserManage/" + uid + "/MemberAccount/paymentHistory");
        assertEquals(1, history.size());
        return (Map<String, Object>) history.values().iterator().next();
    }

    @Test
    public void addsBalanceRequestWithLiveBalanceInstructionsAndMethods() {
        String uid = signUp("karim@example.com", "123456", true);
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 150);
        StringBuilder longText = new StringBuilder();
        // Forty lines of instructions are enough for the screen to collapse the text and show the
        // toggle.
        for (int i = 1; i <= 40; i++) longText.append("নির্দেশনা ").append(i).append('\n');
        put("InvestmentInstructions/EttehadMemberAccountAndBalance", map(
                "Instruction", longText.toString(),
                "Methods", map("a", map("name", "বিকাশ", "number", "01711111111"))));

        MemberAccountActivity activity = start(MemberAccountActivity.class);
        // The balance is shown with two decimals and the taka sign. 150 gives 150.00৳, and a later
        // write of 200.5 gives 200.50৳ without reopening the screen.
        assertEquals("150.00৳", text(activity, R.id.tv_balance_amount));
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 200.5);
        assertEquals("200.50৳", text(activity, R.id.tv_balance_amount));
        // A separate instance that is opened and closed must leave no listener behind, including
        // the one that follows the balance.
        assertEquals(0, listenersLeft(MemberAccountActivity.class));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_instruction_toggle).getVisibility());
        // Each tap flips the toggle's label between its two texts.
        click(activity, R.id.tv_instruction_toggle);
        assertEquals("কম দেখুন", text(activity, R.id.tv_instruction_toggle));
        click(activity, R.id.tv_instruction_toggle);
        assertEquals("আরো দেখুন...", text(activity, R.id.tv_instruction_toggle));

        Spinner methods = activity.findViewById(R.id.spinner_payment_method);
        // One configured method gives a count of 2, and position 1 is that method. Choosing it
        // shows its number, which the copy icon places on the clipboard.
        assertEquals(2, methods.getCount());
        methods.setSelection(1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_selected_number).getVisibility());
        assertEquals("01711111111", text(activity, R.id.tv_selected_number));
        click(activity, R.id.iv_copy_selected_number);
        assertEquals("01711111111", clip());
        assertEquals("নম্বর কপি করা হয়েছে: 01711111111", toast());

        click(activity, R.id.btn_add_balance);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.et_amount, "500");
        type(form, R.id.et_transaction_id, "TX9");
        type(form, R.id.et_last_digits, "4321");
        // For a mobile method the transaction id is stored as primaryId and the last digits as
        // secondaryId, with the amount as a number and status Pending. The form closes after
        // success.
        submitWithPassword(form, "123456");
        Map<String, Object> request = onlyRequest(uid);
        assertEquals("TX9", request.get("primaryId"));
        assertEquals("4321", request.get("secondaryId"));
        assertEquals("বিকাশ", request.get("paymentMethod"));
        assertEquals("সেন্ড মানি", request.get("paymentType"));
        assertEquals(500.0, ((Number) request.get("amount")).doubleValue(), 0);
        assertEquals("Pending", request.get("status"));
        assertEquals(false, form.isShowing());

        // Opening the history shows the new request with its status and transaction id.
        click(activity, R.id.tv_payment_history);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_container).getVisibility());
        View row = row(activity, R.id.rv_payment_history, 0);
        assertEquals("Pending", text(row, R.id.tv_status));
        assertEquals("ট্রানজেকশন: TX9", text(row, R.id.tv_transaction_id));
    }

    @Test
    public void addBalanceFormChecksFieldsDigitsBankAndPassword() {
        String uid = signUp("karim@example.com", "123456", true);
        MemberAccountActivity activity = start(MemberAccountActivity.class);
        click(activity, R.id.btn_add_balance);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View submit = form.findViewById(R.id.btn_submit_request);

        // The checks run in order: empty fields first, then the count of last digits, which must
        // be 3 or 4, so 43 is refused.
        submit.performClick();
        assertEquals("অনুগ্রহ করে সকল তথ্য পূরণ করুন।", toast());
        type(form, R.id.et_amount, "500");
        submit.performClick();
        assertEquals("অনুগ্রহ করে সকল তথ্য পূরণ করুন।", toast());
        type(form, R.id.et_transaction_id, "TX9");
        type(form, R.id.et_last_digits, "43");
        submit.performClick();
        assertEquals("শেষ ৩ বা ৪ ডিজিট সঠিকভাবে দিন।", toast());

        // A bank asks for account number and holder name instead of the last digits.
        form.findViewById(R.id.rb_islamic_bank).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_bank_fields).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.et_last_digits).getVisibility());
        submit.performClick();
        assertEquals("অনুগ্রহ করে সকল তথ্য পূরণ করুন।", toast());
        type(form, R.id.et_account_number, "20501234");
        type(form, R.id.et_account_holder_name, "Karim");
        // A lone dot passes the all-fields-filled check but is refused as an amount.
        type(form, R.id.et_amount, ".");
        submit.performClick();
        assertEquals("টাকার পরিমাণ সঠিক নয়।", toast());
        type(form, R.id.et_amount, "500");

        // A wrong password writes nothing and is reported by a toast. showedToast looks at every
        // toast shown, not only the latest.
        submitWithPassword(form, "654321");
        assertNull(read("EttehadUserManage/" + uid + "/MemberAccount/paymentHistory"));
        assertTrue(ShadowToast.showedToast("পাসওয়ার্ড ভুল হয়েছে।"));
        // The latest alert dialog is still the password dialog, so the right password is retried
        // there.
        type(ShadowAlertDialog.getLatestAlertDialog(), R.id.et_password, "123456");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_verify_password).performClick();
        idle();
        Map<String, Object> request = onlyRequest(uid);
        // For the bank, the account number becomes primaryId and the holder name becomes
        // secondaryId.
        assertEquals("20501234", request.get("primaryId"));
        assertEquals("Karim", request.get("secondaryId"));
        assertEquals("ইসলামী ব্যাংক", request.get("paymentMethod"));
    }
}

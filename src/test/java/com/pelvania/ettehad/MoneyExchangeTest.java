/*
 * Tests the money transfer screen, which sends balance out through a mobile wallet, a bank or to
 * another member, each after a confirm dialog and a password dialog. Option views pick the
 * channel, and the proceed button builds that channel's fields into a container that the helpers
 * address by tag. send, press and verify drive each step and then idle so that queued database and
 * sign-in work finishes. Wallet and bank transfers add a 1.5% charge to the deducted amount, a
 * member transfer adds none, and each success writes a Pending record under the member's history
 * path.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.Map;

public class MoneyExchangeTest extends AppTestBase {

    private String uid;
    /**
     * Built once per test from the signed-up uid; every balance write and check goes through it.
     */
    private String balancePath;

    @Before
    public void signedInMember() {
        uid = signUp("member@example.com", "123456", true);
        balancePath = "EttehadUserManage/" + uid + "/MemberAccount/balance";
    }

    /**
     * Form fields are added into the container at runtime, so they are found by tag rather than by
     * id.
     */
    private static void type(LinearLayout form, String tag, String value) {
        ((EditText) form.findViewWithTag(tag)).setText(value);
    }

    private static void send(LinearLayout form, String tag) {
        form.findViewWithTag(tag).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Clicks a button of the most recent alert dialog, then idles so the work it starts finishes.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Types the password into the newest dialog and submits it; only the sign-up password is
     * accepted.
     */
    private static void verify(String password) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_password)).setText(password);
        d.findViewById(R.id.btn_verify_password).performClick();
        idle();
    }

    private static double balanceAt(String path) {
        return ((Number) read(path)).doubleValue();
    }

    /**
     * Selects a channel and then proceeds, which fills the returned container with that channel's
     * fields.
     */
    private static LinearLayout openForm(MemberMoneyExchangeActivity a, int option) {
        click(a, option);
        click(a, R.id.btn_proceed_to_form);
        return a.findViewById(R.id.ll_dynamic_form_fields);
    }

    @Test
    public void sendsToBkashWithChargeAfterConfirmationAndPasswordThenShowsPendingInHistory() {
        put(balancePath, 1000);
        MemberMoneyExchangeActivity a = start(MemberMoneyExchangeActivity.class);
        assertEquals(String.format(Locale.getDefault(), "৳%.2f", 1000.0), text(a, R.id.tv_balance_amount));
        // Proceeding with no channel chosen only shows a toast.
        click(a, R.id.btn_proceed_to_form);
        assertEquals("অনুগ্রহ করে একটি মাধ্যম নির্বাচন করুন।", toast());

        LinearLayout form = openForm(a, R.id.op_bkash);
        assertEquals("বিকাশে পাঠান - ফর্ম", text(a, R.id.tv_form_title));
        type(form, "et_mfs_number", "01712345678");
        type(form, "et_amount", "200");
        // The form has its own password field besides the later password dialog.
        type(form, "et_password", "123456");
        send(form, "btn_mfs_send");
        assertEquals("ট্রান্সফার নিশ্চিতকরণ", title());
        // 200 plus a 1.5% charge of 3 is 203, the amount the confirm message quotes.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(String.format(Locale.getDefault(), "৳%.2f", 203.0)));
        press(AlertDialog.BUTTON_POSITIVE);
        verify("000000");
        // A wrong password is refused with a toast, and nothing is deducted.
        assertTrue(toast().startsWith("পাসওয়ার্ড"));
        assertEquals(1000.0, balanceAt(balancePath), 0);
        verify("123456");

        // 1000 - 203 = 797, so the charge is deducted along with the amount, while the record
        // stores only the 200 sent.
        assertEquals(797.0, balanceAt(balancePath), 1e-9);
        Map<?, ?> history = (Map<?, ?>) read("EttehadUserManage/" + uid + "/MoneyExchangeHistory");
        Map<?, ?> record = (Map<?, ?>) history.values().iterator().next();
        assertEquals("Ettehad Balance", record.get("fromAccount"));
        assertEquals("বিকাশে", record.get("toAccount"));
        assertEquals("01712345678", record.get("toNumber"));
        assertEquals(200.0, ((Number) record.get("amount")).doubleValue(), 0);
        assertEquals("Pending", record.get("status"));
        RecyclerView rv = a.findViewById(R.id.rv_exchange_history);
        click(a, R.id.tv_history_tab);
        later(100);
        assertEquals(1, rv.getChildCount());
        assertEquals("To: বিকাশে", text(rv.getChildAt(0), R.id.tv_exchange_to));
        assertEquals("Pending", text(rv.getChildAt(0), R.id.tv_exchange_status));
        // After success the dynamic form is emptied.
        assertEquals(0, form.getChildCount());
    }

    @Test
    public void formChecksChargeBoundaryAndBalanceAbort() {
        put(balancePath, 101.5);
        MemberMoneyExchangeActivity a = start(MemberMoneyExchangeActivity.class);
        LinearLayout form = openForm(a, R.id.op_islami_bank);
        type(form, "et_bank_account", "2050123");
        type(form, "et_account_holder", "Karim");
        type(form, "et_amount", "100");
        send(form, "btn_bank_send");
        // Checks run in order: amount and password first, then every bank field, then a positive
        // amount. Each failure stops at its own toast.
        assertEquals("অনুগ্রহ করে টাকার পরিমাণ ও পাসওয়ার্ড দিন।", toast());
        type(form, "et_password", "123456");
        send(form, "btn_bank_send");
        assertEquals("ব্যাংকের সব তথ্য পূরণ করুন।", toast());
        type(form, "et_branch_name", "Motijheel");
        type(form, "et_amount", "0");
        send(form, "btn_bank_send");
        assertEquals("টাকার পরিমাণ সঠিক নয়।", toast());

        // 100.01 + 1.5% is above 101.5: the insufficient-balance dialog offers to add balance.
        type(form, "et_amount", "100.01");
        // 100.01 × 1.015 ≈ 101.51, which is more than 101.5.
        send(form, "btn_bank_send");
        assertEquals("অপর্যাপ্ত ব্যালেন্স", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MemberAccountActivity", nextStarted());

        // 100 + 1.5% is exactly 101.5; the balance drops before the deduction: the transaction aborts.
        type(form, "et_amount", "100");
        send(form, "btn_bank_send");
        assertEquals("ট্রান্সফার নিশ্চিতকরণ", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // The verify click starts work that idle has not yet run. The balance drops to 101.49 in
        // between, so the deduction sees less than the 101.5 needed, shows the
        // insufficient-balance dialog and writes nothing.
        dialog().findViewById(R.id.btn_verify_password).performClick();
        ref(balancePath).setValue(101.49);
        idle();
        assertEquals("অপর্যাপ্ত ব্যালেন্স", title());
        assertEquals(101.49, balanceAt(balancePath), 1e-9);
        assertNull(read("EttehadUserManage/" + uid + "/MoneyExchangeHistory"));

        put(balancePath, 101.5);
        // The form keeps its values after the aborted attempt, so sending again reuses them.
        send(form, "btn_bank_send");
        press(AlertDialog.BUTTON_POSITIVE);
        verify("123456");
        // 100 × 1.015 = 101.5, which spends the balance down to exactly 0.
        assertEquals(0.0, balanceAt(balancePath), 1e-9);
        Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) read("EttehadUserManage/" + uid + "/MoneyExchangeHistory")).values().iterator().next();
        assertEquals("ইসলামি ব্যাংকে", record.get("toAccount"));
        assertEquals("Karim", record.get("receiverName"));
        assertEquals("Motijheel", record.get("branchName"));
    }

    @Test
    public void sendsToAnEttehadMemberFromTheExchangeOption() {
        put(balancePath, 500);
        MemberMoneyExchangeActivity exchange = start(MemberMoneyExchangeActivity.class);
        click(exchange, R.id.op_ettehad_member);
        // The member option opens a separate screen instead of a form.
        assertEquals("EttehadMemberTransferActivity", nextStarted());

        EttehadMemberTransferActivity a = start(EttehadMemberTransferActivity.class);
        assertEquals(String.format(Locale.getDefault(), "৳%.2f", 500.0), text(a, R.id.tv_balance_amount));
        ((EditText) a.findViewById(R.id.et_receiver_member_id)).setText("1024");
        click(a, R.id.btn_send);
        // A missing password and amount give the fill-all toast.
        assertEquals("অনুগ্রহ করে সব তথ্য পূরণ করুন।", toast());
        ((EditText) a.findViewById(R.id.et_password)).setText("123456");
        ((EditText) a.findViewById(R.id.et_amount)).setText("0");
        click(a, R.id.btn_send);
        assertEquals("টাকার পরিমাণ সঠিক নয়।", toast());
        ((EditText) a.findViewById(R.id.et_amount)).setText("500.01");
        click(a, R.id.btn_send);
        // With no charge, only amounts above the balance are refused: 500.01 against 500.
        assertEquals("আপনার ব্যালেন্স যথেষ্ট নয়।", toast());

        // No charge: the whole balance can be sent.
        ((EditText) a.findViewById(R.id.et_amount)).setText("500");
        click(a, R.id.btn_send);
        assertEquals("ট্রান্সফার নিশ্চিতকরণ", title());
        press(AlertDialog.BUTTON_POSITIVE);
        verify("123456");
        assertEquals(0.0, balanceAt(balancePath), 1e-9);
        // The transfer screen closes after success.
        assertTrue(a.isFinishing());
        RecyclerView rv = exchange.findViewById(R.id.rv_exchange_history);
        // The exchange screen, still alive, picks up the new record in its history list.
        assertEquals(1, rv.getAdapter().getItemCount());
        Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) read("EttehadUserManage/" + uid + "/MoneyExchangeHistory")).values().iterator().next();
        assertEquals("ইত্তেহাদ সদস্যকে", record.get("toAccount"));
        assertEquals("1024", record.get("toNumber"));
        assertEquals("Pending", record.get("status"));
    }
}

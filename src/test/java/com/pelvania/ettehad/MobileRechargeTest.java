/*
 * Exercises the member mobile recharge screen: operator detection from the number prefix, amount
 * limits with a 1% cashback, the banner, recent history, and the confirm-then-password flow that
 * deducts from the balance and stores a request. Each test signs up a member first, seeds the
 * balance and history under that member's path, then fills the two fields and clicks through the
 * dialogs. It calls idle after each step so pending database and sign-in work completes before the
 * next check. Balance writes made while dialogs are open check that the deduction uses the balance
 * current at that moment.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MobileRechargeTest extends AppTestBase {

    /**
     * Id of the member signed up before each test; every seeded and read path is built from it.
     */
    private String uid;

    @Before
    public void signedInMember() {
        // The device plays the success sound; Robolectric's player needs to be told it is media.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo());
        // The password given here is the only one the password dialog later accepts.
        uid = signUp("member@example.com", "123456", true);
    }

    /**
     * Builds a recharge record with the fields the history list reads. The transaction id is
     * derived from the number so that each seeded record differs.
     */
    private static Map<String, Object> recharge(String number, long timestamp) {
        Map<String, Object> r = new HashMap<>();
        r.put("operator", "রবি");
        r.put("number", number);
        r.put("amount", 50);
        r.put("rechargeType", "প্রিপেইড");
        r.put("status", "Success");
        r.put("timestamp", timestamp);
        r.put("transactionId", "t" + number);
        r.put("commissionAmount", 0.5);
        return r;
    }

    private static void fill(MemberMobileRechargeActivity a, String number, String amount) {
        ((EditText) a.findViewById(R.id.et_mobile_number)).setText(number);
        ((EditText) a.findViewById(R.id.et_amount)).setText(amount);
    }

    /**
     * Formats with the default locale and two decimals so the expected text matches the screen's
     * own formatting of the cashback.
     */
    private static String cashback(double v) {
        return String.format(Locale.getDefault(), "আপনার ক্যাশবেক %.2f৳", v);
    }

    @Test
    public void rechargesAfterConfirmationAndPasswordWithCashbackHistoryAndBanner() {
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 1000.5);
        long now = System.currentTimeMillis();
        // Two past recharges are seeded, 31 and 29 days old. The history later shows only the
        // 29-day one, so the screen's window lies between those two ages.
        ref("EttehadUserManage/" + uid + "/MobileRecharge").push().setValue(recharge("01811111111", now - TimeUnit.DAYS.toMillis(31)));
        ref("EttehadUserManage/" + uid + "/MobileRecharge").push().setValue(recharge("01822222222", now - TimeUnit.DAYS.toMillis(29)));
        put("Banners/MobileRechargeBanner/title", "ঈদ অফার");
        put("Banners/MobileRechargeBanner/image", "https://example.com/b.png");

        MemberMobileRechargeActivity a = start(MemberMobileRechargeActivity.class);
        // The banner opens as an alert dialog when the screen starts and must close by itself
        // after 5 seconds of clock time.
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ঈদ অফার", ((android.widget.TextView) banner.findViewById(R.id.tv_banner_title)).getText().toString());
        later(5000);
        assertFalse(banner.isShowing());

        assertEquals(String.format(Locale.getDefault(), "৳%.2f", 1000.5), text(a, R.id.tv_current_balance));
        RecyclerView history = a.findViewById(R.id.rv_recharge_history);
        assertEquals(1, history.getAdapter().getItemCount());

        fill(a, "01712345678", "500");
        // The 017 prefix maps to the same operator as 013 in the other test.
        assertEquals("গ্রামীণ", text(a, R.id.tv_operator_name));
        // 1% of 500 is 5, which is shown as the cashback under the amount.
        assertEquals(cashback(5), text(a, R.id.tv_amount_error));
        click(a, R.id.btn_recharge);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // A top-up arrives while the dialogs are open; the recharge deducts from the new balance.
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 1500.5);
        // The balance was raised to 1500.5 before confirming, so the expected result is 1500.5 -
        // (500 - 5) = 1005.5, not 1000.5 - 495.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("654321");
        password.findViewById(R.id.btn_verify_password).performClick();
        idle();
        // A wrong password shows a toast and leaves the dialog open for the second, correct
        // attempt.
        assertEquals("ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।", toast());
        ((EditText) password.findViewById(R.id.et_password)).setText("123456");
        password.findViewById(R.id.btn_verify_password).performClick();
        idle();

        assertEquals(1500.5 - 495, ((Number) read("EttehadUserManage/" + uid + "/MemberAccount/balance")).doubleValue(), 1e-9);
        Map<?, ?> all = (Map<?, ?>) read("EttehadUserManage/" + uid + "/MobileRecharge");
        // The three records are the two seeded ones plus the new request.
        assertEquals(3, all.size());
        Map<?, ?> written = null;
        for (Object r : all.values()) if ("01712345678".equals(((Map<?, ?>) r).get("number"))) written = (Map<?, ?>) r;
        assertEquals("গ্রামীণ", written.get("operator"));
        assertEquals(500.0, ((Number) written.get("amount")).doubleValue(), 0);
        assertEquals(5.0, ((Number) written.get("commissionAmount")).doubleValue(), 0);
        assertEquals("প্রিপেইড", written.get("rechargeType"));
        // The new request is written as Processing, with the 5 cashback stored as
        // commissionAmount.
        assertEquals("Processing", written.get("status"));
        click(a, R.id.tv_recharge_history);
        // The history tab is laid out after a short delay. It then holds the new request and the
        // 29-day record, newest first.
        later(100);
        assertEquals(2, history.getChildCount());
        assertEquals("01712345678", ((android.widget.TextView) history.getChildAt(0).findViewById(R.id.tv_recharge_number)).getText().toString());
        assertEquals("রিচার্জ রিকোয়েস্ট সফলভাবে পাঠানো হয়েছে।", ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_success_message)).getText().toString());
        // After success the number field is cleared.
        assertEquals("", text(a, R.id.et_mobile_number));
    }

    @Test
    public void operatorByPrefixAmountLimitsCashbackAndBalanceCheck() {
        // This balance is 0.01 less than the 495 that a 500 recharge costs, so the first 500
        // attempt is refused.
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 494.99);
        MemberMobileRechargeActivity a = start(MemberMobileRechargeActivity.class);
        // Each prefix is typed alone with an empty amount. 012 gives the wrong-number label, and a
        // bare 01 leaves the default label.
        String[][] prefixes = {{"013", "গ্রামীণ"}, {"019", "বাংলালিংক"}, {"014", "বাংলালিংক"}, {"015", "টেলিটক"},
                {"018", "রবি"}, {"016", "এয়ারটেল"}, {"012", "নাম্বার ভুল"}, {"01", "রিচার্জ"}};
        for (String[] p : prefixes) {
            fill(a, p[0], "");
            assertEquals(p[0], p[1], text(a, R.id.tv_operator_name));
        }

        // An 012 number and a 10-digit number both fail validation with the same form toast.
        fill(a, "01212345678", "100");
        click(a, R.id.btn_recharge);
        assertEquals("ফর্মের তথ্যগুলো সঠিকভাবে পূরণ করুন।", toast());

        fill(a, "0171234567", "100");
        click(a, R.id.btn_recharge);
        assertEquals("ফর্মের তথ্যগুলো সঠিকভাবে পূরণ করুন।", toast());

        // 19.99 is below the 20 minimum and 5000.01 is above the 5000 maximum. Both show the limit
        // in the error line and block the recharge.
        fill(a, "01712345678", "19.99");
        assertEquals("২০ টাকার নিচে রিচার্জ করা যাবে না।", text(a, R.id.tv_amount_error));
        click(a, R.id.btn_recharge);
        assertEquals("ফর্মের তথ্যগুলো সঠিকভাবে পূরণ করুন।", toast());
        fill(a, "01712345678", "5000.01");
        assertEquals("সর্বোচ্চ ৫০০০ টাকা পর্যন্ত রিচার্জ করা যাবে।", text(a, R.id.tv_amount_error));
        // At the limits the cashback is exactly 1%: 0.2 for 20 and 50 for 5000.
        fill(a, "01712345678", "20");
        assertEquals(cashback(0.2), text(a, R.id.tv_amount_error));
        fill(a, "01712345678", "5000");
        assertEquals(cashback(50), text(a, R.id.tv_amount_error));

        // 500 costs 495 after the 1% cashback: 494.99 is short, 495 is enough.
        fill(a, "01712345678", "500");
        click(a, R.id.btn_recharge);
        assertEquals("অপর্যাপ্ত ব্যালেন্স", shadowTitle());
        // Accepting the insufficient-balance dialog opens the account screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("MemberAccountActivity", nextStarted());

        a = start(MemberMobileRechargeActivity.class);
        // The balance is written after the new screen starts, so the exact 495 must reach the
        // screen while it is open. A cost equal to the balance is accepted.
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 495);
        fill(a, "01712345678", "500");
        click(a, R.id.btn_recharge);
        assertEquals("রিচার্জ নিশ্চিত করুন", shadowTitle());
        // No screen is opened this time because the confirm dialog appears instead.
        assertNull(nextStarted());

        // Spent elsewhere while the dialogs are open: nothing is deducted and no request stays.
        put("EttehadUserManage/" + uid + "/MemberAccount/balance", 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("123456");
        password.findViewById(R.id.btn_verify_password).performClick();
        idle();
        assertEquals("ব্যালেন্স আপডেট ব্যর্থ।", toast());
        // The failed update leaves the lowered balance untouched and writes no recharge record.
        assertEquals(100.0, ((Number) read("EttehadUserManage/" + uid + "/MemberAccount/balance")).doubleValue(), 0);
        assertNull(read("EttehadUserManage/" + uid + "/MobileRecharge"));
    }

    private static String shadowTitle() {
        // Reads the title of the most recent alert dialog through its Robolectric shadow.
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}

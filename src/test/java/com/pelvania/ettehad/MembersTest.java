/*
 * Drives the member details, member list and points ranking screens against seeded database paths
 * and checks what their views show. Each test writes records with put, starts a screen through the
 * shared base, and reads text from views or from list rows that rows lays out by hand. The details
 * test also checks the not-found path and a screen destroyed before its data arrives. The rank
 * test advances the clock so that its dialog appears.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MembersTest extends AppTestBase {

    /** The texts of one view in each row the list lays out. */
    private static List<String> rows(RecyclerView list, int id) {
        // The list has no child views until it is measured and laid out, so it gets a fixed 1080
        // by 5000 pixel size. Only rows that fit in that height are read, which is ample for the
        // few rows these tests seed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with the given id; a missing view or another view type
            // fails the test with an exception.
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static MemberDetailsActivity details(String managerName, String memberId) {
        // The screen finds the record under that manager from these two extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberDetailsActivity.class)
                .putExtra("managerName", managerName).putExtra("memberId", memberId);
        return start(MemberDetailsActivity.class, intent);
    }

    @Test
    public void detailsShowProfileLinkedUserAndYearSummary() {
        // The birthday is set exactly 24 years before today, so the age reads 24 years, 0 months,
        // 0 days whenever the test runs.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -24);
        put("managers/Karim/members/101", map("name", "Rahim Uddin", "memberId", "101", "phone", "01711111111",
                "address", "Dhaka", "amount", "500", "imageUrl", "https://example.com/101.png"));
        // Two months carry an amount of 500 and one carries only points. With a monthly amount of
        // 500 the summary expects a target of 12 × 500 = 6000, 1000 collected, 5000 remaining, 2
        // months paid and 10 due, so the month without an amount is not counted as paid.
        put("members/101/investments", map("2025-05", map("amount", "500", "pointsEarned", 3),
                "2025-06", map("amount", "500", "pointsEarned", 2), "2025-07", map("pointsEarned", 1), "totalPoints", 6));
        // 15 June 2025, 12:00 UTC
        put("EttehadUserManage/u1", map("username", "rahim", "email", "rahim@example.com", "ettehadMemberId", "101",
                "ettehadMemberBirthday", String.format(Locale.US, "%1$td-%1$tm-%1$tY", born),
                "timestamp", 1749988800000L, "emailVerificationStatus", "Verified"));
        MemberDetailsActivity a = details("Karim", "101");

        assertEquals("Rahim Uddin", text(a, R.id.memberName));
        assertEquals("সদস্য আইডি: 101", text(a, R.id.memberId));
        assertEquals("মোবাইল: 01711111111", text(a, R.id.memberPhone));
        assertEquals("ঠিকানা: Dhaka", text(a, R.id.memberAddress));
        assertEquals("ইউজার নাম: rahim", text(a, R.id.UserName));
        assertEquals("ইমেল: rahim@example.com", text(a, R.id.user_email));
        assertEquals("ইমেল স্ট্যাটাস: Verified", text(a, R.id.email_verification_status));
        assertEquals("আপনার বয়স: ২৪ বছর ০ মাস ০ দিন", text(a, R.id.UserAge));
        // The day is matched by any two characters while the month and year are fixed, and the
        // actual text is passed as the failure message.
        assertTrue(text(a, R.id.account_opening_date), text(a, R.id.account_opening_date).matches("অ্যাকাউন্ট খোলার তারিখ: .. জুন, ২০২৫ইং"));
        assertEquals("১২ মাসে টার্গেট: ৬০০০ ৳", text(a, R.id.tvTargetAmount));
        assertEquals("১২ মাসে মোট আদায়: ১০০০ ৳", text(a, R.id.tvTotalCollectedAmount));
        assertEquals("১২ মাসে মোট বাকি: ৫০০০ ৳", text(a, R.id.tvRemainingAmount));
        assertEquals("মোট আদায়: ২ মাস", text(a, R.id.tvCollectedMonths));
        assertEquals("মোট বাকি: ১০ মাস", text(a, R.id.tvRemainingMonths));
        // The expected 6 equals both the stored totalPoints and the sum of the three monthly
        // entries.
        assertEquals("মোট অর্জনকৃত পয়েন্ট: ৬ পয়েন্ট", text(a, R.id.tvTotalPoints));
        assertEquals(View.VISIBLE, a.findViewById(R.id.investmentSummaryCard).getVisibility());

        // A member missing under the manager closes the screen.
        a = details("Karim", "999");
        assertEquals("সদস্যের ডেটা পাওয়া যায়নি।", toast());
        assertTrue(a.isFinishing());

        // Closed before the member arrives: the late answer starts no image load for the closed screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberDetailsActivity.class)
                .putExtra("managerName", "Karim").putExtra("memberId", "101");
        // The controller runs the whole lifecycle through destroy before idle delivers the queued
        // database answer, so the test passes only if that late answer is handled without
        // throwing.
        Robolectric.buildActivity(MemberDetailsActivity.class, intent).create().start().resume().pause().stop().destroy();
        idle();
    }

    @Test
    public void listShowsAllManagersMembersByNumericIdAndSearches() {
        // The second member under manager B has no memberId and must neither count nor appear.
        put("managers/A/members", map("x", map("name", "Zaman", "memberId", "M-100"), "y", map("name", "Rahim", "memberId", "M-012")));
        put("managers/B/members", map("z", map("name", "Karim", "memberId", "M-7"), "w", map("name", "No id")));
        MemberListActivity a = start(MemberListActivity.class);
        RecyclerView list = a.findViewById(R.id.recyclerViewMembers);
        SearchView search = a.findViewById(R.id.searchView);

        // Three of the four seeded members carry an id, so the count is 3.
        assertEquals("মোট সদস্য সংখ্যা: 3 জন", text(a, R.id.totalMemberCount));
        // Rows are ordered by the number after the prefix (7, 12, 100), not by the string, which
        // would put M-012 first.
        assertEquals(Arrays.asList("Karim", "Rahim", "Zaman"), rows(list, R.id.tv_member_name));
        assertEquals(Arrays.asList("আইডি: M-7", "আইডি: M-012", "আইডি: M-100"), rows(list, R.id.tv_member_id));

        // Search ignores case on names: RAH finds only Rahim.
        search.setQuery("RAH", false);
        assertEquals(Arrays.asList("Rahim"), rows(list, R.id.tv_member_name));
        // Search also matches ids: 100 occurs only in M-100.
        search.setQuery("100", false);
        assertEquals(Arrays.asList("Zaman"), rows(list, R.id.tv_member_name));
        search.setQuery("xyz", false);
        assertEquals(0, rows(list, R.id.tv_member_name).size());
        // An empty result shows a toast as well as clearing the rows.
        assertEquals("কোন সদস্য খুঁজে পাওয়া যায়নি।", toast());

        // A write after the screen is open shows that it keeps listening. M-050 takes its place by
        // number, 50, between 12 and 100, and the count rises to 4.
        put("managers/B/members/v", map("name", "Hasan", "memberId", "M-050"));
        assertEquals("মোট সদস্য সংখ্যা: 4 জন", text(a, R.id.totalMemberCount));
        assertEquals(Arrays.asList("Karim", "Rahim", "Hasan", "Zaman"), rows(list, R.id.tv_member_name));
        // listenersLeft comes from the shared base and must report 0 for this screen class.
        assertEquals(0, listenersLeft(MemberListActivity.class));
    }

    @Test
    public void rankOrdersMembersByPointsAndShowsUsersRank() {
        // The signed-in account is linked to member 103, whose points and rank the dialog reports.
        String uid = signUp("zaman@example.com", "123456", true);
        put("EttehadUserManage/" + uid + "/linkedMemberId", "103");
        put("managers/A/members", map("a", map("name", "Rahim", "memberId", "101"), "b", map("name", "Karim", "memberId", "102")));
        // Member 101 is listed under both managers and 104 has no investment record, so three rows
        // are expected.
        put("managers/B/members", map("c", map("name", "Zaman", "memberId", "103"), "d", map("name", "Rahim again", "memberId", "101"),
                "e", map("name", "No record", "memberId", "104")));
        put("members/101/investments/totalPoints", 5);
        // Member 102 has no totalPoints, and its two entries, one stored as the string "3", add up
        // to 7.
        put("members/102/investments", map("m1", map("pointsEarned", 4), "m2", map("pointsEarned", "3")));
        // Member 103 stores a totalPoints of 0 yet ranks with 6 from its single entry, while 101
        // has only totalPoints and ranks with 5.
        put("members/103/investments", map("totalPoints", 0, "m1", map("pointsEarned", 6)));
        UserRankActivity a = start(UserRankActivity.class);
        RecyclerView list = a.findViewById(R.id.rvUserRank);

        // Rows run from most points to fewest (7, 6, 5), and the duplicated 101 is shown once.
        assertEquals(Arrays.asList("Rank: 1", "Rank: 2", "Rank: 3"), rows(list, R.id.tvRank));
        assertEquals(Arrays.asList("Karim", "Zaman", "Rahim"), rows(list, R.id.tvName));
        assertEquals(Arrays.asList("মোট পয়েন্ট: 7", "মোট পয়েন্ট: 6", "মোট পয়েন্ট: 5"), rows(list, R.id.tvPoints));

        // Advancing the clock 12 seconds lets the rank dialog appear.
        later(12000);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString();
        assertTrue(message, message.startsWith("প্রিয় Zaman!\nআপনার বর্তমান মোট পয়েন্ট: 6\n এবং আপনার র‍্যাঙ্ক হলো: 2\n"));
        assertTrue(message.endsWith("Thank you ❤️"));

        // Left before the reads finish: no dialog comes up for the closed screen.
        int shown = ShadowDialog.getShownDialogs().size();
        // This screen is destroyed before idle runs its reads, so the shown-dialog count taken
        // just before must stay the same.
        Robolectric.buildActivity(UserRankActivity.class).create().start().resume().pause().stop().destroy();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

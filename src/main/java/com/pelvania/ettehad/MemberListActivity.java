/*
 * Shows every member held under any manager in the database as one list sorted by member ID
 * number, with a total count and a search box. onCreate finds the views and binds the adapter to
 * memberList, then loadAllMembers attaches a listener that rebuilds allMembersList whenever the
 * data changes. The search box filters allMembersList into memberList. The two lists are shared
 * state: allMembersList is the full sorted set, and memberList is what the adapter displays.
 */
package com.pelvania.ettehad;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MemberListActivity extends AppCompatActivity {

    private static final String TAG = "MemberListActivity";
    private DatabaseReference managersDbRef;
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    /**
     * The same instance is handed to the adapter, so it is only cleared and refilled, never
     * reassigned; a new list would leave the adapter showing the old one.
     */
    private List<Member> memberList;
    /**
     * The full, sorted result of the last data change; searches always filter from this list, not
     * from memberList.
     */
    private List<Member> allMembersList;
    private TextView totalMemberCountTextView;
    private SearchView searchView;
    private LottieAnimationView lottieAnimationView;
    /**
     * Kept so onDestroy can detach the exact listener that loadAllMembers registered.
     */
    private ValueEventListener managersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);

        managersDbRef = FirebaseDatabase.getInstance().getReference("managers");
        recyclerView = findViewById(R.id.recyclerViewMembers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberList = new ArrayList<>();
        allMembersList = new ArrayList<>();

        adapter = new MemberListAdapter(memberList);
        recyclerView.setAdapter(adapter);

        totalMemberCountTextView = findViewById(R.id.totalMemberCount);
        searchView = findViewById(R.id.searchView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        loadAllMembers();
        setupSearchView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on loadAllMembers having run in onCreate; without removal the listener would keep
        // calling back into a destroyed activity.
        managersDbRef.removeEventListener(managersListener);
    }

    private void loadAllMembers() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        // The list stays hidden behind the animation until the first snapshot arrives.
        recyclerView.setVisibility(View.GONE);
        // This listener stays attached until onDestroy and fires again on every change under
        // "managers", so each call rebuilds the whole list from scratch.
        managersListener = managersDbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so a repeated callback does not append duplicates to the previous
                // result.
                allMembersList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot managerSnapshot : snapshot.getChildren()) {
                        DataSnapshot membersSnapshot = managerSnapshot.child("members");
                        if (membersSnapshot.exists()) {
                            for (DataSnapshot memberSnapshot : membersSnapshot.getChildren()) {
                                String name = memberSnapshot.child("name").getValue(String.class);
                                String memberId = memberSnapshot.child("memberId").getValue(String.class);
                                String imageUrl = memberSnapshot.child("imageUrl").getValue(String.class);
                                // Members missing a name or memberId are skipped, so filterList
                                // and the comparator can rely on both being non-null; imageUrl may
                                // still be null.
                                if (name != null && memberId != null) {
                                    Member member = new Member(name, memberId, imageUrl);
                                    allMembersList.add(member);
                                }
                            }
                        }
                    }
                    // Orders members by the digits in memberId, compared as numbers of any length.
                    // For example, "M-012" becomes 12 and "M-100" becomes 100, so 12 sorts first.
                    // IDs with no digits come after all others, in plain string order among
                    // themselves.
                    Collections.sort(allMembersList, new Comparator<Member>() {
                        @Override
                        public int compare(Member m1, Member m2) {
                            String digits1 = m1.getMemberId().replaceAll("[^0-9]", "");
                            String digits2 = m2.getMemberId().replaceAll("[^0-9]", "");
                            // Exactly one side has digits here, and that side sorts first.
                            if (digits1.isEmpty() != digits2.isEmpty()) return digits1.isEmpty() ? 1 : -1;
                            try {
                                // BigInteger is used so digit runs longer than a long can hold
                                // still compare correctly instead of overflowing.
                                return new BigInteger(digits1).compareTo(new BigInteger(digits2));
                            } catch (NumberFormatException e) {
                                // Neither ID has digits.
                                return m1.getMemberId().compareTo(m2.getMemberId());
                            }
                        }
                    });
                    // Any search text is not reapplied, so after each change the adapter shows the
                    // full sorted list.
                    memberList.clear();
                    memberList.addAll(allMembersList);
                    adapter.notifyDataSetChanged();
                    // The total counts allMembersList, so it stays the full number of members
                    // while a search narrows the visible rows.
                    updateTotalMemberCount();
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    // With nothing left, for example after every manager is deleted, the list and
                    // the total are emptied too.
                    memberList.clear();
                    adapter.notifyDataSetChanged();
                    updateTotalMemberCount();
                    Log.d(TAG, "No managers found.");
                    Toast.makeText(MemberListActivity.this, "কোন ম্যানেজার বা সদস্য পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
                }
                // Reached on both branches, so the animation is hidden whether or not members were
                // found.
                lottieAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to load members: " + error.getMessage());
                Toast.makeText(MemberListActivity.this, "ডেটা লোড করতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
                // Only the animation is hidden; the list keeps the visibility it had before.
                lottieAnimationView.setVisibility(View.GONE);
            }
        });
    }

    private void updateTotalMemberCount() {
        // The number is formatted with the device locale, so its digits follow that locale's
        // symbols.
        String countText = String.format(Locale.getDefault(), "মোট সদস্য সংখ্যা: %d জন", allMembersList.size());
        totalMemberCountTextView.setText(countText);
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterList(newText);
                return true;
            }
        });
    }

    /**
     * Matches the text as a case-insensitive substring of either the name or the memberId, keeping
     * the sorted order of allMembersList. An empty text matches every member, because every string
     * contains "", which restores the full list when the box is cleared. For example, "12" matches
     * both "M-012" and "M-120".
     */
    private void filterList(String text) {
        List<Member> filteredList = new ArrayList<>();
        for (Member member : allMembersList) {
            if (member.getName().toLowerCase().contains(text.toLowerCase()) ||
                    member.getMemberId().toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(member);
            }
        }
        memberList.clear();
        memberList.addAll(filteredList);
        adapter.notifyDataSetChanged();

        // The no-result message appears only for a real query, never when the box is emptied.
        if (filteredList.isEmpty() && !text.isEmpty()) {
            Toast.makeText(this, "কোন সদস্য খুঁজে পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Builds a points leaderboard of every member listed under any manager and shows where the
 * signed-in user stands. Loading is a chain of one-shot database reads, each started from the
 * previous callback: the user's record gives the linked member id, the managers node gives names
 * and images, and the members node gives points. Any failed read or empty result ends in the
 * no-data view.
 */
package com.pelvania.ettehad;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRankActivity extends AppCompatActivity {

    private RecyclerView rvUserRank;
    private ProgressBar progressBar;
    private TextView tvNoData;

    private UserRankAdapter adapter;
    /**
     * The adapter holds this same list, so rows change by filling and sorting it and then
     * notifying, not by handing over a new list.
     */
    private final List<UserRankMember> allMembers = new ArrayList<>();
    /**
     * Read from the user's linkedMemberId; when that is absent it stays null, and then no row is
     * highlighted and no rank dialog opens.
     */
    private String currentUserMemberId;

    private DatabaseReference userManageRef;
    private DatabaseReference managersRef;
    private DatabaseReference membersRef;

    private MediaPlayer mediaPlayer;
    private AlertDialog rankDialog;
    /**
     * Runs both the typing steps and the 15-second auto-dismiss, so the one
     * removeCallbacksAndMessages in onDestroy stops all of them.
     */
    private final Handler dialogHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_rank);

        rvUserRank = findViewById(R.id.rvUserRank);
        progressBar = findViewById(R.id.progressBar);
        tvNoData = findViewById(R.id.tvNoData);

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        userManageRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage").child(userId);
        managersRef = FirebaseDatabase.getInstance().getReference("managers");
        membersRef = FirebaseDatabase.getInstance().getReference("members");

        rvUserRank.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty id; the real one is set before the list is first filled, so the
        // highlight is in place when rows bind.
        adapter = new UserRankAdapter(this, allMembers, "");
        rvUserRank.setAdapter(adapter);

        loadCurrentUserMemberId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (rankDialog != null && rankDialog.isShowing()) {
            rankDialog.dismiss();
        }
        dialogHandler.removeCallbacksAndMessages(null);
    }

    private void loadCurrentUserMemberId() {
        progressBar.setVisibility(View.VISIBLE);
        userManageRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    currentUserMemberId = snapshot.child("linkedMemberId").getValue(String.class);
                    // Leave the adapter's empty id in place when no link exists.
                    if (currentUserMemberId != null) {
                        adapter.setCurrentUserMemberId(currentUserMemberId);
                    }
                }
                // Runs whether or not a linked id was found, so users without one still see the
                // full ranking.
                loadAllMembersFromAllManagers();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                showNoData();
            }
        });
    }

    private void loadAllMembersFromAllManagers() {
        managersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // With no managers node there is nothing to rank; showNoData also hides the
                // progress bar.
                if (!snapshot.exists()) {
                    showNoData();
                    return;
                }

                List<String> memberIds = new ArrayList<>();
                Map<String, UserRankMember> tempMemberMap = new HashMap<>();

                // Walks managers/<manager>/members/<entry>; an entry without memberId is skipped.
                for (DataSnapshot managerSnap : snapshot.getChildren()) {
                    for (DataSnapshot memberSnap : managerSnap.child("members").getChildren()) {
                        String memberId = memberSnap.child("memberId").getValue(String.class);
                        // A member listed under two managers is kept once, with the name and image
                        // from the first manager seen; memberIds keeps that first-seen order.
                        if (memberId != null && !tempMemberMap.containsKey(memberId)) {
                            UserRankMember member = new UserRankMember();
                            member.setMemberId(memberId);
                            member.setName(memberSnap.child("name").getValue(String.class));
                            member.setImageUrl(memberSnap.child("imageUrl").getValue(String.class));
                            tempMemberMap.put(memberId, member);
                            memberIds.add(memberId);
                        }
                    }
                }

                loadPointsForMembers(memberIds, tempMemberMap);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                showNoData();
            }
        });
    }

    private void loadPointsForMembers(List<String> memberIds, Map<String, UserRankMember> tempMemberMap) {
        if (memberIds.isEmpty()) {
            showNoData();
            return;
        }

        membersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so a second run of this callback does not add every member twice.
                allMembers.clear();
                for (String memberId : memberIds) {
                    DataSnapshot memberSnap = snapshot.child(memberId);
                    // Members with no record under members are left out of the ranking.
                    if (memberSnap.exists()) {
                        long totalPoints = 0;

                        // প্রথমে "totalPoints" থেকে ডেটা আনো
                        DataSnapshot totalPointsSnap = memberSnap.child("investments").child("totalPoints");
                        if (totalPointsSnap.exists()) {
                            try {
                                // Any exception here leaves totalPoints at 0, which sends the
                                // member to the summing fallback below.
                                totalPoints = totalPointsSnap.getValue(Long.class);
                            } catch (Exception e) {
                                // Parsing error
                            }
                        }

                        // যদি "totalPoints" পাওয়া না যায় বা শূন্য হয়, তবে সমস্ত পয়েন্ট যোগ করে হিসাব করবে
                        if (totalPoints == 0) {
                            // Fallback sums pointsEarned over every child of investments, stored
                            // as a number or a numeric string: entries of 30 and "20" give 50. The
                            // totalPoints child has no pointsEarned and adds nothing; "12.5" fails
                            // parseLong and is skipped.
                            DataSnapshot investmentsSnap = memberSnap.child("investments");
                            if (investmentsSnap.exists()) {
                                for (DataSnapshot investmentSnap : investmentsSnap.getChildren()) {
                                    Object pointsValue = investmentSnap.child("pointsEarned").getValue();
                                    if (pointsValue != null) {
                                        try {
                                            totalPoints += Long.parseLong(String.valueOf(pointsValue));
                                        } catch (NumberFormatException e) {
                                            // Ignore parsing error
                                        }
                                    }
                                }
                            }
                        }

                        UserRankMember member = tempMemberMap.get(memberId);
                        if (member != null) {
                            member.setTotalPoints(totalPoints);
                            allMembers.add(member);
                        }
                    }
                }
                sortAndDisplayMembers();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                showNoData();
            }
        });
    }

    private void sortAndDisplayMembers() {
        if (allMembers.isEmpty()) {
            showNoData();
            return;
        }

        // Descending: comparing m2 to m1 puts 120 before 80. Collections.sort is stable, so equal
        // totals keep the order members were first found.
        Collections.sort(allMembers, (m1, m2) -> Long.compare(m2.getTotalPoints(), m1.getTotalPoints()));

        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        tvNoData.setVisibility(View.GONE);
        rvUserRank.setVisibility(View.VISIBLE);

        UserRankMember currentUser = null;
        int userRank = -1;
        // This 1-based position matches the "Rank:" number the adapter shows for the same row,
        // since both read the same sorted list.
        for (int i = 0; i < allMembers.size(); i++) {
            if (allMembers.get(i).getMemberId().equals(currentUserMemberId)) {
                currentUser = allMembers.get(i);
                userRank = i + 1;
                break;
            }
        }

        if (currentUser != null) {
            showUserRankDialog(currentUser.getName(), currentUser.getTotalPoints(), userRank);
        }
    }

    private void showUserRankDialog(String name, long points, int rank) {
        // The reads may finish after the user has left; a destroyed screen has no window for the
        // dialog, and onDestroy has already run, so nothing would release the player.
        if (isDestroyed()) return;
        // MediaPlayer.create returns null when the sound cannot be prepared; the dialog still
        // opens without it.
        mediaPlayer = MediaPlayer.create(this, R.raw.success);
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // Releasing and nulling on completion leaves nothing for onDestroy to release once the
            // sound has finished.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_user_rank_info, null);
        builder.setView(dialogView);

        TextView tvDialogMessage = dialogView.findViewById(R.id.tv_dialog_message);

        // Bengali Text
        String rankText = String.valueOf(rank);
        String pointsText = String.valueOf(points);
        String fullMessage = "প্রিয় " + name + "!\n" +
                "আপনার বর্তমান মোট পয়েন্ট: " + pointsText + "\n এবং আপনার র‍্যাঙ্ক হলো: " + rankText + "\n\n" +
                "র‍্যাঙ্ক উন্নত করতে নিয়মিত অগ্রীম বিনিয়োগ জমা দিন এবং এগিয়ে থাকুন।\n" +
                "Thank you ❤️";

        SpannableString spannableString = new SpannableString(fullMessage);
        // নাম না থাকলে রঙ করার কিছু নেই
        if (name != null) {
            // indexOf finds the inserted name so only it is coloured; a null name is concatenated
            // as "null" and left uncoloured.
            int nameStart = fullMessage.indexOf(name);
            int nameEnd = nameStart + name.length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4081")), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // At 50 ms per character, a 200-character message finishes typing in 10 seconds, inside
        // the 15-second display.
        animateTextTyping(tvDialogMessage, spannableString, 50);

        rankDialog = builder.create();
        rankDialog.show();

        dialogHandler.postDelayed(() -> {
            if (rankDialog != null && rankDialog.isShowing()) {
                rankDialog.dismiss();
            }
        }, 15000);
    }

    private void animateTextTyping(final TextView textView, final SpannableString text, final int delay) {
        textView.setText("");
        // Each step shows one more character and reposts itself; the Runnable keeps its own index
        // and stops once it reaches the text length.
        dialogHandler.post(new Runnable() {
            int index = 0;

            @Override
            public void run() {
                if (index < text.length()) {
                    // subSequence of a SpannableString keeps the colour span, so the name shows
                    // coloured as it is typed.
                    textView.setText(text.subSequence(0, index + 1));
                    index++;
                    dialogHandler.postDelayed(this, delay);
                }
            }
        });
    }

    /**
     * End state for every failure and empty case: spinner off, message on, list hidden.
     */
    private void showNoData() {
        progressBar.setVisibility(View.GONE);
        tvNoData.setVisibility(View.VISIBLE);
        rvUserRank.setVisibility(View.GONE);
    }
}

/*
 * Shows a shared feed of every post stored under EttehadSocialMedia/posts, newest first, and lets
 * the signed-in user add a text post. onCreate binds the views and attaches the adapter to
 * postList, then starts two independent loads. One finds the poster's avatar through the user's
 * linked manager record; the other is a live child listener on the posts node. Within this class
 * only that listener changes postList, so a post written by createNewPost appears through
 * onChildAdded rather than by direct insertion.
 */
package com.pelvania.ettehad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.models.SocialPost;
import com.pelvania.ettehad.models.SocialPostAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialMediaActivity extends AppCompatActivity {

    // View declarations
    private RecyclerView rvPosts;
    private ProgressBar pbLoadingPosts;
    private EditText etPostText;
    private Button btnPost;
    private ImageView ivUserProfilePost;

    // Firebase
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;

    // RecyclerView and Adapter
    private List<SocialPost> postList;
    /**
     * Shares the postList instance, so each change to the list must be followed by the matching
     * notify call with the same index.
     */
    private SocialPostAdapter postAdapter;
    /**
     * Kept so onDestroy can detach it from the posts node.
     */
    private ChildEventListener postsListener;

    // Toolbar
    private TextView tvToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_media);

        // Initialize Firebase
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // View initialization
        rvPosts = findViewById(R.id.rv_social_posts);
        pbLoadingPosts = findViewById(R.id.pb_loading_posts);
        etPostText = findViewById(R.id.et_post_text);
        btnPost = findViewById(R.id.btn_post);
        tvToolbarTitle = findViewById(R.id.tv_social_toolbar_title);
        ivUserProfilePost = findViewById(R.id.iv_user_profile_post);

        // RecyclerView setup
        postList = new ArrayList<>();
        postAdapter = new SocialPostAdapter(this, postList, getSupportFragmentManager());
        rvPosts.setLayoutManager(new LinearLayoutManager(this));
        rvPosts.setAdapter(postAdapter);

        // Click listeners
        btnPost.setOnClickListener(v -> createNewPost());

        // Load posts and user profile
        loadUserProfileForPosting();
        // Called after the adapter is attached, because onChildAdded notifies the adapter for each
        // post as soon as data arrives.
        loadSocialPosts();
    }

    /**
     * Two chained reads: the user's record gives linkedManagerName and linkedMemberId, which
     * locate managers/<name>/members/<id>, whose imageUrl Glide loads. A missing link, an empty
     * value or a read error shows the app logo; a missing user record leaves the image as the
     * layout set it.
     */
    private void loadUserProfileForPosting() {
        if (currentUser == null) {
            // User লগইন না করা থাকলে ডিফল্ট আইকন দেখানো হবে
            ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
            return;
        }
        String userId = currentUser.getUid();
        DatabaseReference userProfileRef = mDatabase.child("EttehadUserManage").child(userId);

        userProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                if (userSnapshot.exists()) {
                    String linkedManagerName = userSnapshot.child("linkedManagerName").getValue(String.class);
                    String linkedMemberId = userSnapshot.child("linkedMemberId").getValue(String.class);

                    if (!TextUtils.isEmpty(linkedManagerName) && !TextUtils.isEmpty(linkedMemberId)) {
                        DatabaseReference managerProfileRef = mDatabase.child("managers").child(linkedManagerName).child("members").child(linkedMemberId);

                        managerProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot managerSnapshot) {
                                if (managerSnapshot.exists()) {
                                    String userProfileImageUrl = managerSnapshot.child("imageUrl").getValue(String.class);
                                    if (userProfileImageUrl != null && !userProfileImageUrl.isEmpty()) {
                                        // Glide.with ties the request to this activity's
                                        // lifecycle, and the logo shows while the image loads.
                                        Glide.with(SocialMediaActivity.this)
                                                .load(userProfileImageUrl)
                                                .placeholder(R.drawable.ettehad_logo)
                                                .into(ivUserProfilePost);
                                    } else {
                                        ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
                                    }
                                } else {
                                    ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
                            }
                        });
                    } else {
                        ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                ivUserProfilePost.setImageResource(R.drawable.ettehad_logo);
            }
        });
    }

    /**
     * নতুন পোস্ট তৈরি করার মেথড
     */
    private void createNewPost() {
        // Trimming turns whitespace-only input, for example three spaces, into an empty string,
        // which is rejected below.
        String postContent = etPostText.getText().toString().trim();

        if (TextUtils.isEmpty(postContent)) {
            Toast.makeText(this, "কিছু একটা লিখে পোস্ট করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no signed-in user the tap does nothing and shows no message.
        if (currentUser != null) {
            String userId = currentUser.getUid();
            // push().getKey() only generates a new unique, time-ordered key on the client; nothing
            // is written until setValue below uses it.
            String postId = mDatabase.child("EttehadSocialMedia").child("posts").push().getKey();

            Map<String, Object> postMap = new HashMap<>();
            postMap.put("userId", userId);
            postMap.put("postText", postContent);
            // ServerValue.TIMESTAMP is a marker that the server replaces with its own current time
            // in milliseconds, so the device clock is not used.
            postMap.put("timestamp", ServerValue.TIMESTAMP);

            // The child listener from loadSocialPosts receives this write and puts the post at the
            // top of the list, so nothing is added to postList here.
            mDatabase.child("EttehadSocialMedia").child("posts").child(postId).setValue(postMap)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // The text is cleared only on success, so after a failure it stays in
                            // the box for another try.
                            etPostText.setText("");
                            Toast.makeText(SocialMediaActivity.this, "পোস্ট সফল হয়েছে!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SocialMediaActivity.this, "পোস্ট করতে ব্যর্থ হয়েছে।", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * ফায়ারবেস থেকে সকল পোস্ট লোড করার মেথড
     */
    private void loadSocialPosts() {
        pbLoadingPosts.setVisibility(View.VISIBLE);
        DatabaseReference postsRef = mDatabase.child("EttehadSocialMedia").child("posts");

        // onChildAdded fires once for each existing post in key order, then again for each new
        // one. Inserting at index 0 therefore puts the newest post on top. If there are no posts
        // it never fires, and the single read below hides the bar.
        postsListener = postsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // The key is not among the stored fields, so it is copied from the snapshot; the
                // change and remove handlers find rows by it.
                SocialPost post = snapshot.getValue(SocialPost.class);
                if (post != null) {
                    post.setPostId(snapshot.getKey()); // পোস্টের key সেট করার জন্য
                    // নতুন পোস্ট উপরে দেখানোর জন্য add(0)
                    postList.add(0, post);
                    postAdapter.notifyItemInserted(0);
                    // Scrolls to the top after every insertion, including each post of the initial
                    // load.
                    rvPosts.smoothScrollToPosition(0);
                }
                // Runs even when the snapshot could not be mapped to a post, so the bar hides on
                // the first child either way.
                pbLoadingPosts.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // পোস্ট আপডেট করার জন্য
                SocialPost updatedPost = snapshot.getValue(SocialPost.class);
                if (updatedPost != null) {
                    updatedPost.setPostId(snapshot.getKey());
                    // Linear search by key; a post that was skipped when it was added is not
                    // found, so its update is dropped.
                    for (int i = 0; i < postList.size(); i++) {
                        if (postList.get(i).getPostId().equals(updatedPost.getPostId())) {
                            postList.set(i, updatedPost);
                            postAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // পোস্ট মোছার জন্য
                String postId = snapshot.getKey();
                // The row leaves the list before notifyItemRemoved is called with the same index,
                // which keeps the list and the adapter in step; an unknown key changes nothing.
                for (int i = 0; i < postList.size(); i++) {
                    if (postList.get(i).getPostId().equals(postId)) {
                        postList.remove(i);
                        postAdapter.notifyItemRemoved(i);
                        break;
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Called when the server refuses the read, for example for lack of permission; the
                // bar is hidden here because no child events follow.
                Toast.makeText(SocialMediaActivity.this, "পোস্ট লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                pbLoadingPosts.setVisibility(View.GONE);
            }
        });
        // Value events come after the child events of the same data, so this runs once the
        // existing posts are listed, also when there are none.
        postsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                pbLoadingPosts.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        // The listener is removed through a new reference to the same path; removal matches by
        // location and listener instance, so it need not be the reference the listener was added
        // on.
        super.onDestroy();
        // Removing the adapter recycles every row, which removes the rows' listeners too.
        mDatabase.child("EttehadSocialMedia").child("posts").removeEventListener(postsListener);
        rvPosts.setAdapter(null);
    }
}

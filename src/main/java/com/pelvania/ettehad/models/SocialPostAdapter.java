/*
 * Binds social posts to feed rows and links each row to the Realtime Database node
 * EttehadSocialMedia/posts. A bind fills in the text, the time and the author. It attaches live
 * listeners for the like and comment counts. It wires buttons for liking through a transaction,
 * for commenting and for listing likes, and lets the post's own author edit or delete it. Author
 * details missing from a post are looked up in two steps and cached on it. Each holder records the
 * post id it shows and the listeners it holds. Async callbacks compare that id before touching
 * views, and removeListeners drops the listeners on rebind and on recycle.
 */
package com.pelvania.ettehad.models;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.R;
import com.pelvania.ettehad.adapters.CommentAdapter;
import com.pelvania.ettehad.dialogs.LikesDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialPostAdapter extends RecyclerView.Adapter<SocialPostAdapter.PostViewHolder> {

    private Context context;
    private List<SocialPost> postList;
    /**
     * Read once, when the adapter is built. The like, comment and owner checks below all use this
     * value, not a fresh lookup.
     */
    private FirebaseUser currentUser;
    /**
     * Parent of every post node, each keyed by post id. Its likes, comments and postText children
     * are read and written below.
     */
    private DatabaseReference postsRef;
    /**
     * Per-user records keyed by user id. They point to the manager and member entries that hold
     * the author's name, id and image.
     */
    private DatabaseReference userManageRef;
    /**
     * Used only to show the likes dialog.
     */
    private FragmentManager fragmentManager;

    public SocialPostAdapter(Context context, List<SocialPost> postList, FragmentManager fragmentManager) {
        this.context = context;
        this.postList = postList;
        this.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        this.postsRef = FirebaseDatabase.getInstance().getReference().child("EttehadSocialMedia").child("posts");
        this.userManageRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage");
        this.fragmentManager = fragmentManager;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row to the parent
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_social_post, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        // The position indexes postList directly, so the list and getItemCount must stay in step.
        SocialPost post = postList.get(position);
        // A reused row starts with its comment section closed and its text uncut, and the
        // listeners of the post it showed before are removed.
        removeListeners(holder);
        // Set before any listener is attached. Every later callback checks its own post id against
        // this value and skips a row that now shows another post.
        holder.postId = post.getPostId();
        holder.rvComments.setVisibility(View.GONE);
        holder.commentInputSection.setVisibility(View.GONE);

        // পোস্টের টেক্সট এবং সময় সেট করুন
        holder.tvPostText.setMaxLines(Integer.MAX_VALUE);
        holder.tvPostText.setText(post.getPostText());
        String relativeTime = getRelativeTime(post.getTimestamp());
        holder.tvMemberIdAndTime.setText(relativeTime);

        // পোস্টের টেক্সট ট্রাঙ্কেট করার লজিক
        holder.tvPostText.post(() -> {
            if (holder.tvPostText.getLineCount() > 3) {
                holder.tvPostText.setMaxLines(3);
                holder.tvPostText.setEllipsize(TextUtils.TruncateAt.END);
                // Tapping switches between three lines with an ellipsis and the full text. The
                // check reads the current max line count to decide which way to go.
                holder.tvPostText.setOnClickListener(v -> {
                    if (holder.tvPostText.getMaxLines() == 3) {
                        holder.tvPostText.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        holder.tvPostText.setMaxLines(3);
                        holder.tvPostText.setEllipsize(TextUtils.TruncateAt.END);
                    }
                });
            } else {
                // Short texts drop any ellipsis and click listener left on this reused row by a
                // longer post.
                holder.tvPostText.setEllipsize(null);
                holder.tvPostText.setOnClickListener(null);
            }
        });

        // ইউজারের তথ্য পোস্টে না থাকলে ডাটাবেস থেকে আনুন
        if (post.getUserName() != null && post.getMemberId() != null) {
            holder.tvUserName.setText(post.getUserName());
            holder.tvMemberId.setText("আইডি: " + post.getMemberId());

            if (post.getUserProfileImageUrl() != null && !post.getUserProfileImageUrl().isEmpty()) {
                Glide.with(context)
                        .load(post.getUserProfileImageUrl())
                        .placeholder(R.drawable.ettehad_logo)
                        .into(holder.ivUserProfile);
            } else {
                holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
            }
        } else {
            fetchUserData(post, holder);
        }

        // Called on every bind because removeListeners has just dropped the previous listeners.
        updateLikeAndCommentCount(holder, post);

        // The lambdas capture this bind's post. They are reset on every bind, so a reused row
        // never acts on an earlier post.
        holder.ivLike.setOnClickListener(v -> toggleLike(post.getPostId()));
        // The text is trimmed before it is passed on, so a comment of only spaces counts as empty.
        holder.ivSendComment.setOnClickListener(v -> addComment(post.getPostId(), holder.etComment.getText().toString().trim(), holder.etComment));
        holder.ivViewLikes.setOnClickListener(v -> showLikesDialog(post.getPostId()));

        holder.ivPostOptions.setOnClickListener(v -> {
            // Only the post's author gets the edit and delete menu. A signed-out user, or anyone
            // else, gets the refusal toast.
            if (currentUser != null && currentUser.getUid().equals(post.getUserId())) {
                PopupMenu popupMenu = new PopupMenu(context, holder.ivPostOptions);
                popupMenu.getMenuInflater().inflate(R.menu.post_options_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.action_edit) {
                        showEditPostDialog(post);
                        return true;
                    } else if (itemId == R.id.action_delete) {
                        deletePostWithConfirmation(post.getPostId());
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            } else {
                Toast.makeText(context, "এই পোস্টটি সম্পাদনা বা ডিলিট করার অনুমতি আপনার নেই।", Toast.LENGTH_SHORT).show();
            }
        });

        // The comment list loads only when the section is opened. Closing it hides the views but
        // keeps the list listener attached until the next expand or removeListeners.
        holder.commentLayout.setOnClickListener(v -> {
            if (holder.rvComments.getVisibility() == View.GONE) {
                holder.rvComments.setVisibility(View.VISIBLE);
                holder.commentInputSection.setVisibility(View.VISIBLE);
                fetchComments(post.getPostId(), holder);
            } else {
                holder.rvComments.setVisibility(View.GONE);
                holder.commentInputSection.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Two single reads: the user record gives linkedManagerName and linkedMemberId, then
     * managers/{name}/members/{id} gives the name, member id and image. If either link is empty,
     * or the user record is missing, the row shows the unknown-user defaults.
     */
    private void fetchUserData(SocialPost post, PostViewHolder holder) {
        userManageRef.child(post.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                // Single-value callbacks can arrive after the holder has been rebound to another
                // post, so stale results are dropped here.
                if (!post.getPostId().equals(holder.postId)) return;
                if (userSnapshot.exists()) {
                    String linkedManagerName = userSnapshot.child("linkedManagerName").getValue(String.class);
                    String linkedMemberId = userSnapshot.child("linkedMemberId").getValue(String.class);

                    if (!TextUtils.isEmpty(linkedManagerName) && !TextUtils.isEmpty(linkedMemberId)) {
                        DatabaseReference managerProfileRef = FirebaseDatabase.getInstance().getReference()
                                .child("managers")
                                .child(linkedManagerName)
                                .child("members")
                                .child(linkedMemberId);

                        managerProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot managerSnapshot) {
                                String userName = "অজানা ইউজার";
                                String memberId = "N/A";
                                String userProfileImageUrl = null;

                                // If the member node or its name or memberId is missing, the
                                // default stays.
                                if (managerSnapshot.exists()) {
                                    // hasChild guards the defaults, but a present child whose
                                    // value is not a String can still come out of getValue as
                                    // null.
                                    if (managerSnapshot.hasChild("name")) userName = managerSnapshot.child("name").getValue(String.class);
                                    if (managerSnapshot.hasChild("memberId")) memberId = managerSnapshot.child("memberId").getValue(String.class);
                                    userProfileImageUrl = managerSnapshot.child("imageUrl").getValue(String.class);
                                }

                                // পোস্ট অবজেক্টে ডেটা সংরক্ষণ করুন
                                post.setUserName(userName);
                                // Caching on the post lets the next bind of this item skip the
                                // lookup.
                                post.setMemberId(memberId);
                                post.setUserProfileImageUrl(userProfileImageUrl);
                                // This check comes after the caching on purpose. A stale result is
                                // still stored on its post, and only the row update is skipped.
                                if (!post.getPostId().equals(holder.postId)) return;

                                // UI আপডেট করুন
                                holder.tvUserName.setText(userName);
                                holder.tvMemberId.setText("আইডি: " + memberId);
                                if (userProfileImageUrl != null && !userProfileImageUrl.isEmpty()) {
                                    Glide.with(context)
                                            .load(userProfileImageUrl)
                                            .placeholder(R.drawable.ettehad_logo)
                                            .into(holder.ivUserProfile);
                                } else {
                                    holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError managerError) {
                                if (!post.getPostId().equals(holder.postId)) return;
                                holder.tvUserName.setText("অজানা ইউজার");
                                holder.tvMemberId.setText("আইডি: N/A");
                                holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
                            }
                        });
                    } else {
                        // Unlike the callbacks, these fallback branches need no staleness check
                        // again, because the check at the start of this callback already covered
                        // them.
                        holder.tvUserName.setText("অজানা ইউজার");
                        holder.tvMemberId.setText("আইডি: N/A");
                        holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
                    }
                } else {
                    holder.tvUserName.setText("অজানা ইউজার");
                    holder.tvMemberId.setText("আইডি: N/A");
                    holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError userError) {
                if (!post.getPostId().equals(holder.postId)) return;
                holder.tvUserName.setText("অজানা ইউজার");
                holder.tvMemberId.setText("আইডি: N/A");
                holder.ivUserProfile.setImageResource(R.drawable.ettehad_logo);
            }
        });
    }

    /**
     * Both listeners stay attached, so counts and the like icon follow every later change while
     * the holder still shows this post. The holder keeps them so that removeListeners can drop
     * them.
     */
    private void updateLikeAndCommentCount(PostViewHolder holder, SocialPost post) {
        // The returned listener is kept on the holder. removeListeners must remove it from the
        // same likes path it was added on.
        holder.likesListener = postsRef.child(post.getPostId()).child("likes").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!post.getPostId().equals(holder.postId)) return;
                // A likes node with no children does not exist in the database, so removing the
                // last like leads here to a count of 0, the unliked icon and a hidden view-likes
                // button.
                if (snapshot.exists()) {
                    // Each like is one child keyed by user id, so the child count is the like
                    // count. For example, two user keys give "2".
                    holder.tvLikeCount.setText(String.valueOf(snapshot.getChildrenCount()));
                    holder.ivViewLikes.setVisibility(View.VISIBLE);
                    // The filled icon shows only when the signed-in user's uid is among the keys.
                    if (currentUser != null && snapshot.hasChild(currentUser.getUid())) {
                        holder.ivLike.setImageResource(R.drawable.ic_liked);
                    } else {
                        holder.ivLike.setImageResource(R.drawable.ic_like);
                    }
                } else {
                    holder.tvLikeCount.setText("0");
                    holder.ivLike.setImageResource(R.drawable.ic_like);
                    holder.ivViewLikes.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });

        holder.commentCountListener = postsRef.child(post.getPostId()).child("comments").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!post.getPostId().equals(holder.postId)) return;
                // No comments gives a snapshot with no children, so the count shows 0.
                holder.tvCommentCount.setText(String.valueOf(snapshot.getChildrenCount()));
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Likes are toggled by adding or removing the user's own key. A transaction is used so that
     * concurrent likes by other users are not overwritten.
     */
    private void toggleLike(String postId) {
        if (currentUser == null) {
            Toast.makeText(context, "লগইন করুন লাইক করার জন্য।", Toast.LENGTH_SHORT).show();
            return;
        }

        postsRef.child(postId).child("likes").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // doTransaction may run first against a locally cached or empty value and then run
                // again with the server data. So it decides afresh each time from the value it is
                // given.
                if (mutableData.getValue() == null) {
                    mutableData.child(currentUser.getUid()).setValue(true);
                } else {
                    if (mutableData.hasChild(currentUser.getUid())) {
                        // Setting the key to null deletes it, which un-likes. If it was the only
                        // key, the likes node disappears as well.
                        mutableData.child(currentUser.getUid()).setValue(null);
                    } else {
                        mutableData.child(currentUser.getUid()).setValue(true);
                    }
                }
                // Always commits. A failure is reported only through the database error in
                // onComplete, and a transaction that did not commit without an error shows
                // nothing.
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                if (databaseError != null) {
                    Toast.makeText(context, "লাইক করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void addComment(String postId, String commentText, EditText commentEditText) {
        if (currentUser == null) {
            Toast.makeText(context, "কমেন্ট করার জন্য লগইন করুন।", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(commentText)) {
            Toast.makeText(context, "কমেন্ট খালি রাখা যাবে না।", Toast.LENGTH_SHORT).show();
            return;
        }

        // push() makes a unique, time-ordered key on the client without writing anything. The
        // write happens below.
        String commentId = postsRef.child(postId).child("comments").push().getKey();
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("userId", currentUser.getUid());
        commentMap.put("commentText", commentText);
        // The server replaces this placeholder with its own clock in epoch milliseconds, so
        // comment order does not depend on device clocks.
        commentMap.put("timestamp", ServerValue.TIMESTAMP);

        postsRef.child(postId).child("comments").child(commentId).setValue(commentMap).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The box is cleared only after the write succeeds, so a failed comment keeps the
                // user's text.
                commentEditText.setText("");
                Toast.makeText(context, "কমেন্ট সফল হয়েছে!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "কমেন্ট করতে ব্যর্থ হয়েছে।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchComments(String postId, PostViewHolder holder) {
        // Each holder has its own comment adapter, reused for whichever post the row shows. That
        // is why every update clears it before refilling it.
        CommentAdapter adapter = holder.commentAdapter;
        Query commentsQuery = postsRef.child(postId).child("comments").orderByChild("timestamp");
        // An expand replaces the list listener of the row's earlier expand.
        if (holder.commentsListener != null) commentsQuery.removeEventListener(holder.commentsListener);
        holder.commentsListener = commentsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Results for a post this row no longer shows are ignored, so a reused row never
                // displays another post's comments.
                if (!postId.equals(holder.postId)) return;
                adapter.clearComments();
                for (DataSnapshot commentSnapshot : snapshot.getChildren()) {
                    // Children that cannot be mapped to Comment are skipped, not added as empty
                    // entries.
                    Comment comment = commentSnapshot.getValue(Comment.class);
                    if (comment != null) {
                        adapter.addComment(comment);
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(context, "কমেন্ট লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Removes the listeners that a row keeps on the post it shows, so that none pile up. */
    private void removeListeners(PostViewHolder holder) {
        // A holder that has never been bound has no post id and no listeners yet.
        if (holder.postId == null) return;
        // Called from onBindViewHolder before the new post id is set, so holder.postId here is
        // still the old post. The listeners are removed from that post's paths.
        DatabaseReference postRef = postsRef.child(holder.postId);
        postRef.child("likes").removeEventListener(holder.likesListener);
        postRef.child("comments").removeEventListener(holder.commentCountListener);
        if (holder.commentsListener != null) postRef.child("comments").orderByChild("timestamp").removeEventListener(holder.commentsListener);
    }

    /**
     * Buckets the time since the timestamp and truncates down. For example, 150,000 ms gives 2
     * minutes, and 90,000,000 ms gives 1 day. A timestamp in the future gives a negative
     * difference, which falls into the first bucket.
     */
    private String getRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        if (diff < 60 * 1000) {
            return "এখনই";
        } else if (diff < 60 * 60 * 1000) {
            return (int) (diff / (60 * 1000)) + " মিনিট আগে";
        } else if (diff < 24 * 60 * 60 * 1000) {
            return (int) (diff / (60 * 60 * 1000)) + " ঘন্টা আগে";
        } else {
            return (int) (diff / (24 * 60 * 60 * 1000)) + " দিন আগে";
        }
    }

    /**
     * Nothing is written until the user confirms. The negative button only closes the dialog.
     */
    private void deletePostWithConfirmation(String postId) {
        new AlertDialog.Builder(context)
                .setTitle("পোস্ট ডিলিট করুন")
                .setMessage("আপনি কি নিশ্চিত এই পোস্টটি ডিলিট করতে চান?")
                .setPositiveButton("হ্যাঁ, ডিলিট করুন", (dialog, which) -> {
                    // Removes the whole post node, including its likes and comments children. The
                    // live listeners on those paths then report them as gone.
                    postsRef.child(postId).removeValue().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(context, "পোস্টটি সফলভাবে ডিলিট করা হয়েছে।", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "পোস্ট ডিলিট করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("না", null)
                .show();
    }

    private void showEditPostDialog(SocialPost post) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_edit_post, null);
        builder.setView(dialogView);

        EditText etEditPostText = dialogView.findViewById(R.id.et_edit_post_text);
        etEditPostText.setText(post.getPostText());
        builder.setTitle("পোস্ট এডিট করুন");
        // AlertDialog closes on any button press, so the empty-text toast appears after the dialog
        // has already closed and the edit is dropped.
        builder.setPositiveButton("সেভ করুন", (dialog, which) -> {
            String updatedText = etEditPostText.getText().toString().trim();
            if (!TextUtils.isEmpty(updatedText)) {
                updatePost(post.getPostId(), updatedText);
            } else {
                Toast.makeText(context, "পোস্ট খালি রাখা যাবে না।", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("বাতিল", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePost(String postId, String newText) {
        // Writes only postText and leaves the timestamp, likes and comments untouched. The local
        // SocialPost and this row are not changed here.
        postsRef.child(postId).child("postText").setValue(newText).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Toast.makeText(context, "পোস্ট সফলভাবে আপডেট হয়েছে।", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "পোস্ট আপডেট করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLikesDialog(String postId) {
        // Only the post id is passed. The dialog loads the likes itself.
        LikesDialogFragment dialogFragment = LikesDialogFragment.newInstance(postId);
        dialogFragment.show(fragmentManager, "LikesDialog");
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * Paired with the call in onBindViewHolder. Rows that leave the screen stop receiving updates
     * before they are rebound.
     */
    @Override
    public void onViewRecycled(@NonNull PostViewHolder holder) {
        removeListeners(holder);
    }

    /**
     * Views are looked up once per holder and reused for every post bound to it.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUserProfile, ivLike, ivComment, ivPostOptions, ivSendComment, ivViewLikes;
        TextView tvUserName, tvMemberId, tvMemberIdAndTime, tvPostText, tvLikeCount, tvCommentCount;
        LinearLayout commentInputSection, commentLayout;
        RecyclerView rvComments;
        EditText etComment;
        CommentAdapter commentAdapter;
        // The post this row shows now, and the listeners the row keeps on it.
        String postId;
        ValueEventListener likesListener, commentCountListener, commentsListener;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
            ivUserProfile = itemView.findViewById(R.id.iv_user_profile);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvMemberId = itemView.findViewById(R.id.tv_user_id);
            tvMemberIdAndTime = itemView.findViewById(R.id.tv_user_id_and_time);
            tvPostText = itemView.findViewById(R.id.tv_post_text);
            ivLike = itemView.findViewById(R.id.iv_like);
            ivComment = itemView.findViewById(R.id.iv_comment);
            ivPostOptions = itemView.findViewById(R.id.iv_post_options);
            ivViewLikes = itemView.findViewById(R.id.iv_view_likes);
            tvLikeCount = itemView.findViewById(R.id.tv_like_count);
            tvCommentCount = itemView.findViewById(R.id.tv_comment_count);
            etComment = itemView.findViewById(R.id.et_comment_box);
            ivSendComment = itemView.findViewById(R.id.iv_send_comment);
            commentInputSection = itemView.findViewById(R.id.comment_input_section);
            commentLayout = itemView.findViewById(R.id.comment_layout);
            rvComments = itemView.findViewById(R.id.rv_comments);

            // The inner list has its own layout manager and adapter. fetchComments only refills
            // that adapter and never replaces it.
            rvComments.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            commentAdapter = new CommentAdapter(itemView.getContext(), new ArrayList<>());
            rvComments.setAdapter(commentAdapter);

            // Every row starts with its comment section and view-likes button hidden. The bind and
            // the likes listener show them when needed.
            rvComments.setVisibility(View.GONE);
            commentInputSection.setVisibility(View.GONE);
            ivViewLikes.setVisibility(View.GONE);
        }
    }
}

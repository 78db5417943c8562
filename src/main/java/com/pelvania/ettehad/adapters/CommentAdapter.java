/*
 * Shows comments as rows with text, a relative age and the author's name and photo. Text and age
 * are set at bind; the author is found by two chained one-time Realtime Database reads. The user's
 * node under EttehadUserManage gives a manager name and member id, and
 * managers/<name>/members/<id> gives name and imageUrl. The name view's tag holds the user id the
 * row is bound to, and every callback checks it before writing, so a recycled row ignores its
 * former comment's lookups. addComment and clearComments edit the shared list and notify the view.
 */
package com.pelvania.ettehad.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.R;
import com.pelvania.ettehad.models.Comment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private Context context;
    private List<Comment> commentList;
    /**
     * Root of the first lookup, built once per adapter; the second reference is built per comment
     * from the values the first read returns.
     */
    private DatabaseReference userManageRef;

    public CommentAdapter(Context context, List<Comment> commentList) {
        this.context = context;
        this.commentList = commentList;
        this.userManageRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage");
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = commentList.get(position);
        holder.tvCommentText.setText(comment.getCommentText());
        // Age is measured against the clock at bind time, so the label stays as it was until the
        // row is bound again.
        holder.tvCommentTimestamp.setText(getRelativeTime(comment.getTimestamp()));

        // Name and photo arrive later and are written into these views when the reads complete,
        // unless the row shows another author's comment by then. Until then, or if the author's
        // links are missing, the row shows the default name and logo.
        holder.tvCommentUserName.setTag(comment.getUserId());
        holder.tvCommentUserName.setText("অজানা ইউজার");
        holder.ivCommentUserProfile.setImageResource(R.drawable.ettehad_logo);
        fetchUserData(comment.getUserId(), holder.tvCommentUserName, holder.ivCommentUserProfile);
    }

    /**
     * Starts a fresh pair of reads at each bind, with no caching, so scrolling back to a row reads
     * the same user again.
     */
    private void fetchUserData(String userId, TextView userNameTextView, ImageView userProfileImageView) {
        userManageRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                // The tag comparison is the staleness check: if the row was rebound to another
                // author while the read was pending, the result is dropped.
                if (!userId.equals(userNameTextView.getTag())) return;
                if (userSnapshot.exists()) {
                    String linkedManagerName = userSnapshot.child("linkedManagerName").getValue(String.class);
                    String linkedMemberId = userSnapshot.child("linkedMemberId").getValue(String.class);

                    // If the user node is missing, or either link is null or empty, no second read
                    // happens and the views keep the defaults set at bind.
                    if (!TextUtils.isEmpty(linkedManagerName) && !TextUtils.isEmpty(linkedMemberId)) {
                        // The path is managers/<linkedManagerName>/members/<linkedMemberId>; both
                        // parts were checked non-empty just above.
                        DatabaseReference managerProfileRef = FirebaseDatabase.getInstance().getReference()
                                .child("managers")
                                .child(linkedManagerName)
                                .child("members")
                                .child(linkedMemberId);

                        managerProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot managerSnapshot) {
                                if (!userId.equals(userNameTextView.getTag())) return;
                                String userName = "অজানা ইউজার";
                                String userProfileImageUrl = null;

                                // A node that exists without a name child leaves userName null,
                                // and the view then shows empty text instead of the default name.
                                if (managerSnapshot.exists()) {
                                    userName = managerSnapshot.child("name").getValue(String.class);
                                    userProfileImageUrl = managerSnapshot.child("imageUrl").getValue(String.class);
                                }

                                userNameTextView.setText(userName);
                                // A null or empty imageUrl, or a missing node, restores the logo;
                                // otherwise Glide shows the logo while the photo loads.
                                if (userProfileImageUrl != null && !userProfileImageUrl.isEmpty()) {
                                    Glide.with(context)
                                            .load(userProfileImageUrl)
                                            .placeholder(R.drawable.ettehad_logo)
                                            .into(userProfileImageView);
                                } else {
                                    userProfileImageView.setImageResource(R.drawable.ettehad_logo);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                if (!userId.equals(userNameTextView.getTag())) return;
                                userNameTextView.setText("অজানা ইউজার");
                                userProfileImageView.setImageResource(R.drawable.ettehad_logo);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (!userId.equals(userNameTextView.getTag())) return;
                userNameTextView.setText("অজানা ইউজার");
                userProfileImageView.setImageResource(R.drawable.ettehad_logo);
            }
        });
    }

    /**
     * Buckets the age by integer division, e.g. a diff of 150,000 ms is 2 minutes and 5,400,000 ms
     * is 1 hour. A future timestamp gives a negative diff and falls into the first label.
     */
    private String getRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return "এখনই";
        } else if (diff < DateUtils.HOUR_IN_MILLIS) {
            return (int)(diff / DateUtils.MINUTE_IN_MILLIS) + " মিনিট আগে";
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            return (int)(diff / DateUtils.HOUR_IN_MILLIS) + " ঘন্টা আগে";
        } else {
            return (int)(diff / DateUtils.DAY_IN_MILLIS) + " দিন আগে";
        }
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    /**
     * Appends at the end and notifies just that index, e.g. a list of 3 gets the new comment at
     * index 3.
     */
    public void addComment(Comment comment) {
        commentList.add(comment);
        notifyItemInserted(commentList.size() - 1);
    }

    /**
     * Empties the shared list; a full data-set change is used because every row goes at once.
     */
    public void clearComments() {
        commentList.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the four row views, found once when the row is inflated.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCommentUserProfile;
        TextView tvCommentUserName;
        TextView tvCommentText;
        TextView tvCommentTimestamp;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCommentUserProfile = itemView.findViewById(R.id.iv_comment_user_profile);
            tvCommentUserName = itemView.findViewById(R.id.tv_comment_user_name);
            tvCommentText = itemView.findViewById(R.id.tv_comment_text);
            tvCommentTimestamp = itemView.findViewById(R.id.tv_comment_timestamp);
        }
    }
}

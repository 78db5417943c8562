/*
 * Lists the users who liked something, given only their ids, as rows of name and photo. Each bind
 * resolves the id with two chained one-time Realtime Database reads. The user's node under
 * EttehadUserManage gives linkedManagerName and linkedMemberId, which locate
 * managers/<name>/members/<id> holding name and imageUrl. The name view's tag carries the bound
 * id, and each callback returns early once the tag no longer matches. setLikedUserIds replaces the
 * list and redraws every row.
 */
package com.pelvania.ettehad.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.LikeViewHolder> {

    private Context context;
    /**
     * One row per entry; a repeated id gives a repeated row, each with its own lookup.
     */
    private List<String> likedUserIds;
    /**
     * Root of the first lookup, built once; the member reference is built per lookup from what
     * that read returns.
     */
    private DatabaseReference userManageRef;

    public LikesAdapter(Context context, List<String> likedUserIds) {
        this.context = context;
        this.likedUserIds = likedUserIds;
        this.userManageRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage");
    }

    @NonNull
    @Override
    public LikeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_like, parent, false);
        return new LikeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LikeViewHolder holder, int position) {
        String userId = likedUserIds.get(position);
        // The lookup is asynchronous, so the row first shows the default name and logo, which
        // stay if the user's links are missing. A reused row ignores the lookups of its earlier
        // user.
        holder.tvLikeUserName.setTag(userId);
        holder.tvLikeUserName.setText("অজানা ইউজার");
        holder.ivLikeUserProfile.setImageResource(R.drawable.ettehad_logo);
        fetchUserData(userId, holder.tvLikeUserName, holder.ivLikeUserProfile);
    }

    /**
     * Runs two reads in sequence: the second starts only inside the first one's success callback,
     * and only when both link values are present. Nothing is cached, so each bind of the same id
     * reads again.
     */
    private void fetchUserData(String userId, TextView userNameTextView, ImageView userProfileImageView) {
        userManageRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                // Drops the result when the row has since been bound to a different user id.
                if (!userId.equals(userNameTextView.getTag())) return;
                if (userSnapshot.exists()) {
                    String linkedManagerName = userSnapshot.child("linkedManagerName").getValue(String.class);
                    String linkedMemberId = userSnapshot.child("linkedMemberId").getValue(String.class);

                    // When the user node is absent or either link is null or empty, the second
                    // read is skipped and the views keep the defaults set at bind.
                    if (!TextUtils.isEmpty(linkedManagerName) && !TextUtils.isEmpty(linkedMemberId)) {
                        // Builds managers/<linkedManagerName>/members/<linkedMemberId> from the
                        // two links checked just above.
                        DatabaseReference managerProfileRef = FirebaseDatabase.getInstance().getReference()
                                .child("managers")
                                .child(linkedManagerName)
                                .child("members")
                                .child(linkedMemberId);

                        managerProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot managerSnapshot) {
                                // Checked again because the row may have been rebound between the
                                // two reads.
                                if (!userId.equals(userNameTextView.getTag())) return;
                                String userName = "অজানা ইউজার";
                                String userProfileImageUrl = null;

                                // A member node without a name child leaves userName null, so the
                                // view shows empty text rather than the default name.
                                if (managerSnapshot.exists()) {
                                    userName = managerSnapshot.child("name").getValue(String.class);
                                    userProfileImageUrl = managerSnapshot.child("imageUrl").getValue(String.class);
                                }

                                userNameTextView.setText(userName);
                                // Glide shows the logo while the photo loads; a missing, null or
                                // empty URL puts the logo back directly.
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
                                // A failed member read resets the row to the defaults, if it still
                                // shows this user.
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
                // A failed user read resets the defaults too, under the same tag check.
                if (!userId.equals(userNameTextView.getTag())) return;
                userNameTextView.setText("অজানা ইউজার");
                userProfileImageView.setImageResource(R.drawable.ettehad_logo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return likedUserIds.size();
    }

    /**
     * Holds the photo and name views, found once when the row is inflated.
     */
    public static class LikeViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLikeUserProfile;
        TextView tvLikeUserName;

        public LikeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLikeUserProfile = itemView.findViewById(R.id.iv_like_user_profile);
            tvLikeUserName = itemView.findViewById(R.id.tv_like_user_name);
        }
    }

    /**
     * Replaces the list reference without copying and redraws every row, which starts a new lookup
     * for each visible one.
     */
    public void setLikedUserIds(List<String> userIds) {
        this.likedUserIds = userIds;
        notifyDataSetChanged();
    }
}

/*
 * Binds each ranked member to a row, numbering rows by list position and marking the signed-in
 * user's member with a pink background and white text. It displays the list it was given, so the
 * owner's changes and notifications decide what appears.
 */
package com.pelvania.ettehad;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class UserRankAdapter extends RecyclerView.Adapter<UserRankAdapter.ViewHolder> {

    private final Context context;
    private final List<UserRankMember> memberList;
    /**
     * Not final: set once the user's link is read, after the adapter is already attached.
     */
    private String currentUserMemberId;

    public UserRankAdapter(Context context, List<UserRankMember> memberList, String currentUserMemberId) {
        this.context = context;
        this.memberList = memberList;
        this.currentUserMemberId = currentUserMemberId;
    }

    public void setCurrentUserMemberId(String id) {
        this.currentUserMemberId = id;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_rank, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserRankMember member = memberList.get(position);

        // The number is position plus one, so it is a rank only because the owner sorts the list
        // before notifying.
        holder.tvRank.setText("Rank: " + (position + 1));
        holder.tvName.setText(member.getName());
        holder.tvMemberId.setText(member.getMemberId());
        holder.tvPoints.setText("মোট পয়েন্ট: " + String.valueOf(member.getTotalPoints()));

        // Remote images load through Glide with the logo as placeholder; rows without a URL get
        // the logo directly, which also replaces an image left by a recycled row.
        if (member.getImageUrl() != null && !member.getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(member.getImageUrl())
                    .placeholder(R.drawable.ettehad_logo)
                    .into(holder.ivProfile);
        } else {
            holder.ivProfile.setImageResource(R.drawable.ettehad_logo);
        }

        // Both branches set every colour, since a recycled row may still carry another member's
        // highlight. A null member id never matches and gets normal styling.
        if (member.getMemberId() != null && member.getMemberId().equals(currentUserMemberId)) {
            holder.clContainer.setBackgroundColor(Color.parseColor("#FF4081"));
            holder.tvRank.setTextColor(Color.WHITE);
            holder.tvName.setTextColor(Color.WHITE);
            holder.tvMemberId.setTextColor(Color.WHITE);
            holder.tvPoints.setTextColor(Color.WHITE);
        } else {
            holder.clContainer.setBackgroundResource(R.drawable.rounded_background);
            holder.tvRank.setTextColor(Color.BLACK);
            holder.tvName.setTextColor(Color.parseColor("#36454F"));
            holder.tvMemberId.setTextColor(Color.parseColor("#858585"));
            holder.tvPoints.setTextColor(Color.BLUE);
        }
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * Holds the view lookups made once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvRank, tvName, tvMemberId, tvPoints;
        ConstraintLayout clContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvName = itemView.findViewById(R.id.tvName);
            tvMemberId = itemView.findViewById(R.id.tvMemberId);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            clContainer = itemView.findViewById(R.id.cl_container);
        }
    }
}

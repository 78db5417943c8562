/*
 * Binds Member rows into item_member views, one per list position, reading the shared list
 * directly in both getItemCount and binding. Photos load through Glide, with ettehad_logo serving
 * both as the placeholder while loading and as the image for members without a URL.
 */
package com.pelvania.ettehad;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Shows each member's photo, name and member id. The list is shared with the activity, which
 * refills it and notifies.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

    private final List<Member> memberList;

    public MemberListAdapter(List<Member> memberList) {
        this.memberList = memberList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Member member = memberList.get(position);
        holder.tvMemberName.setText(member.getName());
        holder.tvMemberId.setText("আইডি: " + member.getMemberId());

        // Both null and empty URLs fall back to the logo. This branch also resets recycled
        // holders, which would otherwise keep a previous member's photo.
        if (member.getImageUrl() != null && !member.getImageUrl().isEmpty()) {
            // Glide is tied to the row's context, so loads follow that context's lifecycle. A new
            // into() on the same ImageView replaces any earlier load for it, so a recycled row
            // never ends up with a stale photo.
            Glide.with(holder.itemView.getContext())
                    .load(member.getImageUrl())
                    .placeholder(R.drawable.ettehad_logo)
                    .into(holder.ivMemberImage);
        } else {
            holder.ivMemberImage.setImageResource(R.drawable.ettehad_logo);
        }
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * Finds the photo, name and id views once per row, so binding only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMemberImage;
        TextView tvMemberName, tvMemberId;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivMemberImage = itemView.findViewById(R.id.iv_member_image);
            tvMemberName = itemView.findViewById(R.id.tv_member_name);
            tvMemberId = itemView.findViewById(R.id.tv_member_id);
        }
    }
}

/*
 * Binds support-chat messages from a caller-owned list into rows inflated from item_chat_message,
 * one SimplifiedMessage per position. onCreateViewHolder inflates a row and caches its views in
 * ViewHolder. onBindViewHolder then fills the text and time, and uses isFromAdmin() to pick the
 * side, the bubble colour and whether the seen label shows. The list is held by reference, so the
 * caller changes it and notifies the adapter.
 */
package com.pelvania.ettehad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Support chat rows. The user's own messages sit on the right with their seen state; the admin's
 * sit on the left. Messages carry no sender id, so isFromAdmin() alone tells them apart.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Used only to get the LayoutInflater when rows are created.
     */
    private final Context context;
    private final List<SimplifiedMessage> chatList;

    /**
     * Keeps the list by reference without copying it, so getItemCount and onBindViewHolder always
     * read the caller's current contents.
     */
    public ChatAdapter(Context context, List<SimplifiedMessage> chatList, String currentUserId) {
        this.context = context;
        this.chatList = chatList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SimplifiedMessage msg = chatList.get(position);
        holder.tvMessage.setText(msg.getMessage());
        // The timestamp is taken as epoch milliseconds and shown as a 12-hour clock with an AM/PM
        // marker in the device locale; for example, a message sent at 14:05 local time shows as
        // 02:05 PM.
        holder.tvTime.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(msg.getTimestamp())));

        // Every branch sets gravity, colour and seen visibility because holders are recycled.
        if (msg.isFromAdmin()) {
            holder.llContainer.setGravity(Gravity.START);
            holder.llBubble.setBackgroundColor(Color.parseColor("#E0E0E0"));
            holder.tvSeen.setVisibility(View.GONE);
        } else {
            holder.llContainer.setGravity(Gravity.END);
            holder.llBubble.setBackgroundColor(Color.parseColor("#C8E6C9"));
            // getSeen() is shown as-is, and only on the user's own messages.
            holder.tvSeen.setText(msg.getSeen());
            holder.tvSeen.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Looks up the row's five views once when the holder is created, so later binds reuse them
     * without calling findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llContainer, llBubble;
        TextView tvMessage, tvTime, tvSeen;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llContainer = itemView.findViewById(R.id.ll_message_container);
            llBubble = itemView.findViewById(R.id.ll_message_bubble);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvSeen = itemView.findViewById(R.id.tv_seen);
        }
    }
}

/*
 * Shows money exchange history, one row per record, with amount, source and target accounts,
 * status, time and receiver details. The status text is colored from color resources by a
 * case-insensitive match. The receiver block changes with the target account: a target naming one
 * of the listed banks shows the receiver's name and branch, and any other target shows only the
 * receiver number. Because rows are recycled, every bind sets the visibility of the name and
 * branch views in both branches.
 */
package com.pelvania.ettehad.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// মুদ্রা বিনিময় হিস্টোরি দেখানোর জন্য Adapter
public class MoneyExchangeAdapter extends RecyclerView.Adapter<MoneyExchangeAdapter.ViewHolder> {

    /**
     * Held by reference from the constructor; the caller must notify the adapter after changing
     * it.
     */
    private List<MoneyExchangeRecord> exchangeList;

    private static final String STATUS_PENDING = "Pending";
    private static final String STATUS_APPROVED = "Approved";
    private static final String STATUS_REJECTED = "Rejected";

    // MFS অ্যাকাউন্টের তালিকা
    private static final List<String> MFS_ACCOUNTS = Arrays.asList("বিকাশ", "নগদ", "রকেট", "ইত্তেহাদ সদস্য");

    // ব্যাংক অ্যাকাউন্টের তালিকা
    private static final List<String> BANK_ACCOUNTS = Arrays.asList("ইসলামি ব্যাংক", "ডাচ বাংলা ব্যাংক");


    public MoneyExchangeAdapter(List<MoneyExchangeRecord> exchangeList) {
        this.exchangeList = exchangeList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_money_exchange_history, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MoneyExchangeRecord record = exchangeList.get(position);
        // The row's own context is used for color lookups, so the adapter keeps no context of its
        // own.
        Context context = holder.itemView.getContext();

        holder.tvExchangeAmount.setText(String.format(Locale.getDefault(), "Amount: ৳%.2f", record.getAmount()));

        holder.tvExchangeFrom.setText("From: " + record.getFromAccount());

        holder.tvExchangeTo.setText("To: " + record.getToAccount());

        String status = record.getStatus();
        holder.tvExchangeStatus.setText(status);

        int statusColor;
        // Matching ignores case, so "approved" and "APPROVED" both take the approved color;
        // anything other than approved or rejected takes the pending color.
        if (status.equalsIgnoreCase(STATUS_APPROVED)) {
            statusColor = ContextCompat.getColor(context, R.color.status_approved);
        } else if (status.equalsIgnoreCase(STATUS_REJECTED)) {
            statusColor = ContextCompat.getColor(context, R.color.status_rejected);
        } else {
            // ডিফল্ট: Pending বা অন্য কোনো স্ট্যাটাস
            statusColor = ContextCompat.getColor(context, R.color.status_pending);
        }
        holder.tvExchangeStatus.setTextColor(statusColor);

        // সময় ফরম্যাট
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy, hh:mm a", new Locale("bn", "BD"));
        // The timestamp is epoch milliseconds; with the Bangladesh Bengali locale, the digits and
        // the am/pm marker follow that locale.
        String formattedDate = sdf.format(new Date(record.getTimestamp()));
        holder.tvExchangeTimestamp.setText(formattedDate);

        // === গ্রহীতার তথ্য দেখানো (ডাইনামিক ভিজিবিলিটি লজিক) ===
        String toAccountDisplay = record.getToAccount();

        // ডাইনামিক চেক: toAccountDisplay-কে BANK_ACCOUNTS তালিকার একটি উপাদানের সাথে তুলনা করা হচ্ছে।
        final boolean isBankTransfer = BANK_ACCOUNTS.stream()
                .anyMatch(type -> toAccountDisplay.toLowerCase().contains(type.toLowerCase()));


        // The check lowercases both sides and tests containment, so a target such as "ডাচ বাংলা
        // ব্যাংক - সঞ্চয়ী" also counts as a bank, while an MFS name like "নগদ" does not.
        if (isBankTransfer) {
            // ব্যাংকের জন্য: টু নাম্বার, নাম এবং ব্রাঞ্চ নাম দেখাবে

            // Receiver: নাম্বার (A/C No.)
            holder.tvExchangeReceiverNumber.setText("Receiver: " + record.getToNumber());
            // Receiver: নাম
            holder.tvExchangeReceiverName.setText(record.getReceiverName());
            // Showing these views again matters because a recycled holder may have had them hidden
            // by an earlier non-bank row.
            holder.tvExchangeReceiverName.setVisibility(View.VISIBLE);

            // Receiver: ব্রাঞ্চ নাম
            holder.tvExchangeBranch.setText("Branch: " + record.getBranchName());
            holder.tvExchangeBranch.setVisibility(View.VISIBLE);

        } else {
            // MFS (বিকাশ/নগদ/রকেট/ইত্তেহাদ সদস্য) বা অন্য যেকোনো কিছুর জন্য: শুধুমাত্র নাম্বার দেখাবে

            // Receiver: নাম্বার (Number)
            holder.tvExchangeReceiverNumber.setText("Receiver: " + record.getToNumber());

            // Receiver: নাম এবং ব্রাঞ্চ নাম লুকানো
            holder.tvExchangeReceiverName.setVisibility(View.GONE);
            // Hiding with GONE also drops their space, so the row shrinks for non-bank targets.
            holder.tvExchangeBranch.setVisibility(View.GONE);
        }

        // Alignment is set again on every bind, placing the time at the view's end side.
        holder.tvExchangeTimestamp.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
    }


    @Override
    public int getItemCount() {
        return exchangeList.size();
    }

    /**
     * Holds the row's views, found once per holder; the receiver name and branch views are the
     * only ones whose visibility changes.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvExchangeAmount;
        TextView tvExchangeStatus;
        TextView tvExchangeFrom;
        TextView tvExchangeTo;

        // রিসিভার তথ্য ভিউগুলির জন্য
        TextView tvExchangeReceiverNumber;
        TextView tvExchangeReceiverName;
        TextView tvExchangeBranch;

        TextView tvExchangeTimestamp;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvExchangeAmount = itemView.findViewById(R.id.tv_exchange_amount);
            tvExchangeStatus = itemView.findViewById(R.id.tv_exchange_status);
            tvExchangeFrom = itemView.findViewById(R.id.tv_exchange_from);
            tvExchangeTo = itemView.findViewById(R.id.tv_exchange_to);

            // রিসিভার ভিউগুলোর IDs
            tvExchangeReceiverNumber = itemView.findViewById(R.id.tv_exchange_receiver_number);
            tvExchangeReceiverName = itemView.findViewById(R.id.tv_exchange_receiver_name);
            tvExchangeBranch = itemView.findViewById(R.id.tv_exchange_branch);

            tvExchangeTimestamp = itemView.findViewById(R.id.tv_exchange_timestamp);
        }
    }
}

/*
 * Shows a member account's payment history, one row per record. Each bind picks labels by payment
 * method, matching two bank names exactly, and formats the time and amount. It colors the status
 * text by an exact, case-sensitive status match, with black as the fallback. Both method branches
 * show the secondary detail view, so bank and other methods differ only in label text.
 */
package com.pelvania.ettehad.models;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * মেম্বার অ্যাকাউন্ট পেমেন্ট হিস্টোরি প্রদর্শনের জন্য অ্যাডাপ্টার।
 * Primary ID এবং Secondary Detail দেখানোর জন্য কাস্টম লেবেল ব্যবহার করে।
 */
public class PaymentHistoryMemberAccountAdapter extends RecyclerView.Adapter<PaymentHistoryMemberAccountAdapter.ViewHolder> {

    /**
     * Held by reference; the caller must notify the adapter after changing it.
     */
    private List<PaymentHistoryMemberAccount> historyList;

    public PaymentHistoryMemberAccountAdapter(List<PaymentHistoryMemberAccount> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_history_member_account, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaymentHistoryMemberAccount history = historyList.get(position);

        // ডেটা আনুন
        String method = history.getPaymentMethod();
        String primaryId = history.getPrimaryId();
        String secondaryId = history.getSecondaryId();

        // প্রাইমারি আইডি এবং সেকেন্ডারি ডিটেইলের জন্য লেবেল এবং মান নির্ধারণ করুন
        String primaryLabel;
        String secondaryLabel;

        // --- Dynamic Label Logic ---
        boolean isBankMethod = method.equals("ইসলামী ব্যাংক") || method.equals("ডাচ বাংলা ব্যাংক");

        // The comparison is exact, so a method with extra spaces or a different spelling falls
        // into the non-bank branch.
        if (isBankMethod) {
            // ব্যাংকিং পেমেন্ট: A/C No এবং Branch নাম দেখাবে
            primaryLabel = "একাউন্ট নম্বর: ";
            // An empty label means a bank row shows the secondary value bare, so a branch "Main"
            // shows as just "Main".
            secondaryLabel = "";

            holder.tvTransactionId.setText(primaryLabel + primaryId);
            holder.tvSecondaryDetail.setText(secondaryLabel + secondaryId);
            // Setting VISIBLE on every bind keeps a recycled row's detail view shown.
            holder.tvSecondaryDetail.setVisibility(View.VISIBLE);

        } else {
            // MFS পেমেন্ট: TxnID এবং Last 3/4 Digit দেখাবে
            primaryLabel = "ট্রানজেকশন: ";
            // For other methods, an ID "TX9" and a detail "1234" show as the transaction label
            // plus TX9 and the last-digits label plus 1234.
            secondaryLabel = "শেষ ৩/৪ ডিজিট: ";

            // UI আপডেট
            holder.tvTransactionId.setText(primaryLabel + primaryId);
            holder.tvSecondaryDetail.setText(secondaryLabel + secondaryId);
            holder.tvSecondaryDetail.setVisibility(View.VISIBLE);
        }

        long timestamp = history.getTimestamp();
        // Only ASCII letters are pattern letters, so the Bengali suffix after the year prints as
        // literal text; full month names come from the Bangladesh Bengali locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyyইং, hh:mm:ss a", new Locale("bn", "BD"));
        String formattedTime = sdf.format(new Date(timestamp));

        holder.tvPaymentMethod.setText(String.format("মাধ্যম: %s", method));
        holder.tvPaymentType.setText(String.format("ধরন: %s", history.getPaymentType()));
        // The amount always gets a leading plus and two decimals, so 250 becomes +250.00৳.
        holder.tvAmount.setText(String.format(Locale.getDefault(), "+%.2f৳", history.getAmount()));
        holder.tvTimestamp.setText("সময়: " + formattedTime);

        // স্ট্যাটাস এবং রঙ
        String status = history.getStatus();
        holder.tvStatus.setText(status);

        // Black is the fallback for any status not listed below, including a null status, since
        // each check calls equals on the literal.
        int defaultColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.black);
        int statusColor;

        // স্ট্যাটাস অনুযায়ী রঙ পরিচালনা
        if ("Pending".equals(status) || "Processing".equals(status)) {
            // If the pending color resource cannot be resolved, the fixed hex color is used
            // instead.
            try {
                // Pending/Processing এর জন্য সাধারণত Yellow/Orange ব্যবহার করা হয়
                statusColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_pending);
            } catch (Exception e) {
                statusColor = Color.parseColor("#FFC300"); // Orange/Yellow
            }
            holder.tvStatus.setTextColor(statusColor);

        } else if ("Success".equals(status)) {
            statusColor = Color.parseColor("#008000"); // সবুজ
            holder.tvStatus.setTextColor(statusColor);

        } else if ("Canceled".equals(status) || "Failed".equals(status)) {
            // Matches only the exact spelling "Canceled", so "Cancelled" falls through to black.
            statusColor = Color.parseColor("#FF0000"); // লাল
            holder.tvStatus.setTextColor(statusColor);

        } else {
            holder.tvStatus.setTextColor(defaultColor);
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Looks up the seven row views once per holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPaymentMethod, tvPaymentType, tvTransactionId, tvSecondaryDetail, tvAmount, tvStatus, tvTimestamp;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // XML এ ID গুলো ব্যবহার করা হচ্ছে
            tvPaymentMethod = itemView.findViewById(R.id.tv_payment_method);
            tvPaymentType = itemView.findViewById(R.id.tv_payment_type);
            tvTransactionId = itemView.findViewById(R.id.tv_transaction_id);
            tvSecondaryDetail = itemView.findViewById(R.id.tv_secondary_detail);
            tvAmount = itemView.findViewById(R.id.tv_amount);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvTimestamp = itemView.findViewById(R.id.tv_timestamp);
        }
    }
}

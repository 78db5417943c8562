/*
 * Shows a list of mobile recharges, one row per record, in the order of the given list. Each bind
 * fills the row's text from a MemberMobileRecharge, colors the status and formats the time. It
 * also attaches two copy buttons that put the number or the transaction ID on the clipboard and
 * confirm with a toast. The list is held by reference, so callers that change it must notify the
 * adapter themselves.
 */
package com.pelvania.ettehad.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberMobileRechargeAdapter extends RecyclerView.Adapter<MemberMobileRechargeAdapter.RechargeViewHolder> {

    /**
     * Shared with the caller, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private List<MemberMobileRecharge> rechargeList;
    // কন্টেক্সট প্রয়োজন ক্লিবোর্ড ব্যবহার এবং Toast দেখানোর জন্য
    private Context context;

    public MemberMobileRechargeAdapter(List<MemberMobileRecharge> rechargeList, Context context) {
        this.rechargeList = rechargeList;
        this.context = context;
    }

    @NonNull
    @Override
    public RechargeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_mobile_recharge, parent, false);
        return new RechargeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RechargeViewHolder holder, int position) {
        // Amounts print with two decimals in the device locale, so 50.5 shows as ৳50.50 under an
        // English locale; the cashback line uses the same format.
        MemberMobileRecharge recharge = rechargeList.get(position);

        // ডেটা সেট করা
        holder.tvRechargeAmount.setText(String.format(Locale.getDefault(), "৳%.2f", recharge.getAmount()));
        holder.tvRechargeStatus.setText(recharge.getStatus());
        holder.tvRechargeNumber.setText(recharge.getNumber());
        holder.tvRechargeType.setText(recharge.getRechargeType());
        // The ID line is built by concatenation, so a null ID shows as "ID: null".
        holder.tvTransactionId.setText("ID: " + recharge.getTransactionId());

        // ক্যাশব্যাক দেখানো হচ্ছে (getCommissionAmount() ব্যবহার করে)
        holder.tvCashback.setText(String.format(Locale.getDefault(), "ক্যাশবেক: ৳%.2f", recharge.getCommissionAmount()));

        // স্ট্যাটাস অনুযায়ী টেক্সট কালার সেট করা
        if (recharge.getStatus().equalsIgnoreCase("Success")) {
            // The status match ignores case, so "success" and "SUCCESS" both turn green.
            holder.tvRechargeStatus.setTextColor(Color.parseColor("#4CAF50")); // সবুজ
        } else if (recharge.getStatus().equalsIgnoreCase("Failed")) {
            holder.tvRechargeStatus.setTextColor(Color.parseColor("#F44336")); // লাল
        } else {
            // Any status other than success or failed gets orange, not only pending.
            holder.tvRechargeStatus.setTextColor(Color.parseColor("#FF9800")); // কমলা (Pending)
        }

        // সময় ফরম্যাট করা এবং সেট করা
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, dd MMM yyyy", new Locale("bn", "BD"));
        // The formatter is built on each bind with the Bangladesh Bengali locale, so month names
        // and the am/pm marker follow that locale; a timestamp of 0 gives 1 January 1970 in the
        // device time zone.
        String formattedDate = sdf.format(new Date(recharge.getTimestamp()));
        holder.tvRechargeTimestamp.setText(formattedDate);

        // মোবাইল নাম্বার কপি করার লজিক
        holder.ivCopyIcon.setOnClickListener(v -> {
            // The listener captures this row's recharge, and each bind replaces it, so a recycled
            // row copies the number of the item it now shows.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Mobile Number", recharge.getNumber());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "মোবাইল নাম্বার কপি করা হয়েছে!", Toast.LENGTH_SHORT).show();
        });

        // ট্রানজাকশন আইডি কপি করার লজিক
        holder.ivCopyIdIcon.setOnClickListener(v -> {
            // Same pattern as the number copy, with the transaction ID and its own clip label.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Transaction ID", recharge.getTransactionId());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "ট্রানজাকশন আইডি কপি করা হয়েছে!", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public int getItemCount() {
        return rechargeList.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values.
     */
    public static class RechargeViewHolder extends RecyclerView.ViewHolder {
        TextView tvRechargeAmount, tvRechargeStatus, tvRechargeNumber, tvRechargeType, tvRechargeTimestamp, tvTransactionId, tvCashback;
        ImageView ivCopyIcon, ivCopyIdIcon;

        public RechargeViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRechargeAmount = itemView.findViewById(R.id.tv_recharge_amount);
            tvRechargeStatus = itemView.findViewById(R.id.tv_recharge_status);
            tvRechargeNumber = itemView.findViewById(R.id.tv_recharge_number);
            tvRechargeType = itemView.findViewById(R.id.tv_recharge_type);
            tvRechargeTimestamp = itemView.findViewById(R.id.tv_recharge_timestamp);
            tvTransactionId = itemView.findViewById(R.id.tv_transaction_id);
            ivCopyIcon = itemView.findViewById(R.id.iv_copy_icon);
            ivCopyIdIcon = itemView.findViewById(R.id.iv_copy_id_icon);
            tvCashback = itemView.findViewById(R.id.tv_cashback);
        }
    }
}

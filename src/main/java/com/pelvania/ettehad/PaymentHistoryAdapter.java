/*
 * Binds a list of InvestmentModel payments to rows of item_payment_history, one row per entry.
 * Each row shows the month key rewritten as a Bengali month name and year, the amount rounded and
 * grouped in the bn-BD locale, the method, the date, and the status text tinted by its value. The
 * adapter shows the caller's list directly.
 */
package com.pelvania.ettehad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {

    private final List<InvestmentModel> historyList;
    private final Context context;

    /**
     * Stores the caller's list without copying it, so later changes to that list need a notify
     * call on this adapter before they appear.
     */
    public PaymentHistoryAdapter(Context context, List<InvestmentModel> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    /**
     * Looks up the five text views once per inflated row, so rebinding only sets their text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMonth;
        public TextView tvAmount;
        public TextView tvStatus;
        public TextView tvMethod;
        public TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMonth = itemView.findViewById(R.id.tv_history_month);
            tvAmount = itemView.findViewById(R.id.tv_history_amount);
            tvStatus = itemView.findViewById(R.id.tv_history_status);
            tvMethod = itemView.findViewById(R.id.tv_history_method);
            tvDate = itemView.findViewById(R.id.tv_history_date);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView; the parent is used only for
        // layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.item_payment_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The amount must be a numeric string, because it is parsed with Double.parseDouble. It is
        // rounded to whole taka, so 1500.6 shows as 1,501 in bn-BD symbols.
        InvestmentModel model = historyList.get(position);

        // বাংলায় মাসের নাম ও বছর ফরম্যাট করুন
        String formattedMonth = formatMonth(model.getMonthKey());
        viewHolder.tvMonth.setText(formattedMonth);

        // অ্যামাউন্ট ফরম্যাট করুন
        viewHolder.tvAmount.setText("পরিমাণ: " + String.format(new Locale("bn", "BD"), "%,.0f ৳", Double.parseDouble(model.getAmount())));

        // বাকি তথ্য সেট করুন
        viewHolder.tvMethod.setText("পদ্ধতি: " + model.getPaymentMethod());
        viewHolder.tvDate.setText("তারিখ: " + model.getDate());

        // স্ট্যাটাস অনুযায়ী টেক্সট ও রং পরিবর্তন করুন
        String status = model.getStatus();
        viewHolder.tvStatus.setText(status);

        int color;
        // The status must not be null, since a switch on a null String throws. Any value other
        // than the three listed is shown in white.
        switch (status) {
            case "pending":
                color = context.getResources().getColor(R.color.status_pending);
                break;
            case "approved":
                color = context.getResources().getColor(R.color.status_successfully);
                break;
            case "rejected":
                color = context.getResources().getColor(R.color.red);
                break;
            default:
                color = context.getResources().getColor(R.color.white);
                break;
        }
        viewHolder.tvStatus.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    // বাংলায় মাসের নাম ও বছর ফরম্যাট করার জন্য সহায়ক ফাংশন
    private String formatMonth(String monthKey) {
        // The key is parsed as year and month and rewritten as the full Bengali month name, a
        // comma, the year and the literal suffix ইং. If parsing fails for any reason, including a
        // null key, the key is returned unchanged instead of throwing.
        try {
            // yyyy-MM ফরম্যাট থেকে তারিখ তৈরি
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            Date date = originalFormat.parse(monthKey);
            // মাসের নাম ও বছর আলাদা করা
            SimpleDateFormat targetFormat = new SimpleDateFormat("MMMM, yyyy 'ইং'", new Locale("bn", "BD"));
            return targetFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return monthKey; // ত্রুটি হলে মূল স্ট্রিং ফেরত দিন
        }
    }
}

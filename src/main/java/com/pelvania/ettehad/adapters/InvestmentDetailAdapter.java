/*
 * Shows one row per month of an investment record, switching each row between a paid layout and a
 * single unpaid status label. The paid layout shows amount, payment method, transaction digits,
 * points and payment time. The details button appears only on paid rows and passes that row's
 * InvestmentMonth to the listener given at construction. The holder is an inner class so its click
 * handler can read the adapter's list at the clicked position.
 */
package com.pelvania.ettehad.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;
import com.pelvania.ettehad.models.InvestmentMonth;

import java.util.List;
import java.util.Locale;

public class InvestmentDetailAdapter extends RecyclerView.Adapter<InvestmentDetailAdapter.InvestmentViewHolder> {

    private final Context context;
    /**
     * Held by reference; the click handler reads it at click time, so it must still match what the
     * view shows.
     */
    private final List<InvestmentMonth> investmentList;
    private final OnDetailsClickListener detailsClickListener;

    public InvestmentDetailAdapter(Context context, List<InvestmentMonth> investmentList, OnDetailsClickListener listener) {
        this.context = context;
        this.investmentList = investmentList;
        this.detailsClickListener = listener;
    }

    @NonNull
    @Override
    public InvestmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_investment_detail, parent, false);
        // The listener goes into the holder once at creation, so the click handler is set once per
        // view, not on every bind.
        return new InvestmentViewHolder(view, detailsClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull InvestmentViewHolder holder, int position) {
        InvestmentMonth item = investmentList.get(position);

        // The month label is set for both paid and unpaid rows.
        holder.tvMonth.setText("মাস: " + item.getMonthName());

        // Each branch sets all three visibilities, so a recycled row that was paid cannot keep its
        // details layout when it now shows an unpaid month, or the reverse.
        if (item.isPaid()) {
            holder.paidLayout.setVisibility(View.VISIBLE);
            holder.btnViewDetails.setVisibility(View.VISIBLE);
            holder.tvUnpaidStatus.setVisibility(View.GONE);

            // The amount is joined as text without formatting, so it shows as the value's own
            // string form.
            holder.tvAmount.setText("পরিমাণ: " + item.getAmount());
            holder.tvAmount.setTextColor(Color.parseColor("#1B5E20"));

            holder.tvPaymentMethod.setText("পেমেন্ট মাধ্যম: " + item.getPaymentMethod());
            holder.tvTransactionId.setText("শেষ ৩/৪ সংখ্যা: " + item.getTransactionId());
            // Points are rounded half up to a whole number, e.g. 12.5 shows as 13.
            holder.tvPoints.setText("অর্জন করা পয়েন্ট: " + String.format(Locale.getDefault(), "%.0f", item.getPoints()) + " পয়েন্ট");
            holder.tvPaymentTime.setText("পেমেন্টের সময়: " + item.getPaymentDateTime());

        } else {
            holder.paidLayout.setVisibility(View.GONE);
            holder.btnViewDetails.setVisibility(View.GONE);
            holder.tvUnpaidStatus.setVisibility(View.VISIBLE);

            // Text and colour are set here rather than once, on every unpaid bind.
            holder.tvUnpaidStatus.setText("বাকি");
            holder.tvUnpaidStatus.setTextColor(Color.parseColor("#B71C1C"));
        }
    }

    @Override
    public int getItemCount() {
        return investmentList.size();
    }

    public class InvestmentViewHolder extends RecyclerView.ViewHolder {
        TextView tvMonth, tvAmount, tvPaymentMethod, tvTransactionId, tvPoints, tvPaymentTime, tvUnpaidStatus;
        LinearLayout paidLayout;
        Button btnViewDetails;

        public InvestmentViewHolder(@NonNull View itemView, final OnDetailsClickListener listener) {
            super(itemView);

            // Month, the paid block, the details button and the unpaid label switch per row; the
            // five views below sit inside the paid block.
            tvMonth = itemView.findViewById(R.id.tvMonth);
            paidLayout = itemView.findViewById(R.id.paidDetailsLayout);
            btnViewDetails = itemView.findViewById(R.id.btnViewDetails);
            tvUnpaidStatus = itemView.findViewById(R.id.tvUnpaidStatus);

            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvPaymentMethod = itemView.findViewById(R.id.tvPaymentMethod);
            tvTransactionId = itemView.findViewById(R.id.tvTransactionId);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvPaymentTime = itemView.findViewById(R.id.tvPaymentTime);

            // The position is read when the click happens, not captured at bind, so the item stays
            // correct after rows shift.
            btnViewDetails.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is not bound to an adapter position, for example
                    // while being removed; the click is then ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onDetailsClick(investmentList.get(position));
                    }
                }
            });
        }
    }

    /**
     * Called only from paid rows, since the details button is hidden on unpaid ones.
     */
    public interface OnDetailsClickListener {
        void onDetailsClick(InvestmentMonth investmentMonth);
    }
}

/*
 * Binds Order objects into item_order_history rows, reading the order's public fields directly.
 * Each entry in items is a map from which productTitle and quantity are read and joined, one line
 * per item. The total is formatted to two decimals, and the timestamp, when it is numeric, is
 * shown as a date and a 12-hour time.
 */
package com.pelvania.ettehad.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;
import com.pelvania.ettehad.models.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the user's orders: id, items as "title × quantity", total, status and time. The list is
 * shared with the activity, which refills it and notifies.
 */
public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderViewHolder> {

    private final List<Order> orderList;

    public OrderHistoryAdapter(List<Order> orderList) {
        this.orderList = orderList;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_history, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        Order order = orderList.get(position);
        holder.tvOrderId.setText("অর্ডার আইডি: " + order.orderId);

        StringBuilder items = new StringBuilder();
        // A null items list gives an empty items text rather than an error.
        if (order.items != null) {
            for (Map<String, Object> item : order.items) {
                // A newline goes only between entries, so there is no leading or trailing blank
                // line. For example, {productTitle: Rice, quantity: 2} and {productTitle: Oil,
                // quantity: 1} render as "Rice × 2" with "Oil × 1" on the next line.
                if (items.length() > 0) items.append("\n");
                // A missing key appends the text "null", since StringBuilder.append writes "null"
                // for a null Object.
                items.append(item.get("productTitle")).append(" × ").append(item.get("quantity"));
            }
        }
        holder.tvOrderItems.setText(items.toString());

        // For example, a totalAmount of 1250.5 shows as ৳ 1250.50, using the locale's decimal
        // sign.
        holder.tvOrderTotal.setText(String.format(Locale.getDefault(), "মোট: ৳ %.2f", order.totalAmount));
        holder.tvOrderStatus.setText("অবস্থা: " + order.status);

        // The server writes the timestamp as epoch millis, which arrives as a Number.
        if (order.timestamp instanceof Number) {
            holder.tvOrderTime.setText(new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                    .format(new Date(((Number) order.timestamp).longValue())));
        } else {
            // Cleared explicitly so a recycled row does not keep the previous order's time.
            holder.tvOrderTime.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderId, tvOrderItems, tvOrderTotal, tvOrderStatus, tvOrderTime;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderId = itemView.findViewById(R.id.tv_order_id);
            tvOrderItems = itemView.findViewById(R.id.tv_order_items);
            tvOrderTotal = itemView.findViewById(R.id.tv_order_total);
            tvOrderStatus = itemView.findViewById(R.id.tv_order_status);
            tvOrderTime = itemView.findViewById(R.id.tv_order_time);
        }
    }
}

/*
 * Shows the items of a cart list as rows with image, title, two-decimal price and quantity, and
 * lets the user step each quantity up or down. The adapter keeps the caller's list by reference
 * and removes an item from it in place when its quantity reaches zero, so the caller's list
 * shrinks too. Each button click first reports the new quantity to the listener, then updates the
 * CartItem and the row's text. With no listener set, a click changes nothing; an increment past
 * stock still shows the toast.
 */
package com.pelvania.ettehad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.R;
import com.pelvania.ettehad.models.CartItem;

import java.util.List;
import java.util.Locale;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private Context context;
    /**
     * The caller's own list, not a copy: decrementing a row to zero removes the item here, so the
     * caller's list changes as well.
     */
    private List<CartItem> cartItemList;
    private OnQuantityChangeListener onQuantityChangeListener;

    public CartAdapter(Context context, List<CartItem> cartItemList, OnQuantityChangeListener onQuantityChangeListener) {
        this.context = context;
        this.cartItemList = cartItemList;
        this.onQuantityChangeListener = onQuantityChangeListener;
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cart_product, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        CartItem cartItem = cartItemList.get(position);
        holder.tvCartTitle.setText(cartItem.getProduct().getItemTitle());
        // Two decimals with the device locale's separators, e.g. a price of 120.5 shows as "৳
        // 120.50".
        holder.tvCartPrice.setText(String.format(Locale.getDefault(), "৳ %.2f", cartItem.getProduct().getItemPrice()));
        holder.tvQuantity.setText(String.valueOf(cartItem.getQuantity()));
        
        Glide.with(context)
             .load(cartItem.getProduct().getItemImg())
             .placeholder(R.drawable.ettehad_logo)
             .into(holder.ivCartImage);

        // Stock is the upper bound: with stock 5, quantity 4 becomes 5, but quantity 5 would
        // become 6 > 5, so only the toast shows and nothing else changes.
        holder.btnIncrement.setOnClickListener(v -> {
            int newQuantity = cartItem.getQuantity() + 1;
            if (newQuantity <= cartItem.getProduct().getItemStock()) {
                if (onQuantityChangeListener != null) {
                    // The listener runs before the local item is updated, so inside the callback
                    // cartItem.getQuantity() still returns the old value.
                    onQuantityChangeListener.onQuantityChanged(cartItem, newQuantity);
                    cartItem.setQuantity(newQuantity); // Update local object
                    holder.tvQuantity.setText(String.valueOf(newQuantity));
                }
            } else {
                Toast.makeText(context, "স্টকে পর্যাপ্ত পণ্য নেই।", Toast.LENGTH_SHORT).show();
            }
        });

        // Zero is the floor: at quantity 0 a click yields -1 and is ignored without any message.
        holder.btnDecrement.setOnClickListener(v -> {
            int newQuantity = cartItem.getQuantity() - 1;
            if (newQuantity >= 0) {
                if (onQuantityChangeListener != null) {
                    onQuantityChangeListener.onQuantityChanged(cartItem, newQuantity);
                    cartItem.setQuantity(newQuantity); // Update local object
                    holder.tvQuantity.setText(String.valueOf(newQuantity));
                    // At zero the item leaves the list; the range change rebinds the rows after
                    // it, so their click handlers capture their new, shifted positions.
                    if (newQuantity == 0) {
                        cartItemList.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, cartItemList.size());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cartItemList.size();
    }

    /**
     * Finds the six row views once per inflated row, so binding only sets values.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCartImage;
        ImageButton btnIncrement, btnDecrement;
        TextView tvCartTitle, tvCartPrice, tvQuantity;

        public CartViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCartImage = itemView.findViewById(R.id.iv_cart_image);
            tvCartTitle = itemView.findViewById(R.id.tv_cart_title);
            tvCartPrice = itemView.findViewById(R.id.tv_cart_price);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            btnDecrement = itemView.findViewById(R.id.btn_decrement);
            btnIncrement = itemView.findViewById(R.id.btn_increment);
        }
    }

    /**
     * Gets the item and the proposed quantity before the adapter applies it to the item or the
     * row.
     */
    public interface OnQuantityChangeListener {
        void onQuantityChanged(CartItem cartItem, int newQuantity);
    }
}

/*
 * Lists shop products as cards with image, title, company, details, whole-number price and stock,
 * and wires two actions per row. Tapping the details text calls the owning activity to show a
 * dialog, which is why the context field is typed as that activity. Tapping the cart icon goes to
 * the add-to-cart listener given at construction. setProductList swaps in a new list and redraws
 * every row.
 */
package com.pelvania.ettehad.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvania.ettehad.EttehadShopActivity;
import com.pelvania.ettehad.R;
import com.pelvania.ettehad.models.Product;

import java.util.List;
import java.util.Locale;

public class EttehadShopAdapter extends RecyclerView.Adapter<EttehadShopAdapter.ProductViewHolder> {

    private EttehadShopActivity context;
    /**
     * Held by reference; setProductList replaces it, after which edits to the former list no
     * longer reach the view.
     */
    private List<Product> productList;
    private OnAddToCartListener onAddToCartListener;

    public interface OnAddToCartListener {
        void onAddToCartClicked(Product product);
    }

    public EttehadShopAdapter(EttehadShopActivity context, List<Product> productList, OnAddToCartListener onAddToCartListener) {
        this.context = context;
        this.productList = productList;
        this.onAddToCartListener = onAddToCartListener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_shop_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Product product = productList.get(position);
        holder.tvProductTitle.setText(product.getItemTitle());
        holder.tvProductCompany.setText(product.getItemCompany());
        holder.tvProductDetails.setText(product.getItemDetails());
        // No decimals, rounded half up, e.g. 99.6 shows as "৳ 100".
        holder.tvProductPrice.setText(String.format(Locale.getDefault(), "৳ %.0f", product.getItemPrice()));
        // Set for every product first; the out-of-stock branch below overwrites this text.
        holder.tvProductStock.setText("পণ্য মজুত আছে: " + product.getItemStock() + "টি");

        Glide.with(context)
             .load(product.getItemImg())
             .placeholder(R.drawable.ettehad_logo)
             .into(holder.ivProductImage);

        // Set click listener to show details dialog
        holder.tvProductDetails.setOnClickListener(v -> context.showProductDetailsDialog(product));

        // With no listener, the tap does nothing.
        holder.ivAddToCart.setOnClickListener(v -> {
            if (onAddToCartListener != null) {
                onAddToCartListener.onAddToCartClicked(product);
            }
        });

        // Hide add to cart button if no stock
        if (product.getItemStock() <= 0) {
            // Zero or negative stock hides the icon, so such a product cannot be added from this
            // row.
            holder.ivAddToCart.setVisibility(View.GONE);
            holder.tvProductStock.setText("স্টক নেই");
        } else {
            // Visibility is set in both branches because a recycled row may still carry GONE from
            // an out-of-stock product.
            holder.ivAddToCart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Holds the row's seven views, found once when the row is inflated.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProductImage;
        TextView tvProductTitle, tvProductCompany, tvProductDetails, tvProductPrice, tvProductStock;
        ImageView ivAddToCart;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProductImage = itemView.findViewById(R.id.iv_product_image);
            tvProductTitle = itemView.findViewById(R.id.tv_product_title);
            tvProductCompany = itemView.findViewById(R.id.tv_product_company);
            tvProductDetails = itemView.findViewById(R.id.tv_product_details);
            tvProductPrice = itemView.findViewById(R.id.tv_product_price);
            tvProductStock = itemView.findViewById(R.id.tv_product_stock);
            ivAddToCart = itemView.findViewById(R.id.iv_add_to_cart);
        }
    }

    /**
     * Replaces the list reference without copying and redraws all rows, since any item may have
     * changed.
     */
    public void setProductList(List<Product> newProductList) {
        this.productList = newProductList;
        notifyDataSetChanged();
    }
}

/*
 * Runs a shop screen that streams products from the "EttehadShop" database node into a searchable
 * list, keeps a cart in memory, and turns it into an order record under "orders". Product
 * snapshots refill allProducts, filterProducts narrows them into filteredProducts, and the adapter
 * draws that list; add-to-cart callbacks and the cart dialog both edit the shared cartItems map,
 * and every change refreshes the badge. Checkout is a chain: cart dialog, then a two-step profile
 * lookup, then a summary dialog with a 5% cashback, then the write. Live listeners for products,
 * balance and order history are kept in fields so onDestroy can detach them.
 */
package com.pelvania.ettehad;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.adapters.CartAdapter;
import com.pelvania.ettehad.adapters.EttehadShopAdapter;
import com.pelvania.ettehad.adapters.OrderHistoryAdapter;
import com.pelvania.ettehad.models.CartItem;
import com.pelvania.ettehad.models.Order;
import com.pelvania.ettehad.models.Product;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EttehadShopActivity extends AppCompatActivity implements EttehadShopAdapter.OnAddToCartListener {
    private RecyclerView rvShopProducts;
    private ImageView ivCart;
    private SearchView searchView;
    private TextView tvCurrentBalance;
    private TextView tvCartCount;
    private ImageView ivOrderHistory;

    private DatabaseReference productsRef;
    /**
     * The account and profile references stay null when no user is signed in, so code using them
     * must check currentUser or the reference first.
     */
    private DatabaseReference userAccountRef, userProfileRef, ordersRef;
    private FirebaseUser currentUser;
    /**
     * Each listener is stored so it can be detached later; orderHistoryListener is only set once
     * the history dialog is opened.
     */
    private ValueEventListener productsListener, balanceListener, orderHistoryListener;

    /**
     * allProducts holds every product from the latest snapshot; filteredProducts is the subset
     * matching the search text and is the list handed to the adapter.
     */
    private List<Product> allProducts;
    private List<Product> filteredProducts;
    /**
     * The cart is keyed by product id, so adding the same product again raises its quantity
     * instead of making a second entry; it lives only in memory and is cleared only after a
     * successful order write.
     */
    private Map<String, CartItem> cartItems;

    private EttehadShopAdapter shopAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ettehad_shop);

        rvShopProducts = findViewById(R.id.rv_shop_products);
        ivCart = findViewById(R.id.iv_cart);
        searchView = findViewById(R.id.search_view);
        tvCurrentBalance = findViewById(R.id.tv_current_balance);
        tvCartCount = findViewById(R.id.tv_cart_count);
        ivOrderHistory = findViewById(R.id.iv_order_history);

        allProducts = new ArrayList<>();
        filteredProducts = new ArrayList<>();
        cartItems = new HashMap<>();

        // The adapter gets the same filteredProducts instance that filterProducts later clears and
        // refills, and this activity as its add-to-cart listener.
        shopAdapter = new EttehadShopAdapter(this, filteredProducts, this);
        rvShopProducts.setLayoutManager(new LinearLayoutManager(this));
        rvShopProducts.setAdapter(shopAdapter);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        productsRef = FirebaseDatabase.getInstance().getReference().child("EttehadShop");
        ordersRef = FirebaseDatabase.getInstance().getReference().child("orders");
        if (currentUser != null) {
            // The balance lives under the user's "MemberAccount" child, while linkedManagerName
            // and linkedMemberId are read from the user node itself through userProfileRef.
            userAccountRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage").child(currentUser.getUid()).child("MemberAccount");
            userProfileRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage").child(currentUser.getUid());
        }

        // loadProducts runs before setupSearch, but its callback reads searchView's current query,
        // so the first snapshot respects any text already typed.
        loadProducts();
        setupSearch();
        setupBalanceListener();

        ivCart.setOnClickListener(v -> showCartDialog());
        ivOrderHistory.setOnClickListener(v -> showOrderHistory());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // productsListener is always set in onCreate, so it is removed without a null check; the
        // other two listeners exist only for a signed-in user or after the history dialog opened.
        productsRef.removeEventListener(productsListener);
        if (balanceListener != null) userAccountRef.child("balance").removeEventListener(balanceListener);
        if (orderHistoryListener != null) ordersRef.removeEventListener(orderHistoryListener);
    }

    private void setupBalanceListener() {
        if (userAccountRef != null) {
            // A live listener, so the balance label follows every server change to the balance,
            // not just the first value.
            balanceListener = userAccountRef.child("balance").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Double balance = snapshot.getValue(Double.class);
                    // A missing or non-numeric balance leaves the label as it was; for example,
                    // 1234.5 shows as "৳ 1234.50" with two decimals, digits formatted in the
                    // default locale.
                    if (balance != null) {
                        tvCurrentBalance.setText(String.format(Locale.getDefault(), "৳ %.2f", balance));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(EttehadShopActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void loadProducts() {
        // Each snapshot carries the whole product node, so the list is rebuilt from scratch rather
        // than patched item by item.
        productsListener = productsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                allProducts.clear();
                for (DataSnapshot productSnapshot : snapshot.getChildren()) {
                    Product product = productSnapshot.getValue(Product.class);
                    if (product != null) {
                        // The database key becomes the item id, which is what the cart map and the
                        // order items use as productId.
                        product.setItemId(productSnapshot.getKey());
                        allProducts.add(product);
                    }
                }
                // Re-applying the current query keeps a search in force when products change on
                // the server, instead of jumping back to the full list.
                filterProducts(searchView.getQuery().toString());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(EttehadShopActivity.this, "প্রোডাক্ট লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupSearch() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happened on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterProducts(newText);
                return true;
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test on the title: "Rice" matches a query of "ric".
     * An empty or null query copies all products; a product with a null title would throw here.
     */
    private void filterProducts(String query) {
        filteredProducts.clear();
        if (TextUtils.isEmpty(query)) {
            filteredProducts.addAll(allProducts);
        } else {
            for (Product product : allProducts) {
                if (product.getItemTitle().toLowerCase().contains(query.toLowerCase())) {
                    filteredProducts.add(product);
                }
            }
        }
        shopAdapter.setProductList(filteredProducts);
    }

    @Override
    public void onAddToCartClicked(Product product) {
        if (cartItems.containsKey(product.getItemId())) {
            CartItem cartItem = cartItems.get(product.getItemId());
            // Quantity may grow only while below the current stock: with stock 3 and quantity 3 in
            // the cart, the add is refused with a toast.
            if (cartItem.getQuantity() < product.getItemStock()) {
                cartItem.setQuantity(cartItem.getQuantity() + 1);
                Toast.makeText(this, "কার্টে " + product.getItemTitle() + " এর সংখ্যা বে\u09a1\u09bcেছে।", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "স্টকে পর্যাপ্ত পণ্য নেই।", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A new entry starts at quantity 1 and needs stock above zero; the badge is refreshed
            // below whether or not the add succeeded.
            if (product.getItemStock() > 0) {
                cartItems.put(product.getItemId(), new CartItem(product, 1));
                Toast.makeText(this, product.getItemTitle() + " কার্টে যোগ করা হয়েছে।", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "এই পণ্যটি বর্তমানে মজুত নেই।", Toast.LENGTH_SHORT).show();
            }
        }
        updateCartCountBadge();
    }

    private void showCartDialog() {
        // An empty cart shows only a toast; no dialog is built.
        if (cartItems.isEmpty()) {
            Toast.makeText(this, "আপনার কোন প্রডাক্ট এড টু কার্ডে নেই", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_cart_summary, null);
        builder.setView(dialogView);

        RecyclerView rvCartItems = dialogView.findViewById(R.id.rv_cart_items);
        TextView tvCartTotal = dialogView.findViewById(R.id.tv_cart_total);
        Button btnPurchase = dialogView.findViewById(R.id.btn_purchase);

        // The adapter works on a snapshot copy of the cart values, so removals through the
        // callback change cartItems but not this list.
        List<CartItem> cartProductList = new ArrayList<>(cartItems.values());
        CartAdapter cartAdapter = new CartAdapter(this, cartProductList, (cartItem, newQuantity) -> {
            // Zero or less removes the product from the cart; a quantity above stock is refused
            // and the old quantity kept; otherwise the new quantity is stored.
            if (newQuantity <= 0) {
                cartItems.remove(cartItem.getProduct().getItemId());
            } else {
                if (newQuantity > cartItem.getProduct().getItemStock()) {
                    Toast.makeText(this, "স্টকে পর্যাপ্ত পণ্য নেই।", Toast.LENGTH_SHORT).show();
                } else {
                    cartItem.setQuantity(newQuantity);
                }
            }
            // The total, the shop list and the badge are refreshed after every change, including a
            // refused one.
            updateCartTotal(tvCartTotal);
            shopAdapter.notifyDataSetChanged();
            updateCartCountBadge();
            // Once the last item is gone, purchase and total are hidden so an empty cart cannot go
            // to checkout.
            if (cartItems.isEmpty()) {
                btnPurchase.setVisibility(View.GONE);
                tvCartTotal.setVisibility(View.GONE);
            }
        });

        rvCartItems.setLayoutManager(new LinearLayoutManager(this));
        rvCartItems.setAdapter(cartAdapter);

        updateCartTotal(tvCartTotal);

        AlertDialog dialog = builder.create();

        // When the cart adapter reports a full data change and the cart is empty, the dialog
        // closes with the empty-cart toast.
        cartAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (cartItems.isEmpty()) {
                    dialog.dismiss();
                    Toast.makeText(EttehadShopActivity.this, "আপনার কোন প্রডাক্ট এড টু কার্ডে নেই", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The cart dialog closes before checkout begins; cartItems stays unchanged until an order
        // write succeeds.
        btnPurchase.setOnClickListener(v -> {
            dialog.dismiss();
            showPurchaseDetailsDialog();
        });

        dialog.show();
    }

    /**
     * Sums each item's getTotalPrice(); an empty cart shows 0.00.
     */
    private void updateCartTotal(TextView tvCartTotal) {
        double total = 0;
        for (CartItem item : cartItems.values()) {
            total += item.getTotalPrice();
        }
        tvCartTotal.setText(String.format(Locale.getDefault(), "মোট: ৳ %.2f", total));
    }

    /**
     * The badge counts units, not products: 2 of one item and 3 of another show 5; at zero it is
     * hidden.
     */
    private void updateCartCountBadge() {
        int totalCount = 0;
        for (CartItem item : cartItems.values()) {
            totalCount += item.getQuantity();
        }
        if (totalCount > 0) {
            tvCartCount.setText(String.valueOf(totalCount));
            tvCartCount.setVisibility(View.VISIBLE);
        } else {
            tvCartCount.setVisibility(View.GONE);
        }
    }

    /**
     * Public, so code outside this class can open a plain title-and-details dialog for a product.
     */
    public void showProductDetailsDialog(Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(product.getItemTitle());
        builder.setMessage(product.getItemDetails());
        builder.setPositiveButton("ঠিক আছে", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Buyer details come from two reads: the user node gives linkedManagerName and linkedMemberId,
     * which locate the member record under managers/<manager>/members/<member>.
     */
    private void showPurchaseDetailsDialog() {
        if (currentUser == null) {
            Toast.makeText(this, "ক্রয় সম্পন্ন করতে লগইন করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        userProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                // If the user node is missing or either link field is empty, no dialog and no
                // message appear.
                if (userSnapshot.exists()) {
                    String linkedManagerName = userSnapshot.child("linkedManagerName").getValue(String.class);
                    String linkedMemberId = userSnapshot.child("linkedMemberId").getValue(String.class);
                    if (!TextUtils.isEmpty(linkedManagerName) && !TextUtils.isEmpty(linkedMemberId)) {
                        DatabaseReference memberProfileRef = FirebaseDatabase.getInstance().getReference()
                                .child("managers").child(linkedManagerName)
                                .child("members").child(linkedMemberId);
                        // Single-value reads fetch once; nothing stays attached after the
                        // callback.
                        memberProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot memberSnapshot) {
                                // Any of name, phone or address may be null here and are passed on
                                // as they are.
                                String buyerName = memberSnapshot.child("name").getValue(String.class);
                                String buyerMobile = memberSnapshot.child("phone").getValue(String.class);
                                String buyerAddress = memberSnapshot.child("address").getValue(String.class);
                                showFinalPurchaseDialog(buyerName, buyerMobile, buyerAddress);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                Toast.makeText(EttehadShopActivity.this, "ক্রেতার তথ্য লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(EttehadShopActivity.this, "ইউজার প্রোফাইল লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the order summary from cartItems as it is when the dialog opens, computing each line
     * as price times quantity.
     */
    private void showFinalPurchaseDialog(String name, String mobile, String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_purchase_details, null);
        builder.setView(dialogView);

        LinearLayout llOrderItems = dialogView.findViewById(R.id.ll_order_items);
        TextView tvOrderSubtotal = dialogView.findViewById(R.id.tv_order_subtotal);
        TextView tvOrderCashback = dialogView.findViewById(R.id.tv_order_cashback);
        TextView tvOrderTotalPayable = dialogView.findViewById(R.id.tv_order_total_payable);
        TextView tvBuyerName = dialogView.findViewById(R.id.tv_buyer_name);
        TextView tvBuyerMobile = dialogView.findViewById(R.id.tv_buyer_mobile);
        TextView tvBuyerAddress = dialogView.findViewById(R.id.tv_buyer_address);
        ImageView ivCopyMobile = dialogView.findViewById(R.id.iv_copy_mobile);
        Button btnConfirmPurchase = dialogView.findViewById(R.id.btn_confirm_purchase);

        // ক্যালকুলেট মোট টাকা
        double tempSubtotal = 0;
        for (CartItem item : cartItems.values()) {
            double itemTotal = item.getProduct().getItemPrice() * item.getQuantity();
            tempSubtotal += itemTotal;

            TextView tvItem = new TextView(this);
            tvItem.setText(String.format(Locale.getDefault(), "%s (%d টি) - ৳ %.2f", item.getProduct().getItemTitle(), item.getQuantity(), itemTotal));
            tvItem.setTextSize(16);
            llOrderItems.addView(tvItem);
        }

        double subtotal = tempSubtotal;
        // Cashback is a flat 5% of the subtotal: for a subtotal of 200.00, cashback is 10.00 and
        // 190.00 is payable.
        double cashback = 0.05 * subtotal; // ৫% ক্যাশ ব্যাক
        double totalPayable = subtotal - cashback;

        tvOrderSubtotal.setText(String.format(Locale.getDefault(), "৳ %.2f", subtotal));
        tvOrderCashback.setText(String.format(Locale.getDefault(), "৳ %.2f", cashback));
        tvOrderTotalPayable.setText(String.format(Locale.getDefault(), "৳ %.2f", totalPayable));

        // ক্রেতার তথ্য ডিসপ্লে করা
        tvBuyerName.setText("ক্রেতার নাম: " + name);
        tvBuyerMobile.setText("ক্রেতার মোবাইল: " + mobile);
        tvBuyerAddress.setText("ক্রেতার ঠিকানা: " + address);

        // Copies the member's phone number as plain text to the system clipboard.
        ivCopyMobile.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Mobile Number", mobile);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(EttehadShopActivity.this, "মোবাইল নাম্বার কপি করা হয়েছে।", Toast.LENGTH_SHORT).show();
        });

        AlertDialog dialog = builder.create();

        btnConfirmPurchase.setOnClickListener(v -> {
            dialog.dismiss();
            // Subtotal and cashback are passed on as shown in the dialog; the payable amount is
            // recomputed from them in submitOrderRequest.
            submitOrderRequest(subtotal, cashback);
        });

        dialog.show();
    }

    private void submitOrderRequest(double subtotal, double cashback) {
        if (currentUser == null) {
            Toast.makeText(this, "ক্রয় সম্পন্ন করতে লগইন করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        // push() makes a new unique child key on the client, so the id is known before any network
        // write.
        String orderId = ordersRef.push().getKey();
        if (orderId == null) return;

        // The stored total is the amount after cashback, e.g. 190.00 for a subtotal of 200.00.
        double totalAmount = subtotal - cashback;
        List<Map<String, Object>> itemsList = new ArrayList<>();
        // Each line stores the unit price and quantity, not the line total.
        for (CartItem item : cartItems.values()) {
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("productId", item.getProduct().getItemId());
            itemMap.put("productTitle", item.getProduct().getItemTitle());
            itemMap.put("quantity", item.getQuantity());
            itemMap.put("price", item.getProduct().getItemPrice());
            itemsList.add(itemMap);
        }

        Map<String, Object> orderData = new HashMap<>();
        orderData.put("userId", currentUser.getUid());
        orderData.put("items", itemsList);
        orderData.put("totalAmount", totalAmount);
        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds when the write is
        // applied.
        orderData.put("timestamp", ServerValue.TIMESTAMP);
        // Every new order starts with the status "Processing".
        orderData.put("status", "Processing");

        // Only this order node is written; stock and balance are not changed by this method.
        ordersRef.child(orderId).setValue(orderData)
                .addOnSuccessListener(aVoid -> {
                    // The cart is emptied only after the server confirms, so a failed write keeps
                    // it for another try.
                    cartItems.clear();
                    updateCartCountBadge();
                    Toast.makeText(this, "আপনার অর্ডার সফলভাবে জমা হ\u09df\u09c7ছে।", Toast.LENGTH_LONG).show();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "অর্ডার জমা দিতে ব্যর্থ: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    private void showOrderHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_order_history, null);
        builder.setView(dialogView);

        RecyclerView rvOrderHistory = dialogView.findViewById(R.id.rv_order_history);
        rvOrderHistory.setLayoutManager(new LinearLayoutManager(this));

        // The history list and adapter are new for each opening, and the listener fills this list.
        List<Order> orderList = new ArrayList<>();
        OrderHistoryAdapter historyAdapter = new OrderHistoryAdapter(orderList);
        rvOrderHistory.setAdapter(historyAdapter);

        if (currentUser != null) {
            // The list of an earlier opening stops listening, so only the shown one stays live.
            if (orderHistoryListener != null) ordersRef.removeEventListener(orderHistoryListener);
            // The query returns only orders whose userId equals the signed-in user's uid; it stays
            // live, so new or changed orders appear while the dialog is open.
            orderHistoryListener = ordersRef.orderByChild("userId").equalTo(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    orderList.clear();
                    for (DataSnapshot orderSnapshot : snapshot.getChildren()) {
                        Order order = orderSnapshot.getValue(Order.class);
                        if (order != null) {
                            // The database key is copied into orderId because it is not part of
                            // the stored order fields.
                            order.orderId = orderSnapshot.getKey();
                            orderList.add(order);
                        }
                    }
                    historyAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(EttehadShopActivity.this, "অর্ডার লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // When no user is signed in the dialog still opens, with an empty list.
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

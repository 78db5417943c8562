/*
 * Tests of EttehadShopActivity: the product list, search, a cart limited by stock, a purchase with
 * cashback, and order history. shop() seeds three products and a linked user with a balance of 500
 * and buyer details, then starts the screen. The uid it creates is kept so the written order can
 * be picked out. List rows are checked only after list() forces a measure and layout, and dialog
 * contents are read from the latest AlertDialog's decor view.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class ShopTest extends AppTestBase {

    /**
     * Set by shop(); used to find this user's order among all orders.
     */
    private String uid;

    private EttehadShopActivity shop() {
        // Rice has stock 2, Oil stock 0 and Sugar stock 5, so Rice caps the cart, Oil cannot be
        // added, and Sugar has room.
        put("EttehadShop/p1", Map.of("itemTitle", "Rice", "itemPrice", 100, "itemStock", 2, "itemCompany", "ACI"));
        put("EttehadShop/p2", Map.of("itemTitle", "Oil", "itemPrice", 200, "itemStock", 0));
        put("EttehadShop/p3", Map.of("itemTitle", "Sugar", "itemPrice", 50, "itemStock", 5));
        uid = signUp("a@example.com", "123456", true);
        // The balance of 500 is shown as the current balance. The link fields point at the member
        // record whose name, phone and address appear as the buyer.
        put("EttehadUserManage/" + uid, Map.of("linkedManagerName", "m1", "linkedMemberId", "7",
                "MemberAccount", Map.of("balance", 500)));
        put("managers/m1/members/7", Map.of("name", "Karim", "phone", "01711111111", "address", "Dhaka"));
        return start(EttehadShopActivity.class);
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // RecyclerView creates and binds row views only during layout. A fixed 1080 x 4000 size is
        // tall enough for every row here to exist as a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        idle();
        return rv;
    }

    /** The row of the list under id whose title view shows title. */
    private static View row(View root, int id, int titleId, String title) {
        RecyclerView rv = list(root, id);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Returns the first matching child; only rows bound by the layout above are searched.
            if (text(rv.getChildAt(i), titleId).equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static View dialogRoot() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    @Test
    public void searchCartWithinStockPurchaseWithCashbackAndHistory() {
        // Another user's order is seeded so the history must filter by user id.
        put("orders/x", Map.of("userId", "someone-else", "totalAmount", 10, "status", "Processing"));
        EttehadShopActivity a = shop();
        View root = a.getWindow().getDecorView();
        assertEquals("৳ 500.00", text(a, R.id.tv_current_balance));
        assertEquals(3, list(root, R.id.rv_shop_products).getAdapter().getItemCount());
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("RI", false);
        assertEquals(1, list(root, R.id.rv_shop_products).getAdapter().getItemCount());
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("", false);
        View oil = row(root, R.id.rv_shop_products, R.id.tv_product_title, "Oil");
        // Oil has stock 0, so its add button is hidden and its stock line shows the out-of-stock
        // label.
        assertEquals(View.GONE, oil.findViewById(R.id.iv_add_to_cart).getVisibility());
        assertEquals("স্টক নেই", text(oil, R.id.tv_product_stock));

        View rice = row(root, R.id.rv_shop_products, R.id.tv_product_title, "Rice");
        // Two adds use up Rice's stock of 2, so the third is refused with the not-enough-stock
        // toast.
        click(rice, R.id.iv_add_to_cart);
        click(rice, R.id.iv_add_to_cart);
        click(rice, R.id.iv_add_to_cart);
        assertEquals("স্টকে পর্যাপ্ত পণ্য নেই।", toast());
        click(row(root, R.id.rv_shop_products, R.id.tv_product_title, "Sugar"), R.id.iv_add_to_cart);
        // The count of 3 is 2 Rice + 1 Sugar, so the total is 2 × 100 + 50 = 250.
        assertEquals("3", text(a, R.id.tv_cart_count));

        click(a, R.id.iv_cart);
        View cart = dialogRoot();
        assertEquals("মোট: ৳ 250.00", text(cart, R.id.tv_cart_total));
        // Rice is already at its stock of 2, so the cart refuses an increment too.
        click(row(cart, R.id.rv_cart_items, R.id.tv_cart_title, "Rice"), R.id.btn_increment);
        assertEquals("স্টকে পর্যাপ্ত পণ্য নেই।", toast());
        View sugar = row(cart, R.id.rv_cart_items, R.id.tv_cart_title, "Sugar");
        // Sugar goes 1 → 3 → 2, so the total is 2 × 100 + 2 × 50 = 300 and the badge shows 4.
        click(sugar, R.id.btn_increment);
        click(sugar, R.id.btn_increment);
        click(sugar, R.id.btn_decrement);
        assertEquals("2", text(sugar, R.id.tv_quantity));
        assertEquals("মোট: ৳ 300.00", text(cart, R.id.tv_cart_total));
        assertEquals("4", text(a, R.id.tv_cart_count));

        // Purchase opens a second dialog with the order details.
        click(cart, R.id.btn_purchase);
        View details = dialogRoot();
        assertNotEquals(cart, details);
        assertEquals("ক্রেতার নাম: Karim", text(details, R.id.tv_buyer_name));
        assertEquals("ক্রেতার মোবাইল: 01711111111", text(details, R.id.tv_buyer_mobile));
        assertEquals("ক্রেতার ঠিকানা: Dhaka", text(details, R.id.tv_buyer_address));
        assertEquals("৳ 300.00", text(details, R.id.tv_order_subtotal));
        // The cashback of 15 is 5% of 300, so the payable amount is 300 − 15 = 285.
        assertEquals("৳ 15.00", text(details, R.id.tv_order_cashback));
        assertEquals("৳ 285.00", text(details, R.id.tv_order_total_payable));

        // Confirming writes the order and empties the cart, which hides the badge.
        click(details, R.id.btn_confirm_purchase);
        assertEquals("আপনার অর্ডার সফলভাবে জমা হ\u09df\u09c7ছে।", toast());
        assertEquals(View.GONE, a.findViewById(R.id.tv_cart_count).getVisibility());
        Map<?, ?> orders = (Map<?, ?>) read("orders");
        // Two orders exist: the seeded x plus the new one. The loop finds the new one by uid; it
        // holds 285, Processing and two lines for Rice and Sugar.
        assertEquals(2, orders.size());
        Map<?, ?> order = null;
        for (Object o : orders.values()) if (uid.equals(((Map<?, ?>) o).get("userId"))) order = (Map<?, ?>) o;
        assertEquals(285.0, ((Number) order.get("totalAmount")).doubleValue(), 0.001);
        assertEquals("Processing", order.get("status"));
        assertEquals(2, ((List<?>) order.get("items")).size());

        click(a, R.id.iv_order_history);
        // History lists only this user's order, not x.
        RecyclerView history = list(dialogRoot(), R.id.rv_order_history);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("মোট: ৳ 285.00", text(history.getChildAt(0), R.id.tv_order_total));
        assertEquals("অবস্থা: Processing", text(history.getChildAt(0), R.id.tv_order_status));
        // Opening the history a second time must not add database listeners.
        int listeners = FirebaseDatabase.listenerCount();
        click(a, R.id.iv_order_history);
        assertEquals(listeners, FirebaseDatabase.listenerCount());
    }

    @Test
    public void emptyCartRefusedAndQuantityToZeroEmptiesCart() {
        EttehadShopActivity a = shop();
        assertEquals(0, listenersLeft(EttehadShopActivity.class));
        View root = a.getWindow().getDecorView();
        click(a, R.id.iv_cart);
        // With an empty cart, the cart button only shows a toast and opens no dialog.
        assertEquals("আপনার কোন প্রডাক্ট এড টু কার্ডে নেই", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(row(root, R.id.rv_shop_products, R.id.tv_product_title, "Sugar"), R.id.iv_add_to_cart);
        click(a, R.id.iv_cart);
        View cart = dialogRoot();
        // Decrementing Sugar from 1 removes it, leaving an empty cart with the purchase button and
        // the badge hidden.
        click(row(cart, R.id.rv_cart_items, R.id.tv_cart_title, "Sugar"), R.id.btn_decrement);
        assertEquals(0, list(cart, R.id.rv_cart_items).getAdapter().getItemCount());
        assertEquals(View.GONE, cart.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_cart_count).getVisibility());
    }
}

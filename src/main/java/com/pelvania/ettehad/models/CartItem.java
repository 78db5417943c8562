/*
 * Pairs a Product with a quantity; only the quantity can change after construction, through
 * setQuantity.
 */
package com.pelvania.ettehad.models;

/**
 * One cart line: a product and how many of it.
 */
public class CartItem {
    private Product product;
    private int quantity;

    public CartItem(Product product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public Product getProduct() { return product; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }

    /**
     * Computed on each call from the current price and quantity; for example, a price of 45.5 with
     * a quantity of 3 gives 136.5. The product must be non-null.
     */
    public double getTotalPrice() {
        return product.getItemPrice() * quantity;
    }
}

/*
 * Plain bean mapped by Firebase from a shop node through its empty constructor and setters. Fields
 * absent from the node keep their defaults: null for text, 0 for price and stock.
 */
package com.pelvania.ettehad.models;

/**
 * A shop product read from EttehadShop/{id}. The id is the node key, set after reading.
 */
public class Product {
    private String itemId;
    private String itemTitle;
    private String itemDetails;
    private String itemCompany;
    private String itemImg;
    /**
     * Unit price; CartItem.getTotalPrice multiplies it by the line quantity.
     */
    private double itemPrice;
    /**
     * Stock count, held as an int.
     */
    private int itemStock;

    public Product() {
    }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getItemTitle() { return itemTitle; }
    public void setItemTitle(String itemTitle) { this.itemTitle = itemTitle; }
    public String getItemDetails() { return itemDetails; }
    public void setItemDetails(String itemDetails) { this.itemDetails = itemDetails; }
    public String getItemCompany() { return itemCompany; }
    public void setItemCompany(String itemCompany) { this.itemCompany = itemCompany; }
    public String getItemImg() { return itemImg; }
    public void setItemImg(String itemImg) { this.itemImg = itemImg; }
    public double getItemPrice() { return itemPrice; }
    public void setItemPrice(double itemPrice) { this.itemPrice = itemPrice; }
    public int getItemStock() { return itemStock; }
    public void setItemStock(int itemStock) { this.itemStock = itemStock; }
}

/*
 * Holds one member's payment submission in public fields. The full constructor stamps the creation
 * time in epoch milliseconds and starts points at zero, and setPoints changes points afterwards.
 * The empty constructor leaves every field at its Java default, null or zero.
 */
package com.pelvania.ettehad;

public class PaymentRequest {
    public String memberId;
    public String amount;
    public String paymentMethod;
    public String transactionId;
    public String monthKey;
    public String adminApproved;
    public long timestamp; // Time in milliseconds
    public double points; // অর্জিত পয়েন্ট

    public PaymentRequest() {}

    public PaymentRequest(String memberId, String amount, String paymentMethod, String transactionId, String monthKey, String adminApproved) {
        this.memberId = memberId;
        this.amount = amount;
        this.paymentMethod = paymentMethod;
        this.transactionId = transactionId;
        this.monthKey = monthKey;
        this.adminApproved = adminApproved;
        this.timestamp = System.currentTimeMillis();
        this.points = 0.0; // ডিফল্ট ভ্যালু
    }

    public void setPoints(double points) {
        this.points = points;
    }
}

/*
 * Bean for one add-balance request. All seven fields have getter/setter pairs, so Firebase can
 * both write and read the object, and the empty constructor is needed for reads. Because primaryId
 * and secondaryId change meaning with the payment method, readers must check paymentMethod before
 * showing them.
 */
package com.pelvania.ettehad.models;

/**
 * An add-balance request stored under EttehadUserManage/{uid}/MemberAccount/paymentHistory.
 * Bank requests keep the account number and holder name in primaryId and secondaryId, others the
 * transaction id and last digits.
 */
public class PaymentHistoryMemberAccount {
    private String primaryId;
    private String secondaryId;
    private String paymentMethod;
    /**
     * The requested amount, held as a double, in the same unit as the member balance.
     */
    private double amount;
    private String status;
    /**
     * Epoch milliseconds.
     */
    private long timestamp;
    private String paymentType;

    public PaymentHistoryMemberAccount() {
    }

    /**
     * Arguments map to the fields in declaration order. Both ids are Strings, so swapping them
     * still compiles; check the order against the per-method layout.
     */
    public PaymentHistoryMemberAccount(String primaryId, String secondaryId, String paymentMethod, double amount, String status, long timestamp, String paymentType) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.paymentMethod = paymentMethod;
        this.amount = amount;
        this.status = status;
        this.timestamp = timestamp;
        this.paymentType = paymentType;
    }

    public String getPrimaryId() { return primaryId; }
    public void setPrimaryId(String primaryId) { this.primaryId = primaryId; }
    public String getSecondaryId() { return secondaryId; }
    public void setSecondaryId(String secondaryId) { this.secondaryId = secondaryId; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
}

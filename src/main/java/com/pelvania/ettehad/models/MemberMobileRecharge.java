/*
 * Holds one mobile recharge: operator, number, amount, type, status, time, transaction ID and
 * commission. MemberMobileRechargeAdapter reads it through the getters to fill a list row. There
 * are no setters, so values come only from the full constructor.
 */
package com.pelvania.ettehad.models;

public class MemberMobileRecharge {
    private String operator;
    private String number;
    private double amount;
    private String rechargeType;
    private String status;
    /**
     * Epoch milliseconds, since the adapter passes it straight to new Date(long).
     */
    private long timestamp;
    private String transactionId;
    private double commissionAmount;

    /**
     * Leaves every field at its default: null strings and zero amounts and timestamp.
     */
    public MemberMobileRecharge() {
    }

    public MemberMobileRecharge(String operator, String number, double amount, String rechargeType, String status, long timestamp, String transactionId, double commissionAmount) {
        this.operator = operator;
        this.number = number;
        this.amount = amount;
        this.rechargeType = rechargeType;
        this.status = status;
        this.timestamp = timestamp;
        this.transactionId = transactionId;
        this.commissionAmount = commissionAmount;
    }

    // Getter Methods
    public String getOperator() { return operator; }
    public String getNumber() { return number; }
    public double getAmount() { return amount; }
    public String getRechargeType() { return rechargeType; }
    public String getStatus() { return status; }
    public long getTimestamp() { return timestamp; }
    public String getTransactionId() { return transactionId; }
    public double getCommissionAmount() { return commissionAmount; }
}

/*
 * Holds one month's investment payment: month, amount, method, transaction ID, payment time,
 * points, paid flag and admin approval status. Every field is set by the constructor, and only the
 * approval status can change later, through its setter.
 */
package com.pelvania.ettehad.models;

public class InvestmentMonth {
    private String monthName;
    /**
     * The amount is kept as text while points is a double, so any arithmetic on the amount needs
     * parsing first.
     */
    private String amount;
    private String paymentMethod;
    private String transactionId;
    private String paymentDateTime;
    private double points;
    private boolean isPaid;
    private String adminApprovedStatus;

    public InvestmentMonth(String monthName, String amount, String paymentMethod, String transactionId, String paymentDateTime, double points, boolean isPaid, String adminApprovedStatus) {
        this.monthName = monthName;
        this.amount = amount;
        this.paymentMethod = paymentMethod;
        this.transactionId = transactionId;
        this.paymentDateTime = paymentDateTime;
        this.points = points;
        this.isPaid = isPaid;
        this.adminApprovedStatus = adminApprovedStatus;
    }

    public String getMonthName() { return monthName; }
    public String getAmount() { return amount; }
    public String getPaymentMethod() { return paymentMethod; }
    public String getTransactionId() { return transactionId; }
    public String getPaymentDateTime() { return paymentDateTime; }
    public double getPoints() { return points; }
    public boolean isPaid() { return isPaid; }
    public String getAdminApprovedStatus() { return adminApprovedStatus; }

    /**
     * The only mutator, so an approval decision can be recorded without rebuilding the record.
     */
    public void setAdminApprovedStatus(String adminApprovedStatus) { this.adminApprovedStatus = adminApprovedStatus; }
}

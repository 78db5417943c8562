/*
 * Holds one investment record as a group of strings plus a timestamp. It is created either empty
 * or all at once through the full constructor, and after that its fields can only be read.
 */
package com.pelvania.ettehad;

public class InvestmentModel {
    private String amount, date, status, monthKey, transactionId, paymentMethod;
    /**
     * The timestamp is a boxed Long, so it can be null when no timestamp is set.
     */
    private Long timestamp;

    /**
     * Lets instances be created empty, as bean-style mappers do before they fill the fields from
     * data.
     */
    public InvestmentModel() {}

    public InvestmentModel(String amount, String date, String status, String monthKey, String transactionId, String paymentMethod, Long timestamp) {
        this.amount = amount;
        this.date = date;
        this.status = status;
        this.monthKey = monthKey;
        this.transactionId = transactionId;
        this.paymentMethod = paymentMethod;
        this.timestamp = timestamp;
    }

    public String getAmount() { return amount; }
    public String getDate() { return date; }
    public String getStatus() { return status; }
    public String getMonthKey() { return monthKey; }
    public String getTransactionId() { return transactionId; }
    public String getPaymentMethod() { return paymentMethod; }
    public Long getTimestamp() { return timestamp; }
}

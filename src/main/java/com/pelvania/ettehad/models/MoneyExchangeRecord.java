/*
 * Data bean for one money exchange request. The transfer screen writes it with push().setValue,
 * and it reads back through the no-argument constructor and the getter/setter pairs that
 * Firebase's object mapping uses. Each getter names a key in the stored node, so renaming one
 * changes the stored key and breaks reading older records.
 */
package com.pelvania.ettehad.models;

/**
 * A money exchange request stored under EttehadUserManage/{uid}/MoneyExchangeHistory. Non-bank
 * requests leave receiverName and branchName null.
 */
public class MoneyExchangeRecord {
    private String fromAccount;
    private String toAccount;
    private double amount;
    /**
     * Free text. The member transfer screen stores "Sender ID: " followed by the sender's uid
     * here.
     */
    private String senderInfo;
    /**
     * The destination identifier. For member-to-member transfers it holds the receiver's member
     * id.
     */
    private String toNumber;
    private String receiverName;
    private String branchName;
    /**
     * A status string; new requests from the transfer screen are written as "Pending".
     */
    private String status;
    /**
     * Epoch milliseconds, taken from System.currentTimeMillis() when the request is built.
     */
    private long timestamp;
    private String transactionId;

    public MoneyExchangeRecord() {
    }

    /**
     * Full form, for requests that carry a receiver name and branch.
     */
    public MoneyExchangeRecord(String fromAccount, String toAccount, double amount, String senderInfo, String toNumber, String receiverName, String branchName, String status, long timestamp, String transactionId) {
        this.fromAccount = fromAccount;
        this.toAccount = toAccount;
        this.amount = amount;
        this.senderInfo = senderInfo;
        this.toNumber = toNumber;
        this.receiverName = receiverName;
        this.branchName = branchName;
        this.status = status;
        this.timestamp = timestamp;
        this.transactionId = transactionId;
    }

    /**
     * Delegates to the full form with receiverName and branchName set to null. Firebase stores no
     * child for null fields, so those keys are simply absent from the node.
     */
    public MoneyExchangeRecord(String fromAccount, String toAccount, double amount, String senderInfo, String toNumber, String status, long timestamp, String transactionId) {
        this(fromAccount, toAccount, amount, senderInfo, toNumber, null, null, status, timestamp, transactionId);
    }

    public String getFromAccount() { return fromAccount; }
    public void setFromAccount(String fromAccount) { this.fromAccount = fromAccount; }
    public String getToAccount() { return toAccount; }
    public void setToAccount(String toAccount) { this.toAccount = toAccount; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getSenderInfo() { return senderInfo; }
    public void setSenderInfo(String senderInfo) { this.senderInfo = senderInfo; }
    public String getToNumber() { return toNumber; }
    public void setToNumber(String toNumber) { this.toNumber = toNumber; }
    public String getReceiverName() { return receiverName; }
    public void setReceiverName(String receiverName) { this.receiverName = receiverName; }
    public String getBranchName() { return branchName; }
    public void setBranchName(String branchName) { this.branchName = branchName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
}

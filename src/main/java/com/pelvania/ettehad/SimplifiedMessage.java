/*
 * Holds one message: its text, a long timestamp, a seen marker kept as a String, and whether an
 * admin sent it. The no-argument constructor and setters let a mapper fill it field by field, and
 * the four-argument constructor sets every field at once.
 */
package com.pelvania.ettehad;

public class SimplifiedMessage {
    private String message;
    private long timestamp;
    private String seen;
    /**
     * The accessors are isFromAdmin and setFromAdmin, so bean-style mappers see this property as
     * fromAdmin.
     */
    private boolean isFromAdmin;

    // Empty constructor for deserialization
    public SimplifiedMessage() {
    }

    // Constructor
    public SimplifiedMessage(String message, long timestamp, String seen, boolean isFromAdmin) {
        this.message = message;
        this.timestamp = timestamp;
        this.seen = seen;
        this.isFromAdmin = isFromAdmin;
    }

    // Getters
    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSeen() {
        return seen;
    }

    public boolean isFromAdmin() {
        return isFromAdmin;
    }

    // Setters
    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public void setFromAdmin(boolean isFromAdmin) {
        this.isFromAdmin = isFromAdmin;
    }
}

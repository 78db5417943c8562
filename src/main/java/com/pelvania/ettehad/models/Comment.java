/*
 * Bean for one social-media comment, holding the author's uid, the text and an epoch-millisecond
 * time. Its empty constructor and setters fit Firebase's getValue(Class) mapping, which fills each
 * field from the matching child key.
 */
package com.pelvania.ettehad.models;

/**
 * A comment read from EttehadSocialMedia/posts/{postId}/comments/{id}.
 */
public class Comment {
    private String userId;
    private String commentText;
    private long timestamp;

    public Comment() {
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getCommentText() { return commentText; }
    public void setCommentText(String commentText) { this.commentText = commentText; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}

/*
 * Bean for one feed post. It combines fields mapped from the stored post (userId, postText and
 * timestamp) with display fields that are set later by code, through setters. The empty
 * constructor and setters suit Firebase's getValue(Class) mapping.
 */
package com.pelvania.ettehad.models;

/**
 * A post read from EttehadSocialMedia/posts/{id}. postId is the node key; the author's name,
 * member id and photo are filled in by SocialPostAdapter.
 */
public class SocialPost {
    private String postId;
    /**
     * The author's uid, which is the key for looking up the name, member id and photo below.
     */
    private String userId;
    private String postText;
    /**
     * Epoch milliseconds; 0 when the node has no timestamp.
     */
    private long timestamp;
    private String userName;
    private String memberId;
    private String userProfileImageUrl;

    public SocialPost() {
    }

    public String getPostId() { return postId; }
    public void setPostId(String postId) { this.postId = postId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPostText() { return postText; }
    public void setPostText(String postText) { this.postText = postText; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getMemberId() { return memberId; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public String getUserProfileImageUrl() { return userProfileImageUrl; }
    public void setUserProfileImageUrl(String userProfileImageUrl) { this.userProfileImageUrl = userProfileImageUrl; }
}

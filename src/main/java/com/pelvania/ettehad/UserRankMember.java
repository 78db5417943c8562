/*
 * Mutable ranking bean filled field by field through setters. Its no-argument constructor and
 * getter/setter pairs are the shape Firebase's getValue(Class) mapping needs.
 */
package com.pelvania.ettehad;

/**
 * One ranking row: a member's id, name, photo and total points.
 */
public class UserRankMember {
    private String memberId;
    private String name;
    private String imageUrl;
    /**
     * Stored as a long; when no value is set it stays 0.
     */
    private long totalPoints;

    public UserRankMember() {
    }

    public String getMemberId() { return memberId; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public long getTotalPoints() { return totalPoints; }
    public void setTotalPoints(long totalPoints) { this.totalPoints = totalPoints; }
}

/*
 * Immutable row for the member list, holding a name, a member id and an optional photo URL that
 * MemberListAdapter reads. All values are set once in the constructor.
 */
package com.pelvania.ettehad;

/**
 * One row of the member list. imageUrl may be null.
 */
public class Member {
    private String name;
    private String memberId;
    private String imageUrl;

    public Member(String name, String memberId, String imageUrl) {
        this.name = name;
        this.memberId = memberId;
        this.imageUrl = imageUrl;
    }

    public String getName() { return name; }
    public String getMemberId() { return memberId; }
    public String getImageUrl() { return imageUrl; }
}

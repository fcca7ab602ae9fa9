package com.sq.sdk.zennorio.live.bean;

/**
 * A room member as the room's members payload gives it ({"uid","id","token","admin",...}); the
 * live seats read the same member by user id and role.
 */
public class MemberBean {
    /** role of the room's owner (the anchor) */
    public static final int ROLE_OWNER = 400;
    /** role of everyone else */
    public static final int ROLE_MEMBER = 200;

    private int id;
    private String uid;
    private String token;
    private boolean admin;
    private String nickname;
    private transient boolean newAdd;
    private transient boolean empty;

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getUserID() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getRole() {
        return admin ? ROLE_OWNER : ROLE_MEMBER;
    }

    public boolean isNewAdd() {
        return newAdd;
    }

    public void setNewAdd(boolean newAdd) {
        this.newAdd = newAdd;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}

/*
 * Holds the user record and is filled in field by field through its setters. Only the token can be
 * read back out.
 */
package com.samsung.srjo.redemption.model;

/**
 * The user record of the user info service, as JsonParser.getUserInfo reads it from "r".
 */
public class UserInfo {

    private int userId;
    private int status;
    private String email;
    private String username;
    private String firstName;
    private String lastName;
    private String token;
    private long lastLoginDate;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The token is the only value other code can take from this object, because each other field
     * has just a setter.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }
}

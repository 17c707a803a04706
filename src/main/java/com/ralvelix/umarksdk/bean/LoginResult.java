/*
 * Session values the login-success message copies from PhoneInfo.
 */
package com.ralvelix.umarksdk.bean;

public class LoginResult {
    public String userId;
    public String token;
    public String time;
}

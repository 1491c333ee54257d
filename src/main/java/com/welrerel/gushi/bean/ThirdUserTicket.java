package com.welrerel.gushi.bean;

/** The code of WeChat's auth answer. */
public class ThirdUserTicket {
    private String authCode;

    public String getAuthCode() { return authCode; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
}

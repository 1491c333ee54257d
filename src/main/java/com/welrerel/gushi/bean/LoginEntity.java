/*
 * Gson target for a login answer; AccountManager saves it and sends data.userId and data.token
 * with later requests to identify the user.
 */
package com.welrerel.gushi.bean;

/** Answer of login/phone and login/wechat. */
public class LoginEntity {
    private int code;
    private String msg;
    private Data data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public Data getData() { return data; }

    public static class Data {
        private String userId;
        private String token;

        public String getUserId() { return userId; }
        public String getToken() { return token; }
    }
}

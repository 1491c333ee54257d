/*
 * Gson target for the user answers; AccountManager keeps the latest one in App.userInfo, derives
 * loginState from isVip and saves the raw JSON so it survives a restart.
 */
package com.welrerel.gushi.bean;

/** Answer of user/info, user/update, code/vip and code/coupon. */
public class UserInfoEntity {
    private int code;
    private String msg;
    /**
     * Read at the top level, not under data; AccountManager picks VIP over LOGIN from it.
     */
    private boolean isVip;
    private Data data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public boolean isVip() { return isVip; }
    public Data getData() { return data; }

    public static class Data {
        private String userId;
        private String userNickName;
        private String defaultNickName;
        private int userSex;
        private long userValidityTime;
        private boolean allOneVip;

        public String getUserId() { return userId; }
        public String getUserNickName() { return userNickName; }
        public String getDefaultNickName() { return defaultNickName; }
        public int getUserSex() { return userSex; }
        public long getUserValidityTime() { return userValidityTime; }
        /**
         * The only setter in the class, so validity can change in memory without a new answer;
         * App.userInfo sees the change, but the saved JSON does not until the next store.
         */
        public void setUserValidityTime(long userValidityTime) { this.userValidityTime = userValidityTime; }
        public boolean getAllOneVip() { return allOneVip; }
    }
}

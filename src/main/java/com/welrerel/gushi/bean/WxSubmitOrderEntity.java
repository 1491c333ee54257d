/*
 * Gson target for order/create: the fields WeChat Pay's app request needs, plus the order id.
 * PayManager hands the raw JSON to its caller, which parses it into this.
 */
package com.welrerel.gushi.bean;

/** Answer of order/create: the fields of WeChat's PayReq; timeStamp in seconds. */
public class WxSubmitOrderEntity {
    private int code;
    private String msg;
    /**
     * Seconds, not milliseconds; it sits at the top level beside data, not inside it.
     */
    private long timeStamp;
    private Data data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public long getTimeStamp() { return timeStamp; }
    public Data getData() { return data; }

    public static class Data {
        private String orderId;
        private String appid;
        private String partnerid;
        private String prepayid;
        private String noncestr;
        private String sign;

        public String getOrderId() { return orderId; }
        public String getAppid() { return appid; }
        public String getPartnerid() { return partnerid; }
        public String getPrepayid() { return prepayid; }
        public String getNoncestr() { return noncestr; }
        public String getSign() { return sign; }
    }
}

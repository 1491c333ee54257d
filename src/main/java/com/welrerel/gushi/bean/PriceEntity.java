/*
 * Gson target for price/list: each Data is one price tier with an id, a title, a price and a
 * length in days.
 */
package com.welrerel.gushi.bean;

import java.util.List;

/** Answer of price/list: 1 to 3 tiers; afpDays -1 is forever. */
public class PriceEntity {
    private int code;
    private String msg;
    private List<Data> data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public List<Data> getData() { return data; }

    public static class Data {
        private String afpId;
        private String afpTitle;
        private double afpPrice;
        /**
         * -1 marks a tier that never expires, so any end-date arithmetic must test for it before
         * adding days.
         */
        private int afpDays;

        public String getAfpId() { return afpId; }
        public String getAfpTitle() { return afpTitle; }
        public double getAfpPrice() { return afpPrice; }
        public int getAfpDays() { return afpDays; }
    }
}

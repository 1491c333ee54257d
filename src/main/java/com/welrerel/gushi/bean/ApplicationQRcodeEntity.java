/*
 * Gson target for the wx/qrcode answer: code and msg follow Backend's envelope, and data carries
 * the QR image URL.
 */
package com.welrerel.gushi.bean;

/** Answer of wx/qrcode. */
public class ApplicationQRcodeEntity {
    private int code;
    private String msg;
    private Data data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public Data getData() { return data; }

    public static class Data {
        private String wxQrcodeUrl;

        public String getWxQrcodeUrl() { return wxQrcodeUrl; }
    }
}

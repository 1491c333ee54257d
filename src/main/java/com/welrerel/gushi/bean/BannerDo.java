package com.welrerel.gushi.bean;

/** One banner of banner/list; bannerActionType is "BUY", "VIP_HELP" or "URL". */
public class BannerDo {
    private String bannerId;
    private String bannerImageUrl;
    private String bannerActionType;
    private String bannerActionUrl;

    public String getBannerId() { return bannerId; }
    public String getBannerImageUrl() { return bannerImageUrl; }
    public String getBannerActionType() { return bannerActionType; }
    public String getBannerActionUrl() { return bannerActionUrl; }
}

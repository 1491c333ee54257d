// Stand-in for the ad-wall SDK: a singleton that only keeps the look settings it is given.
package com.sydo.appwall;

public class AppWall {
    private static final AppWall INSTANCE = new AppWall();

    private String title;
    private String titleColor;
    private String backgroundColor;
    private int backgroundRes;

    private AppWall() {
    }

    public static AppWall getInstance() {
        return INSTANCE;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }
}

/*
 * Bundles a user profile with display settings for a title bar: orientation, visibility flags,
 * title text, size and colours, each preset by a field initialiser. The constructor creates a
 * fresh profile, and clearUserInfo replaces it with another new one, so a reference obtained
 * earlier from getUser keeps pointing at the old object. setVisibleTitle(false) also hides both
 * side buttons, so the order of setter calls matters: a later setVisibleLeftButton(true) shows
 * that button again even with the title hidden.
 */
package com.elbelor.sdk.offerwall.innoclick.data;

import java.io.Serializable;

/**
 * Innoclick user profile and title bar settings
 */

public class InnovalueUserData implements Serializable {
    private InnovalueUser user;

    /**
     * Must not be null, because isScreenOrientationPortrait calls equals on it; only the exact
     * string "portrait" counts as portrait, so "Portrait" or "landscape" both return false.
     */
    private String screenOrientation = "portrait";
    private boolean visibleTitle = true;
    private boolean visibleLeftButton = true;
    private boolean visibleRightButton = true;
    private boolean visibleTitleImage = false;
    private boolean visiblePointList = true;

    private String title = "Torvavio";
    private int titleTextSize = 23;
    /**
     * Colours are kept as strings that nothing here parses or checks; the defaults use the
     * eight-digit #AARRGGBB hex form.
     */
    private String titleTextColor = "#ff000000";
    private String titleBackgroundColor = "#fffedd51";

    private boolean visibleElbeLorTitle = false;

    public InnovalueUserData(){
        clearUserInfo();
    }

    public void clearUserInfo(){
        user = new InnovalueUser();
    }

    public void setScreenOrientation(String orientation){
        this.screenOrientation = orientation;
    }

    public void setVisibleTitle(boolean isVisible){
        this.visibleTitle = isVisible;
        // Hiding the title forces both side buttons hidden too, while showing it again leaves the
        // button flags as they were, so after setVisibleTitle(false) then setVisibleTitle(true)
        // both buttons stay hidden until re-enabled separately.
        if (!isVisible){
            this.visibleLeftButton = isVisible;
            this.visibleRightButton = isVisible;
        }
    }

    public void setVisibleElbeLorTitle(boolean isVisible){
        this.visibleElbeLorTitle = isVisible;
    }

    public void setVisibleTileImage(boolean isVisible){
        this.visibleTitleImage = isVisible;
    }

    public void setVisibleLeftButton(boolean isVisible){
        this.visibleLeftButton = isVisible;
    }

    public void setVisibleRightButton(boolean isVisible){
        this.visibleRightButton = isVisible;
    }

    public void setVisiblePointList(boolean isVisible){ this.visiblePointList = isVisible; }

    public void setTitle(String title){
        this.title = title;
    }

    public void setTitleTextSize(int titleTextSize){
        this.titleTextSize = titleTextSize;
    }

    public void setTitleTextColor(String titleTextColor){
        this.titleTextColor = titleTextColor;
    }

    public void setTitleBackgroundColor(String titleBackgroundColor){
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public boolean isScreenOrientationPortrait(){
        return screenOrientation.equals("portrait");
    }

    public InnovalueUser getUser(){
        return user;
    }

    public boolean getVisibleTitle(){
        return visibleTitle;
    }

    public boolean getVisibleElbeLorTitle(){
        return visibleElbeLorTitle;
    }

    public boolean getVisibleTitleImage(){
        return visibleTitleImage;
    }

    public boolean getVisibleLeftButton(){
        return visibleLeftButton;
    }

    public boolean getVisibleRightButton(){
        return visibleRightButton;
    }

    public boolean getVisiblePointList(){ return visiblePointList; }

    public String getTitle() {
        return title;
    }

    /**
     * Stored as an int but widened to float on return, so the default 23 comes back as 23.0f.
     */
    public float getTitleTextSize() {
        return titleTextSize;
    }

    public String getTitleBackgroundColor() { return titleBackgroundColor; }

    public String getTitleTextColor() { return titleTextColor; }

    @Override
    public String toString(){
        // The locale code, orientation, point list and ElbeLor title flags are not included in
        // this output.
        StringBuilder sb = new StringBuilder();
        // The user object is never null here, because the constructor and clearUserInfo both
        // assign a new one; an identifier that was never set is printed as the text "null" by
        // string concatenation.
        sb.append("pid = " + user.getPid()).append("\n")
                .append("us_id = " + user.getUserID()).append("\n")
                .append("device id = " + user.getDeviceID()).append("\n")
                .append("ad_id = " + user.getAdID()).append("\n")
                .append("android_id = " + user.getAndroidID()).append("\n")
                .append("mac = " + user.getMacAddress()).append("\n")
                .append("account = " + user.getAccountID()).append("\n")
                .append("title = " + title).append("\n")
                .append("titleTextSize = " + titleTextSize).append("\n")
                .append("titleBackgroundColor = " + titleBackgroundColor).append("\n")
                .append("titleTextColor = " + titleTextColor).append("\n")
                .append("visibleTitle = " + visibleTitle).append("\n")
                .append("visibleTitleImage = " + visibleTitleImage).append("\n")
                .append("visibleLeftButton = " + visibleLeftButton).append("\n")
                .append("visibleRightButton = " + visibleRightButton)
        ;

        return sb.toString();
    }
}

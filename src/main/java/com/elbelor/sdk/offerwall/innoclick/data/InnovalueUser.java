/*
 * Holds one user's identifier strings and a language code as a serializable value object. Each
 * field is set and read only through its own setter and getter, with no checks, so any identifier
 * stays null until a caller sets it. The constructor seeds the language code from the device's
 * default locale.
 */
package com.elbelor.sdk.offerwall.innoclick.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * Innoclick user profile class
 */

public class InnovalueUser implements Serializable {
    private String pid;
    private String userID;
    private String deviceID;
    private String adID;
    private String androidID;
    private String macAddress;
    private String accountID;
    private String localeCode;

    public InnovalueUser(){
        // Locale.getLanguage() gives a lowercase language code such as "en", or an empty string
        // when the default locale has none; setLocaleCode can replace it later with any value,
        // unchanged.
        setLocaleCode(Locale.getDefault().getLanguage().toLowerCase());
    }

    public void setPid(String pid){
        this.pid = pid;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public void setLocaleCode(String localeCode){
        this.localeCode = localeCode;
    }

    public void setAndroidID(String androidID){
        this.androidID = androidID;
    }

    public void setMacAddress(String mac){
        this.macAddress = mac;
    }

    public void setAccountID(String accountID){
        this.accountID = accountID;
    }

    public String getPid(){
        return pid;
    }

    public String getUserID(){
        return userID;
    }

    public String getDeviceID(){
        return deviceID;
    }

    public String getAdID(){
        return adID;
    }

    public String getLocaleCode(){
        return localeCode;
    }

    public String getAndroidID(){
        return androidID;
    }

    public String getMacAddress(){
        return macAddress;
    }

    public String getAccountID(){
        return accountID;
    }
}

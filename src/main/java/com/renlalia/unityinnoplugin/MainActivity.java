/*
 * Unity player activity that wraps the offerwall SDK singleton in public methods. They create the
 * SDK reference and a point listener, set app and user IDs, style the offerwall screen, open it
 * and request the total point. A total point reported to the listener is forwarded to the Unity
 * scene with UnitySendMessage. When the offerwall activity closes, its close listener requests the
 * total point again.
 */
package com.renlalia.unityinnoplugin;

import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.elbelor.sdk.offerwall.innoclick.InnovalueSDK;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueCloseListener;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Set only by InstanceInnoValue; sendCoin passes it to the SDK.
     */
    public InnovalueListener ivl;
    public InnovalueSDK mInnovalue = null;

    public int prevInnoCoin = 0;
    public int nowInnoCoin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //InnoValue Instance호출
    public void InstanceInnoValue()
    {
        // Must be called before setFirst, the setUserName overloads, setInnoUI and sendCoin,
        // because all of them dereference mInnovalue.
        mInnovalue = InnovalueSDK.getInstance();
        // Only onCheckedPointReceive does anything; every other callback, the error ones included,
        // is empty.
        ivl = new InnovalueListener() {
            @Override
            public void onJoined()
            {

            }

            @Override
            public void onErrorJoin(String msg)
            {

            }

            @Override
            public void onExecuted()
            {

            }

            @Override
            public void onErrorExecute(String msg)
            {

            }

            @Override
            public void onPointByResult(String point, String ptc)
            {

            }

            @Override
            public void onFailedByPointBuy(String msg)
            {

            }

            @Override
            public void onMissionCompleted()
            {

            }

            @Override
            public void onErrorMission(String msg)
            {

            }

            @Override
            public void onCheckedPointReceive(String tid, String point)
            {
                // Sends the point string unchanged to the method returnCoin on the scene object
                // AndroidManager; the tid is not forwarded.
                UnityPlayer.UnitySendMessage("AndroidManager", "returnCoin", point);
            }

            @Override
            public void onFailedCheckForPoint(String msg)
            {

            }
        };
    }

    //클라이언트에서 deviceID가 없을때, InnoAppID만 설정 할 때
    public void setFirst()
    {
        mInnovalue.setUserName("YOUR_APP_ID");
    }

    //클라이언트에서 deviceID가 있으면 기기정보를 설정
    public void setUserName()
    {
        mInnovalue.setUserName("YOUR_APP_ID",getDeviceUniqueID());
    }

    //클라이언트에서 deviceID가 있으면 기기정보를 설정
    public void setUserName(String _appid)
    {
        mInnovalue.setUserName(_appid, getDeviceUniqueID());
    }

    //클라이언트에서 deviceID가 있으면 기기정보를 설정
    public void setUserName(String _appid, String _userid)
    {
        mInnovalue.setUserName(_appid, _userid);
    }

    /**
     * Reads the Settings.Secure ANDROID_ID, which serves as the user ID in the overloads that are
     * not given one.
     */
    String getDeviceUniqueID()
    {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //함수 호출 시 기존 innocoin 설정
    public void setPrevInnoCoin(String num)
    {
        // Parses a decimal string, so "150" gives 150; a non-numeric or null string throws
        // NumberFormatException.
        prevInnoCoin = Integer.parseInt(num);
    }


    public void setInnoUI()
    {
        // These changes go into the shared user data that startInnovalueActivity puts into the
        // intent, so they apply to screens opened afterwards.
        mInnovalue.getConf().setVisibleTitle(true);
        mInnovalue.getConf().setScreenOrientation("landscape");
        mInnovalue.getConf().setVisibleLeftButton(true);
        mInnovalue.getConf().setVisibleRightButton(true);
        mInnovalue.getConf().setVisibleTileImage(false);
        mInnovalue.getConf().setVisiblePointList(true);
        mInnovalue.getConf().setTitle("Torvavio");
        mInnovalue.getConf().setTitleTextSize(23);
        mInnovalue.getConf().setTitleTextColor("#ff000000");
        mInnovalue.getConf().setTitleBackgroundColor("#fffedd51");

    }

    public void callActivity()
    {
        // Uses getInstance directly, so it works even before InstanceInnoValue has run; the close
        // callback then requests points only when mInnovalue is set, which keeps sendCoin from
        // dereferencing null.
        InnovalueSDK.getInstance().startInnovalueActivity(this, new InnovalueCloseListener() {
            @Override
            public void onClose(boolean destroyed)
            {
                if(mInnovalue != null)
                    sendCoin();
            }
        });

    }

    //토탈코인값 불러오기
    public void sendCoin()
    {
        // Any result goes to ivl, and of its callbacks only onCheckedPointReceive forwards
        // anything to Unity.
        mInnovalue.getTotalPoint(this,ivl);
    }

}

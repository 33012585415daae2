/*
 * Exercises InnovalueSDK's offerwall screen, embedded list and points APIs against a local
 * OfferwallServer, with the Android ID and advertising ID set before each test. A dynamic proxy
 * records each listener call as a string, so a test compares a single ordered list. The SDK is a
 * singleton, so setUp clears it, takes a fresh instance and sets the user anew.
 */
package com.elbelor.sdk.offerwall.innoclick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelor.OfferwallServer;
import com.elbelor.ShadowAdvertisingIdClient;
import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUser;
import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.resource.StringResource;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;
import com.elbelor.sdk.offerwall.innoclick.util.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class InnovalueSDKTest {
    final Context app = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<>();
    /**
     * Each call is recorded as the method name, followed by the arguments in brackets when there
     * are any, e.g. onCheckedPointReceive[A1000, 900]. The proxy returns calls.add's boolean, so
     * listener methods must return void or boolean.
     */
    final InnovalueListener listener = (InnovalueListener) Proxy.newProxyInstance(InnovalueListener.class.getClassLoader(),
            new Class<?>[] {InnovalueListener.class}, (p, m, args) -> calls.add(m.getName() + (args == null ? "" : Arrays.asList(args))));
    OfferwallServer server;
    InnovalueSDK sdk;

    @Before
    public void setUp() throws Exception {
        server = new OfferwallServer();
        // InnovalueApi.server is static, so every request the SDK makes in a test goes to this
        // fresh server.
        InnovalueApi.server = server.url;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowAdvertisingIdClient.id = "ad-1";
        InnovalueSDK.getInstance().clearInstance();
        sdk = InnovalueSDK.getInstance();
        sdk.setUserName("app-7", "player");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Listener calls arrive asynchronously; this blocks until at least count entries exist and
     * then returns the whole list.
     */
    List<String> await(int count) throws Exception {
        OfferwallServer.await(() -> calls.size() >= count);
        return calls;
    }

    /**
     * Builds InnovalueSDKActivity from the intent that the SDK started on the application, as the
     * system would.
     */
    ActivityController<InnovalueSDKActivity> screen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(InnovalueSDKActivity.class, intent).setup();
    }

    static View child(ActivityController<InnovalueSDKActivity> screen, int index) {
        return ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Counts onChanged calls from this point on, so a test can tell that a reload followed the
     * first load; the array lets the anonymous observer change the count.
     */
    static int[] countLoads(ListView list) {
        int[] loads = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        return loads;
    }

    @Test
    public void screenListsOpensRefreshesAndTellsTheCloseListenerOncePerDestroy() throws Exception {
        List<Boolean> closes = new ArrayList<>();
        sdk.getConf().setTitle("Points");
        sdk.startInnovalueActivity(app, closes::add);
        ActivityController<InnovalueSDKActivity> screen = screen();
        ViewGroup header = (ViewGroup) child(screen, 0);
        assertEquals("Points", ((TextView) header.getChildAt(2)).getText().toString());
        ListView list = (ListView) child(screen, 1);
        OfferwallServer.await(() -> list.getCount() == 3);
        int[] loads = countLoads(list);
        // Position 1 is the second of the three offers, so the started intent carries the second
        // offer's URL.
        list.performItemClick(null, 1, 1);
        assertEquals(server.url + "/ad/2", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        // Pausing and then resuming reloads the list exactly once; the counter was attached after
        // the first load.
        screen.pause().resume();
        OfferwallServer.await(() -> loads[0] == 1);
        assertEquals(1, loads[0]);
        assertFalse(screen.get().isFinishing());
        // The header's first child closes the screen, and the close listener receives true once,
        // on destroy.
        header.getChildAt(0).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(List.of(true), closes);

        // A screen started without a listener leaves the earlier listener uncalled when it is
        // destroyed.
        sdk.startInnovalueActivity(app);
        ActivityController<InnovalueSDKActivity> plain = screen();
        OfferwallServer.await(() -> ((ListView) child(plain, 1)).getCount() == 3);
        plain.pause().stop().destroy();
        assertEquals(List.of(true), closes);
    }

    @Test
    public void screenClosesOnResumeWhenAnIdIsMissingAndRestoresItsConfig() throws Exception {
        // With no advertising ID, the screen shows the en AD_ID_FAILED toast and then finishes on
        // the next resume.
        ShadowAdvertisingIdClient.id = null;
        sdk.getConf().setTitle("Saved");
        sdk.startInnovalueActivity(app);
        ActivityController<InnovalueSDKActivity> screen = screen();
        String message = StringResource.getString(StringResource.AD_ID_FAILED, "en");
        OfferwallServer.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The saved bundle carries the config, so after clearInstance a restored screen still
        // shows the title Saved.
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());

        sdk.clearInstance();
        ActivityController<InnovalueSDKActivity> restored = Robolectric.buildActivity(InnovalueSDKActivity.class,
                new Intent(app, InnovalueSDKActivity.class)).setup(saved);
        assertEquals("Saved", ((TextView) ((ViewGroup) child(restored, 0)).getChildAt(2)).getText().toString());

        // A fresh screen finishes when the mUser extra is not user data, which shows
        // USER_DATA_LOAD_FAILED, and also when the extra is absent.
        Intent unreadable = new Intent(app, InnovalueSDKActivity.class).putExtra("mUser", "not user data");
        assertTrue(Robolectric.buildActivity(InnovalueSDKActivity.class, unreadable).setup().get().isFinishing());
        assertEquals(StringResource.getString(StringResource.USER_DATA_LOAD_FAILED, "en"), ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.buildActivity(InnovalueSDKActivity.class, new Intent(app, InnovalueSDKActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void embeddedListLoadsAndRefreshes() throws Exception {
        ListView list = (ListView) sdk.createOfferwallListView(app);
        OfferwallServer.await(() -> list.getCount() == 3);
        int[] loads = countLoads(list);
        // Refreshing reloads the embedded list once, and loading it filled in the account id A1000
        // from the server.
        sdk.refreshOfferwallListView(app);
        OfferwallServer.await(() -> loads[0] == 1);
        assertEquals(1, loads[0]);
        assertEquals("A1000", sdk.getConf().getUser().getAccountID());
    }

    @Test
    public void pointsAndConversionsReachTheListener() throws Exception {
        sdk.joinComplete(app, listener);
        sdk.execute(app, listener);
        sdk.missionComplete(app, listener);
        sdk.getTotalPoint(app, listener);
        sdk.getBuyPoint(app, 800, listener);
        sdk.getBuyPoint(app, 200, listener);
        // The exact order shows that the SDK answers calls in the order they were made. The
        // balance is 900, so buying 800 leaves 100, reported as [100, 800]; the following 200 then
        // fails because 100 < 200.
        assertEquals(List.of("onJoined", "onExecuted", "onMissionCompleted", "onCheckedPointReceive[A1000, 900]",
                "onPointByResult[100, 800]", "onFailedByPointBuy[Not enough points: 100 < 200]"), await(6));
    }

    @Test
    public void eachApiFailsWithTheMessageOfItsLocaleWhenAnIdIsMissing() throws Exception {
        // A null Android ID makes every API fail through its own error callback, with the message
        // in the user's locale, here ko.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        sdk.getConf().getUser().setLocaleCode("ko");
        sdk.getTotalPoint(app, listener);
        sdk.getBuyPoint(app, 1, listener);
        sdk.execute(app, listener);
        sdk.joinComplete(app, listener);
        sdk.missionComplete(app, listener);
        String ko = "[안드로이드 ID를 가져올 수 없습니다.]";
        assertEquals(List.of("onFailedCheckForPoint" + ko, "onFailedByPointBuy" + ko, "onErrorExecute" + ko,
                "onErrorJoin" + ko, "onErrorMission" + ko), await(5));
    }

    @Test
    public void firstMissingIdIsNamedAndIdsAreKeptOnlyWhenAllArePresent() {
        InnovalueUser user = sdk.getConf().getUser();
        // Checks the Android ID, then the advertising ID, then the MAC address, and returns the
        // message for the first one that is null.
        assertEquals("Could not get the Android ID.", sdk.validateUserIds(null, null, null));
        assertEquals("Could not get the advertising ID.", sdk.validateUserIds("a", null, "m"));
        assertEquals("Could not get the MAC address.", sdk.validateUserIds("a", "b", null));
        // A failed check stores no ids on the user.
        assertNull(user.getAndroidID());
        assertNull(sdk.validateUserIds("a", "b", "m"));
        // A later failure does not overwrite the ids kept by the last full success, so they stay
        // a, b, m.
        assertNotNull(sdk.validateUserIds("x", null, "y"));
        assertEquals(List.of("a", "b", "m"), List.of(user.getAndroidID(), user.getAdID(), user.getMacAddress()));
    }

    @Test
    public void configShapesTheHeaderAndIsCleared() {
        // The one-argument setUserName changes pid and keeps the user id player from setUp.
        sdk.setUserName("app-8");
        assertEquals("app-8/player", sdk.getConf().getUser().getPid() + "/" + sdk.getConf().getUser().getUserID());
        InnovalueUserData conf = sdk.getConf();
        conf.setVisibleTitle(false);
        conf.setVisibleRightButton(true);
        conf.setTitleBackgroundColor("#ff112233");
        // Header children 0 to 4 follow conf. Hiding the title leaves child 2 INVISIBLE, so it
        // keeps its space; the right button, child 4, is visible and the rest are GONE. The
        // background is parsed from the #AARRGGBB string.
        ViewGroup header = (ViewGroup) ViewUtil.createHeaderView(app, null, conf, "list");
        assertEquals(0xff112233, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(List.of(View.GONE, View.GONE, View.INVISIBLE, View.GONE, View.VISIBLE), List.of(header.getChildAt(0).getVisibility(),
                header.getChildAt(1).getVisibility(), header.getChildAt(2).getVisibility(), header.getChildAt(3).getVisibility(), header.getChildAt(4).getVisibility()));
        // clearUserData empties the user, and after clearInstance getInstance builds a new object.
        sdk.clearUserData();
        assertNull(sdk.getConf().getUser().getPid());
        sdk.clearInstance();
        assertNotSame(sdk, InnovalueSDK.getInstance());
    }
}

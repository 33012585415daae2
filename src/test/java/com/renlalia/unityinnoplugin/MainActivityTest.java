/*
 * Runs the offerwall flow from the game's side against a local OfferwallServer, with the
 * advertising id client shadowed. The game sets up InnovalueSDK, names the user, styles and opens
 * the SDK activity; when that activity is closed, the game must receive a returnCoin message. The
 * captured output and the SDK singleton are reset, so that only this run's messages are checked.
 */
package com.renlalia.unityinnoplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.elbelor.OfferwallServer;
import com.elbelor.ShadowAdvertisingIdClient;
import com.elbelor.sdk.offerwall.innoclick.InnovalueSDK;
import com.elbelor.sdk.offerwall.innoclick.InnovalueSDKActivity;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class MainActivityTest {
    @Test
    public void gameOpensTheOfferwallAndGetsItsCoinsOnClose() throws Exception {
        OfferwallServer server = new OfferwallServer();
        // Points the SDK's API at the local server before the SDK is set up.
        InnovalueApi.server = server.url;
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            // Drops any SDK instance left by an earlier run.
            InnovalueSDK.getInstance().clearInstance();
            MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
            // ANDROID_ID is set before InstanceInnoValue; the user id then equals it even though
            // setUserName is given "app-7".
            Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            game.InstanceInnoValue();
            game.setUserName("app-7");
            assertEquals("a1b2c3", InnovalueSDK.getInstance().getConf().getUser().getUserID());
            game.setUserName("app-7", "player");
            game.setInnoUI();
            game.callActivity();
            // Starts the SDK's screen from the intent the game started, as the system would.
            ActivityController<InnovalueSDKActivity> screen = Robolectric.buildActivity(InnovalueSDKActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.get().getRequestedOrientation());
            screen.pause().stop().destroy();
            // The coins arrive asynchronously after the server answers, so the test waits for the
            // message.
            OfferwallServer.await(() -> seen.toString().contains("returnCoin"));
            // The whole output is this one line: the game gets 0 coins.
            assertEquals("UnitySendMessage AndroidManager.returnCoin: 0\n", seen.toString());
        } finally {
            // Restored, and the server stopped, even when an assert fails.
            System.setOut(out);
            server.stop();
        }
    }
}

/*
 * Plays the game scripts' calls on GoogleSignInPlugin and answers each screen the plugin opens
 * with a chosen result. A login goes through two hops: the game starts GoogleSignInActivity, and
 * that starts Google's sign-in screen, whose result goes back to it. Login is tried once cancelled
 * and once signed in, then the share screen is answered OK and then cancelled, and finally the
 * friend list is fetched with a Google account on the device. The plugin is a singleton, so state
 * from each step, such as being signed in, carries into the next.
 */
package com.renlalia.googlesignin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.renlalia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/**
 * The game's scripts calling GoogleSignInPlugin; the example answers Google's sign-in screen and
 * the share screen as they would. Each reply to the game is printed as a UnitySendMessage line.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInExample {
    @Test
    public void run() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleSignInPlugin plugin = GoogleSignInPlugin.Instance();
        // Must come before Login, since it gives the plugin the game object that its replies are
        // addressed to.
        plugin.InitGoogle("hon_un", true, "GoogleManager");

        plugin.Login("OnLogin");
        // A cancelled sign-in carries its status under the googleSignInStatus extra, the way
        // Google's screen reports one.
        signIn(game, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // The account the sign-in screen returns on success; its email matches the device account
        // added further down.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("104857600123", null, "player@example.com",
                "Player One", "Player", "One", Uri.parse("https://example.com/player.png"), 0L,
                "104857600123", new HashSet<Scope>());
        plugin.Login("OnLogin");
        signIn(game, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        System.out.println("IsAuthenticated: " + plugin.IsAuthenticated());

        // The share flow runs twice with the same post, so the output for RESULT_OK and
        // RESULT_CANCELED can be compared.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            plugin.FriendsSharePost("OnShare",
                    "{\"friends\":[\"2001\",\"2002\"],\"text\":\"Join me\",\"url\":\"https://example.com/game\"}");
            // The plugin starts the share screen from the game activity, so that is the queue it
            // is taken from.
            Intent share = shadowOf(game).getNextStartedActivity();
            System.out.println("share screen: " + share + " " + share.getExtras());
            shadowOf(game).receiveResult(share, resultCode, null);
        }

        // Adds an account of type com.google that the friend lookup can find on the device.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
        plugin.GetFriendList("OnFriends");
        // Blocks until the plugin's background lookup finishes, and then the idle runs whatever it
        // posted back to the main thread.
        GoogleSignInPlugin.peoplesAsync.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the intent the game fired at GoogleSignInActivity, builds that activity, then feeds
     * Google's screen result back to it as onActivityResult would.
     */
    private static void signIn(MainActivity game, int resultCode, Intent data) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class, intent).setup().get();
        Intent google = shadowOf(activity).getNextStartedActivity();
        System.out.println("sign-in screen: " + google);
        shadowOf(activity).receiveResult(google, resultCode, data);
    }
}

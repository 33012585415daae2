/*
 * Drives the offerwall bridge as the game's scripts would, then calls the SDK as an app would,
 * both against a local offerwall server. Standard output is wrapped so every printed line is also
 * kept in seen, which later steps search. Server replies arrive off the main thread, so each step
 * waits with OfferwallServer.await on a condition: the list filling, a reload count, a line in
 * seen, or the count of listener replies. The last part clears the Android ID and asks for points
 * under two locales.
 */
package com.renlalia.unityinnoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelor.OfferwallServer;
import com.elbelor.ShadowAdvertisingIdClient;
import com.elbelor.sdk.offerwall.innoclick.InnovalueSDK;
import com.elbelor.sdk.offerwall.innoclick.InnovalueSDKActivity;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.PrintStream;

/**
 * The game's scripts on the offerwall bridge, then an app calling the SDK, against the offerwall
 * server's stand-in; prints what reaches the game, the app and the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class OfferwallExample {
    /**
     * Holds every println(String) line; printf output is not caught, since only this overload is
     * overridden.
     */
    final StringBuilder seen = new StringBuilder();
    /**
     * Counts every listener callback; await(n) waits until n replies have come in since the start.
     */
    int replies;

    @Test
    public void run() throws Exception {
        OfferwallServer server = new OfferwallServer();
        // Points the SDK's network layer at the local server before any request is made.
        InnovalueApi.server = server.url;
        PrintStream out = System.out;
        System.setOut(new PrintStream(out) {
            @Override
            public void println(String s) {
                seen.append(s).append('\n');
                super.println(s);
            }
        });
        try {
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            // Sets a known Android ID so requests carry the same device value each run.
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "3f1c9a7e5b2d4c60");

            System.out.println("== the game's scripts: InstanceInnoValue, setUserName, setInnoUI, callActivity");
            MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
            // These four calls are made in the order the scripts use, so the user name and UI are
            // set before the screen opens.
            game.InstanceInnoValue();
            game.setUserName("app-7", "player-42");
            game.setInnoUI();
            game.callActivity();
            ActivityController<InnovalueSDKActivity> screen = Robolectric.buildActivity(InnovalueSDKActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup();
            ViewGroup content = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            ViewGroup header = (ViewGroup) content.getChildAt(0);
            // Takes the header's third child as the title, relying on the screen's view order.
            TextView title = (TextView) header.getChildAt(2);
            // %08x prints the ARGB colour as eight hex digits, so alpha is shown too.
            System.out.printf("header: %s background #%08x, title colour #%08x, size %.0f%n", texts(header),
                    ((ColorDrawable) header.getBackground()).getColor(), title.getCurrentTextColor(), title.getTextSize());
            ListView list = (ListView) content.getChildAt(1);
            OfferwallServer.await(() -> list.getCount() > 0);
            printList(list);
            // A one-element array lets the observer change the count from inside the anonymous
            // class.
            int[] loads = {0};
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    loads[0]++;
                }
            });

            System.out.println("== a tap on the first ad");
            // A null view with position 0 clicks the first ad; the browser intent it starts is
            // then read off the screen.
            list.performItemClick(null, 0, 0);
            System.out.println("opened: " + shadowOf(screen.get()).getNextStartedActivity().getData());
            // Runs the lifecycle of leaving for the browser and coming back, which should make the
            // screen load its list again.
            screen.pause().stop().restart().start().resume();
            // Waits for exactly one data change after the return, which shows one reload happened.
            OfferwallServer.await(() -> loads[0] == 1);
            System.out.println("back: list loaded again: " + (loads[0] == 1) + ", account "
                    + InnovalueSDK.getInstance().getConf().getUser().getAccountID() + ", screen finishing: " + screen.get().isFinishing());

            System.out.println("== the screen closed");
            screen.pause().stop().destroy();
            // The close has no direct result to read, so this waits until some printed line
            // contains returnCoin.
            OfferwallServer.await(() -> seen.indexOf("returnCoin") >= 0);

            System.out.println("== an app calling the SDK");
            InnovalueSDK sdk = InnovalueSDK.getInstance();
            // Every callback on this listener bumps replies, so each await below waits for one
            // more reply than before.
            InnovalueListener printer = new Printer();
            sdk.joinComplete(game, printer);
            await(1);
            sdk.execute(game, printer);
            await(2);
            sdk.missionComplete(game, printer);
            await(3);
            sdk.getTotalPoint(game, printer);
            await(4);
            // Two prices are asked for, so the output can show how each is answered.
            sdk.getBuyPoint(game, 600, printer);
            await(5);
            sdk.getBuyPoint(game, 1000, printer);
            await(6);

            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout layout = new LinearLayout(app);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView appTitle = new TextView(app);
            appTitle.setText("My app's own screen");
            layout.addView(appTitle);
            // The SDK's list is placed in the app's own layout under a title, to show it embedded
            // rather than in the SDK's screen.
            ListView embedded = (ListView) sdk.createOfferwallListView(app);
            layout.addView(embedded);
            app.setContentView(layout);
            OfferwallServer.await(() -> embedded.getCount() > 0);
            System.out.println("createOfferwallListView, in the app's layout under " + texts(appTitle) + ":");
            printList(embedded);

            System.out.println("== a device without an Android ID");
            // Clearing the ID shows how requests fare on a device without one.
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
            for (String locale : new String[] {"ko", "en"}) {
                sdk.getConf().getUser().setLocaleCode(locale);
                sdk.getTotalPoint(game, printer);
                // replies has already grown, so the target is one more than its current value.
                await(replies + 1);
            }
        } finally {
            // Restoring System.out first keeps the wrapper from outliving this test even if a step
            // throws.
            System.setOut(out);
            server.stop();
        }
    }

    void await(int count) throws InterruptedException {
        OfferwallServer.await(() -> replies >= count);
    }

    /**
     * getView is called with no view to reuse, so each row is made new from the adapter.
     */
    static void printList(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  ad: " + texts(list.getAdapter().getView(i, null, list)));
        }
    }

    /**
     * Collects visible text from a view tree depth first, with each TextView's text in brackets
     * and hidden ones skipped.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        // The type check in the loop condition makes a view that is neither TextView nor ViewGroup
        // yield an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * An inner class so its callbacks can bump the test's replies count.
     */
    class Printer implements InnovalueListener {
        void print(String s) {
            replies++;
            System.out.println(s);
        }

        public void onJoined() { print("onJoined"); }
        public void onErrorJoin(String error) { print("onErrorJoin: " + error); }
        public void onExecuted() { print("onExecuted"); }
        public void onErrorExecute(String error) { print("onErrorExecute: " + error); }
        public void onMissionCompleted() { print("onMissionCompleted"); }
        public void onErrorMission(String error) { print("onErrorMission: " + error); }
        public void onPointByResult(String point, String ptc) { print("onPointByResult: point " + point + ", ptc " + ptc); }
        public void onCheckedPointReceive(String tid, String point) { print("onCheckedPointReceive: tid " + tid + ", point " + point); }
        public void onFailedCheckForPoint(String error) { print("onFailedCheckForPoint: " + error); }
        public void onFailedByPointBuy(String error) { print("onFailedByPointBuy: " + error); }
    }
}

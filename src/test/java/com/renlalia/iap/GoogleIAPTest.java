/*
 * Exercises googleIAP against StandInBillingStore, bound as the billing service under Robolectric,
 * with a live MainActivity. Everything printed is captured, because UnitySendMessage prints each
 * message sent to the game, so the tests assert on what the game received as well as on the values
 * googleIAP returns. Each test builds the activity, optionally installs the store, calls setup to
 * connect and pump the loopers, and only then buys, queries or consumes.
 */
package com.renlalia.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.renlalia.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * The skus passed to Setup; both match products that store() adds, so their details load.
     */
    static final String[] PRODUCTS = {"gem_100", "gem_1000"};
    static final String KEY = "the game's base64 public key";

    /**
     * Collects every line printed during a test, which is every message sent to the game's
     * scripts.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PrintStream console;
    private final googleIAP iap = googleIAP.Instance();
    private ActivityController<MainActivity> game;

    @Before
    public void start() {
        // The real System.out is kept so that end can restore it after the test; autoflush makes
        // each println reach the buffer at once.
        console = System.out;
        System.setOut(new PrintStream(sent, true));
        // The activity must exist before store(), which installs into its Application.
        game = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void end() {
        System.setOut(console);
    }

    private StandInBillingStore store() throws Exception {
        // Two products priced in KRW; install then makes this store the service that the billing
        // bind intent resolves to.
        return new StandInBillingStore().addProduct("gem_100", "100 Gems", "1200", "KRW")
                .addProduct("gem_1000", "1000 Gems", "11000", "KRW").install(game.get().getApplication());
    }

    private void setup() {
        // false is passed as Setup's fourth argument in every test.
        iap.Setup("IAPManager", PRODUCTS, KEY, false);
        // Connecting, answering and loading details post further messages; each of the three
        // passes runs work queued by the previous one, and loopers whose thread has ended are
        // skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    /**
     * Reads the output and clears it, so each assert sees only what was sent since the previous
     * call.
     */
    private String sent() {
        String s = sent.toString();
        sent.reset();
        return s;
    }

    @Test
    public void buysThroughTheGameActivityUntilItIsDestroyed() throws Exception {
        StandInBillingStore store = store();
        setup();
        // A successful setup sends nothing to the game; only failures are reported.
        assertEquals("", sent());
        assertEquals("{\"result\":1,\"id\":\"gem_100\",\"title\":\"100 Gems\",\"price\":\"1200\",\"currency\":\"KRW\"}",
                iap.getPrudctDetail("gem_100"));

        iap.payForProduct("gem_100", "");
        // The buy screen is started for a result with RC_REQUEST, which is how the answer comes
        // back to the game activity.
        assertEquals(googleIAP.RC_REQUEST, shadowOf(game.get()).getLastIntentSenderRequest().requestCode);
        // The store always cancels, so the game gets errorCode 1 and nothing becomes owned.
        store.answerBuy(game.get());
        assertTrue(sent().contains("IAPManager.OnResult: {\"result\":0,\"errorCode\":1,\"msg\":\"Purchase canceled by the user.\"}"));
        assertFalse(iap.consumeForPrudct("gem_100"));

        // Once the activity is destroyed, a buy reports errorCode 998 instead of opening the
        // screen.
        game.pause().stop().destroy();
        iap.payForProduct("gem_100", "");
        assertTrue(sent().contains("\"errorCode\":998"));
    }

    @Test
    public void setupFailureIsReportedAndNothingIsBought() {
        // With no store installed, setup reports errorCode 3, and every later buy reports 997.
        setup(); // no store on this phone
        assertTrue(sent().contains("IAPManager.OnResult: {\"result\":0,\"errorCode\":3,"));
        iap.payForProduct("gem_100", "");
        assertTrue(sent().contains("\"errorCode\":997"));
    }

    @Test
    public void unknownProductHasNoDetailAndIsNotSold() throws Exception {
        store();
        setup();
        // A sku the store does not know gets result 0 as its detail, errorCode 4 on buying, and no
        // buy screen.
        assertEquals("{\"result\":0}", iap.getPrudctDetail("gem_5"));
        iap.payForProduct("gem_5", "");
        assertTrue(sent().contains("\"errorCode\":4,"));
        assertNull(shadowOf(game.get()).getLastIntentSenderRequest());
    }

    @Test
    public void purchaseFailingTheSignatureCheckIsNeitherDeliveredNorOwned() throws Exception {
        // The purchase is already owned at setup time, but its signature does not verify with KEY.
        store().givePurchase("gem_100", "c2lnbmVkIGJ5IG5vIGtleSBvZiB0aGUgZ2FtZQ==");
        setup();
        // The unverified purchase is dropped silently: nothing is sent and nothing can be
        // consumed.
        assertEquals("", sent());
        assertFalse(iap.consumeForPrudct("gem_100"));

        iap.payForProduct("gem_100", "");
        // Answers the buy directly with RESULT_OK, response 0 and the same signature, skipping the
        // store's canceling screen.
        shadowOf(game.get()).callOnActivityResult(googleIAP.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"gem_100\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vIGtleSBvZiB0aGUgZ2FtZQ=="));
        String s = sent();
        // The verification failure is reported as -1003, and no success result reaches the game.
        assertTrue(s.contains("\"errorCode\":-1003"));
        assertFalse(s.contains("\"result\":1"));
    }
}

/*
 * Drives the googleIAP singleton as game scripts would, against a billing store installed on the
 * application that has two products and owns none. A purchase is tried before Setup, then Setup is
 * run, product details are read for a known and an unknown ID, and a purchase is answered by the
 * store's screen and consumed. Billing work runs on its own looper, so settle() must run after
 * calls that hand work off before results are read. The last purchase comes after the game
 * activity is destroyed.
 */
package com.renlalia.iap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.renlalia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's scripts buy through googleIAP on a phone whose Play Store is the stand-in store,
 * which owns nothing and takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {
    // the game's public key from its store listing is not here; nothing could pass the check anyway
    static final String KEY = "the game's base64 public key";

    @Test
    public void buy() throws Exception {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // The store must be installed before Setup so the plugin's billing connection reaches it.
        StandInBillingStore store = new StandInBillingStore().addProduct("gem_100", "100 Gems", "₩1,200", "KRW")
                .addProduct("gem_1000", "1000 Gems", "₩11,000", "KRW").install(game.get().getApplication());
        googleIAP iap = googleIAP.Instance();

        System.out.println("payForProduct before Setup:");
        // Called before Setup, so what prints shows how a purchase behaves with no billing setup.
        iap.payForProduct("gem_100", "");
        System.out.println("Setup gem_100, gem_1000 (nothing owned, so nothing is redelivered)");
        iap.Setup("IAPManager", new String[] {"gem_100", "gem_1000"}, KEY, true);
        settle();
        System.out.println("getPrudctDetail gem_100: " + iap.getPrudctDetail("gem_100"));
        // gem_999 was not given to Setup, which shows what details are returned for an unknown
        // product.
        System.out.println("getPrudctDetail gem_999: " + iap.getPrudctDetail("gem_999"));
        System.out.println("payForProduct gem_100, the store's screen answers:");
        iap.payForProduct("gem_100", "payload");
        System.out.println("  store screen opened: " + shadowOf(game.get().getApplication()).getNextStartedActivity());
        // Delivers the store screen's answer to the game activity, so the purchase result reaches
        // the plugin only after the screen was opened above.
        store.answerBuy(game.get());
        System.out.println("consumeForPrudct gem_100: " + iap.consumeForPrudct("gem_100"));
        System.out.println("the game activity is destroyed, then payForProduct:");
        // Drives the activity through its last lifecycle steps first, so the purchase below runs
        // with no live activity.
        game.pause().stop().destroy();
        iap.payForProduct("gem_100", "");
    }

    /** Lets the billing worker and the main thread finish what they were handed. */
    static void settle() {
        // Three passes because work idled on one looper can post more work to another, such as the
        // billing worker replying to the main thread.
        for (int i = 0; i < 3; i++) {
            // Loopers whose thread has ended are skipped, since they have no thread left to run
            // their queue.
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }
}

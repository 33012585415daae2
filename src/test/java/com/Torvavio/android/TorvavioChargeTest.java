/*
 * Drives TorvavioCharge under Robolectric. open builds the activity and waits for its WebView to
 * load, and bridge calls the page's SmartTORVAVIO JavaScript interface the way the page would. The
 * tests then read back the URLs loaded into the WebView and the activities that were started.
 */
package com.Torvavio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TorvavioChargeTest {
    private TorvavioCharge page;
    private WebView webView;
    private ShadowWebView web;

    private void open(Intent intent) throws InterruptedException {
        page = Robolectric.buildActivity(TorvavioCharge.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        web = shadowOf(webView);
        // Loading is asynchronous, so the loop idles the main looper every 50 ms, at most 200
        // times (about 10 s), until a URL appears. When there is no KEY it does not wait, because
        // the page then finishes without loading anything.
        for (int i = 0; i < 200 && web.getLastLoadedUrl() == null && intent.hasExtra("KEY"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pops the next activity start that the application recorded, or null if there is none; each
     * call consumes one start.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void bridge(String url, String command, String target) throws Exception {
        webView.loadUrl(url);
        Object bridge = web.getJavascriptInterface("SmartTORVAVIO");
        Method api = bridge.getClass().getMethod("INNOAPPAPI", String.class, String.class, String.class, String.class, String.class, String.class, String.class);
        api.setAccessible(true);
        // The bridge acts on the WebView's current page, which is why url is loaded first. The
        // target goes third and a, b go last, and those two come back in the SmartINNO reply;
        // idling runs the work that the bridge posts.
        api.invoke(bridge, command, "", target, "", "", "a", "b");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sampleStartsChargePageWithKeyAndUid() {
        MainActivity sample = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(sample).getNextStartedActivity();
        assertEquals(TorvavioCharge.class.getName(), intent.getComponent().getClassName());
        assertEquals("YOUR_TORVAVIO_KEY", intent.getStringExtra("KEY"));
        assertNotNull(intent.getStringExtra("UID"));
    }

    @Test
    public void chargePageLoadsAfterSetupAndNeedsKey() throws Exception {
        open(new Intent().putExtra("KEY", "k1").putExtra("UID", "u1"));
        // The query carries KEY and UID from the extras, and DID and ADID read null in this
        // environment.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("?KEY=k1&UID=u1&DID=null&ADID=null"));
        assertFalse(page.isFinishing());

        // Without KEY, or with no extras at all, the page finishes at once with result code 0.
        open(new Intent().putExtra("UID", "u1"));
        assertTrue(page.isFinishing());
        assertEquals(0, shadowOf(page).getResultCode());
        open(new Intent());
        assertTrue(page.isFinishing());
    }

    @Test
    public void bridgeCommands() throws Exception {
        open(new Intent().putExtra("KEY", "k1").putExtra("UID", "u1"));
        String chargeUrl = web.getLastLoadedUrl();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        // Installing a package with a launcher activity lets chk find com.example.app, while
        // com.example.none stays absent.
        shadowOf(page.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(main, filter);

        bridge(chargeUrl, "chk", "com.example.app");
        // chk starts the package's launcher activity and answers act with the last two bridge
        // arguments; a missing package gets SmartAlert('APPNO') instead, and mov echoes its target
        // into SmartGoURL.
        assertEquals("javascript:SmartINNO('act','a','b');", web.getLastLoadedUrl());
        assertEquals(main, started().getComponent());
        bridge(chargeUrl, "chk", "com.example.none");
        assertEquals("javascript:SmartAlert('APPNO');", web.getLastLoadedUrl());
        bridge(chargeUrl, "mov", "market://details?id=x");
        assertEquals("javascript:SmartGoURL('market://details?id=x');", web.getLastLoadedUrl());

        // From any page other than the charge URL, the bridge does nothing: no script is loaded
        // and no activity starts.
        bridge("https://other.example/page.html", "chk", "com.example.app");
        assertEquals("https://other.example/page.html", web.getLastLoadedUrl());
        assertNull(started());

        bridge(chargeUrl, "bar", "https://host/app");
        assertEquals("https://host/app", started().getDataString());
        // bar opens the target outside the app and then broadcasts a shortcut intent
        // asynchronously, so the loop polls for it the same way open does; the intent's icon extra
        // is null here.
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void linksOpenOutsideOnlyForBridgeAndNonHttp() throws Exception {
        open(new Intent().putExtra("KEY", "k1").putExtra("UID", "u1"));
        // Only bridge.html and non-http schemes such as market: leave the WebView, through an
        // ACTION_VIEW activity and a true return; other http(s) pages load in place.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://host/bridge.html?a=1"));
        assertEquals("https://host/bridge.html?a=1", started().getDataString());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://host/charge.html"));
        assertNull(started());
        // Even with unresolvable starts made to fail, an unhandled scheme still returns true, so
        // the client absorbs the failure instead of loading the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "unhandled://x"));
    }

    @Test
    public void backKeyClosesOnClosePagesElseGoesBack() throws Exception {
        open(new Intent().putExtra("KEY", "k1").putExtra("UID", "u1"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.setCanGoBack(true);
        webView.loadUrl("https://host/charge.html");
        // On a page other than index.html, back calls goBack while history allows and keeps the
        // activity open; on index.html it finishes with RESULT_OK.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());

        webView.loadUrl("https://host/index.html");
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}

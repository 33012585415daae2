/*
 * Drives the sample app and its charge page under Robolectric and prints what each step produces.
 * The sample activity's launch intent is reused to build TorvavioCharge, and the WebView inside it
 * is then worked directly. The bridge object registered on the WebView is called by reflection,
 * with a package-manager entry and a local HTTP server supplying what the calls look up or
 * download. The link client, back key, alert handler and a launch without KEY are then exercised
 * in turn. Steps share the one WebView and the application's started-activity queue, so their
 * order matters.
 */
package com.Torvavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Start of the sample app and its charge page: the launcher starts the sample, the sample starts
 * TorvavioCharge, and this class then does the page's part (its bridge, links, back key, alert).
 */
@RunWith(RobolectricTestRunner.class)
public class TorvavioExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the sample through create, start and resume, and the charge intent it fires
        // is queued on its shadow rather than started.
        MainActivity sample = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent charge = shadowOf(sample).getNextStartedActivity();
        System.out.println("sample starts " + charge.getComponent().getClassName() + " KEY=" + charge.getStringExtra("KEY") + " UID=" + charge.getStringExtra("UID"));

        // Passing the sample's own intent keeps its KEY and UID extras, which the page reads when
        // it starts.
        ActivityController<TorvavioCharge> controller = Robolectric.buildActivity(TorvavioCharge.class, charge).setup();
        TorvavioCharge page = controller.get();
        // Assumes the content view's first child is a layout whose first child is the WebView; a
        // different layout order makes these casts fail.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(webView);
        // The page URL is loaded after posted work runs, so this polls up to 300 times at 50 ms
        // (about 15 s), idling the main looper each time; if nothing arrives, chargeUrl stays
        // null.
        for (int i = 0; i < 300 && shadowWeb.getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String chargeUrl = shadowWeb.getLastLoadedUrl();
        System.out.println("charge page loads " + chargeUrl);

        // Port 0 lets the system choose a free port, which is read back into local so the bar call
        // can download the icon from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            byte[] png = icon();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Fetches the object the page registered under this JavaScript name, so its method can
            // be called as page script would.
            Object bridge = shadowWeb.getJavascriptInterface("SmartTORVAVIO");
            // Robolectric's WebView takes each javascript: URL it is given as its page, so the charge page is loaded again before each call.
            Method api = bridge.getClass().getMethod("INNOAPPAPI", String.class, String.class, String.class, String.class, String.class, String.class, String.class);
            // Needed when the bridge class is not public; otherwise invoke throws
            // IllegalAccessException.
            api.setAccessible(true);

            // Gives the package manager an installed package with a MAIN/LAUNCHER activity, so a
            // launch lookup for com.example.installed finds something while com.example.missing
            // does not.
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.installed";
            shadowOf(app.getPackageManager()).installPackage(installed);
            ComponentName launcher = new ComponentName("com.example.installed", "com.example.installed.Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

            webView.loadUrl(chargeUrl);
            api.invoke(bridge, "chk", "", "com.example.installed", "", "", "c1", "c2");
            idle();
            System.out.println("chk installed: page gets " + shadowWeb.getLastLoadedUrl() + ", starts " + started(page));
            // Repeats the same chk call while the WebView's current URL is on another host, so its
            // output can be set beside the call made from the charge page.
            webView.loadUrl("https://other.example/page.html");
            api.invoke(bridge, "chk", "", "com.example.installed", "", "", "c1", "c2");
            idle();
            System.out.println("chk from another host: page gets " + shadowWeb.getLastLoadedUrl() + ", starts " + started(page));
            webView.loadUrl(chargeUrl);
            api.invoke(bridge, "chk", "", "com.example.missing", "", "", "c1", "c2");
            idle();
            System.out.println("chk missing: page gets " + shadowWeb.getLastLoadedUrl());
            webView.loadUrl(chargeUrl);
            api.invoke(bridge, "ins", "", "market://details?id=com.example.app", "", "", "", "");
            idle();
            System.out.println("ins: page gets " + shadowWeb.getLastLoadedUrl());
            webView.loadUrl(chargeUrl);
            // Arguments are a target URL, a shortcut name and an icon URL on the local server.
            api.invoke(bridge, "bar", "", local + "/app", "Shortcut", local + "/icon.png", "", "");
            idle();
            System.out.println("bar: starts " + started(page));
            // The shortcut broadcast comes only after the icon is fetched, so this polls up to 200
            // times at 50 ms (about 10 s); if nothing is sent, get(0) below throws.
            for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
            System.out.println("bar: broadcast " + shortcut.getAction() + " name=" + shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
                    + " icon=" + shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) + " opens "
                    + ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
        } finally {
            // Stops at once without waiting for open exchanges; the finally block ensures this
            // runs even when a bridge call throws.
            server.stop(0);
        }

        // Keeps everything up to and including the last slash, so a charge URL ending in
        // /dir/charge.html gives a base ending in /dir/.
        String base = chargeUrl.substring(0, chargeUrl.lastIndexOf('/') + 1);
        // Calling the client directly stands for the user tapping a link; true means the page's
        // client took the link instead of letting the WebView load it.
        boolean handled = shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, base + "bridge.html?go=1");
        System.out.println("link bridge.html: handled=" + handled + ", starts " + started(page));
        handled = shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.app");
        System.out.println("link market: handled=" + handled + ", starts " + started(page));
        handled = shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, base + "charge.html");
        System.out.println("link charge.html: handled=" + handled + " (stays in the page)");

        // Without a back history the back key could not take the go-back branch, so the shadow is
        // told there is one.
        shadowWeb.setCanGoBack(true);
        webView.loadUrl(base + "charge.html");
        // Back is sent while the current URL is charge.html; the count printed shows whether the
        // WebView stepped back or the activity began finishing.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("back on charge.html: goes back " + shadowWeb.getGoBackInvocations() + " time(s), finishing=" + page.isFinishing());

        // JsResult has no public no-argument constructor, so an anonymous subclass is made with a
        // null receiver.
        shadowWeb.getWebChromeClient().onJsAlert(webView, base, "Charged", new JsResult(null) { });
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("page alert: native dialog \"" + shadowOf(alert).getTitle() + "\" / \"" + shadowOf(alert).getMessage() + "\" showing=" + alert.isShowing());

        // The same back key on mypage.html is compared with the charge.html case; the printed
        // result code is -1 when it is RESULT_OK.
        webView.loadUrl(base + "mypage.html");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("back on mypage.html: finishing=" + page.isFinishing() + " result=" + shadowOf(page).getResultCode() + " (RESULT_OK=-1)");

        // An intent with UID but no KEY checks how the page behaves when its key is missing.
        Intent noKey = new Intent(app, TorvavioCharge.class).putExtra("UID", "user1");
        TorvavioCharge refused = Robolectric.buildActivity(TorvavioCharge.class, noKey).setup().get();
        System.out.println("no KEY: finishing=" + refused.isFinishing() + " result=" + shadowOf(refused).getResultCode());
    }

    /**
     * Runs only what is already queued on the main looper; it does not wait for work on other
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(TorvavioCharge page) {
        // getNextStartedActivity removes the intent it returns, so each call reports only what has
        // started since the previous call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Prints the data URI when there is one, otherwise the component; an empty queue gives
        // "nothing".
        return intent == null ? "nothing" : intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent());
    }

    /**
     * Makes an 8 by 8 single-colour PNG for the server to return; the quality value has no effect
     * on PNG output.
     */
    private static byte[] icon() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff1565c0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

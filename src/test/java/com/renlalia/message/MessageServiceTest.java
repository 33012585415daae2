/*
 * Feeds push messages, built as FCM bundles, to MessageService and MessageServiceEx and inspects
 * the notification each posts: title, text, channel, style, and the activity opened on tap. A
 * local HTTP server serves the app icon so that a message with a url becomes a big-picture
 * notification. A second test drives NotificationControler's channel creation, removal and
 * clearing directly.
 */
package com.renlalia.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    /**
     * The Robolectric application's NotificationManager; shadowOf(nm) lists what the services
     * posted.
     */
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void pushBecomesPlainOrBigPictureNotificationThatOpensTheGame() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A length of 0 sends the body chunked, ending when the exchange is closed.
            x.sendResponseHeaders(200, 0);
            // The path is relative, so the test must run from the module's root folder.
            x.getResponseBody().write(Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png")));
            x.close();
        });
        server.start();
        try {
            // Every case runs once through each service, which must produce identical
            // notifications.
            for (boolean ex : new boolean[] {false, true}) {
                Notification n = post(ex, message("Event", "Double <b>gold</b>", "Events", null));
                // The markup is stripped, "Double <b>gold</b>" showing as "Double gold", and a
                // null template means a plain notification with no style.
                assertEquals("Event|Double gold|Events|null", show(n));
                assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
                // An empty title becomes "hon_un", a null body "missing notification body!", and a
                // null channel "News".
                assertEquals("hon_un|missing notification body!|News|null", show(post(ex, message("", null, null, null))));
                n = post(ex, message("Hero", "Ranger", "News", "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
                // With a url the picture is downloaded and the notification uses BigPictureStyle.
                assertEquals("Hero|Ranger|News|" + Notification.BigPictureStyle.class.getName(), show(n));
                assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            }
            // A new-token intent must post no notification.
            Robolectric.buildService(MessageServiceEx.class).create().get().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
            assertEquals(0, shadowOf(nm).size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void channelsAreCreatedAndRemovedAndNotificationsCleared() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationControler.CreateChannel("News", "News", "Game news");
        assertNotNull(nm.getNotificationChannel("News"));
        NotificationControler.RemoveChannel("News");
        assertNull(nm.getNotificationChannel("News"));
        // Two notifications shown on the same channel stay as two.
        NotificationControler.showNotification(game, "a", "b", "News", 0);
        NotificationControler.showNotification(game, "c", "d", "News", 0);
        assertEquals(2, shadowOf(nm).size());
        NotificationControler.clearNotifications(game);
        assertEquals(0, shadowOf(nm).size());
    }

    private static Bundle message(String title, String body, String channel, String url) {
        Bundle b = new Bundle();
        // Null values are stored as nulls, so the services see them as absent.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", title);
        b.putString("gcm.notification.body", body);
        b.putString("android_channel_id", channel);
        b.putString("url", url);
        return b;
    }

    /** As FCM delivers it to either service. */
    private Notification post(boolean ex, Bundle message) {
        // MessageServiceEx receives the raw intent through handleIntent, while MessageService gets
        // onMessageReceived directly.
        if (ex) Robolectric.buildService(MessageServiceEx.class).create().get().handleIntent(new Intent().putExtras(message));
        else Robolectric.buildService(MessageService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // get(0) throws if nothing was posted; cancelAll empties the list so that the next message
        // is again at index 0.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        nm.cancelAll();
        return n;
    }

    private static String show(Notification n) {
        // Joins the four fields with "|"; a missing one appears as "null".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "|" + n.getChannelId() + "|" + n.extras.getString(Notification.EXTRA_TEMPLATE);
    }
}

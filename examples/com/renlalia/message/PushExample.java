/*
 * Sends push messages to both Firebase messaging services and prints each notification they post
 * and which activity a tap opens. Two channels are created first through NotificationControler,
 * then three bundles are delivered to MessageService through onMessageReceived and to
 * MessageServiceEx through handleIntent. A local HTTP server serves the app icon for a message
 * that names an image URL. A channel is then removed and notifications cleared, and what remains
 * is printed.
 */
package com.renlalia.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers push messages as Firebase Cloud Messaging would, to both services, and prints the
 * notifications posted, what a tap opens, and the channels the game's scripts create and remove.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so this only works when run from the
        // module root.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            // Channels are created before any message arrives, so messages naming News or Events
            // have a channel to post into.
            NotificationControler.CreateChannel("News", "News", "Game news");
            NotificationControler.CreateChannel("Events", "Events", "Limited-time events");
            printChannels(nm);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
            // Messages cover a channel with markup in the body, an empty title with no body or
            // channel, and one with an image URL on the local server.
            Bundle[] messages = {message("Weekend event", "Double <b>gold</b> until Sunday", "Events", null),
                    message("", null, null, null), message("New hero", "Meet the ranger", "News", url)};
            // Each service is built and created once and reused for every message.
            MessageService service = Robolectric.buildService(MessageService.class).create().get();
            MessageServiceEx serviceEx = Robolectric.buildService(MessageServiceEx.class).create().get();
            for (Bundle message : messages) {
                service.onMessageReceived(new RemoteMessage(message));
                printNotifications(nm, "MessageService: ");
                // handleIntent takes the raw MESSAGING_EVENT intent with the bundle as extras, the
                // path Firebase uses to reach a service.
                serviceEx.handleIntent(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message));
                printNotifications(nm, "MessageServiceEx: ");
            }
            NotificationControler.RemoveChannel("Events");
            NotificationControler.clearNotifications(activity);
            System.out.println("-- after RemoveChannel Events and clearNotifications");
            printChannels(nm);
            System.out.println(shadowOf(nm).size() + " notification(s) left");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Keys follow the layout Firebase puts in a message bundle, so RemoteMessage and handleIntent
     * find title, body and channel under them.
     */
    private static Bundle message(String title, String body, String channel, String url) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", title);
        // Absent arguments are left out of the bundle entirely rather than stored as null.
        if (body != null) b.putString("gcm.notification.body", body);
        if (channel != null) b.putString("android_channel_id", channel);
        if (url != null) b.putString("url", url);
        // A fixed sent time keeps anything the services derive from it the same on every run.
        b.putLong("google.sent_time", 1767225600000L);
        return b;
    }

    private static void printChannels(NotificationManager nm) {
        for (NotificationChannel c : nm.getNotificationChannels()) {
            System.out.println("channel " + c.getId() + " (" + c.getName() + ": " + c.getDescription() + ")");
        }
    }

    /**
     * Notifications stay in the manager after each delivery, so this list lets each print show
     * only ones not printed before.
     */
    private final List<Notification> shown = new ArrayList<>();

    private void printNotifications(NotificationManager nm, String to) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Notification does not override equals, so contains matches the same posted object,
            // not an equal-looking one.
            if (shown.contains(n)) continue;
            shown.add(n);
            // A missing EXTRA_PICTURE means the notification is not in big-picture style, which
            // prints as plain.
            Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            System.out.println(to + "title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\" channel " + n.getChannelId() + " when " + n.when
                    + (picture != null ? " big picture " + picture.getWidth() + "x" + picture.getHeight() : " plain")
                    + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}

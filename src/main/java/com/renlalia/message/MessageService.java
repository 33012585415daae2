/*
 * Turns each received Firebase push message into a shown notification. Title and body come from
 * the message's notification payload, and the image url and channel id come from its data map.
 * Empty values get defaults, and the result goes to NotificationControler, which uses its picture
 * overload when a url is present.
 */
package com.renlalia.message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.main.Resources;

import java.util.Map;

public class MessageService extends FirebaseMessagingService {

// ====================
//	MEMBERS
//      
//      ===================  
    private static final String TAG = MessageService.class.getSimpleName();

 
   
// ====================
//	PUBLIC INTERFACE
//      
//      ===================  
    @Override
    public void onMessageReceived(RemoteMessage message) {
        
        String body = null;
        String title = null;
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            body = notification.getBody();
            title = notification.getTitle();
        }
        long sent_time = message.getSentTime();
        
        String url = null;
        String android_channel_id = null;
        
        Map<String, String> data = message.getData();
        // Each data key is optional. A missing key leaves url or channel null, and the defaults
        // below cover that.
        if (data != null && data.size() > 0){
        	url = data.get("url");
        }
        if (data != null && data.size() > 0){
        	android_channel_id = data.get("android_channel_id");
        }
        
        // The title falls back to the app's name string, the channel to "News" and the body to a
        // fixed placeholder, so the controller gets non-empty text and a channel id.
        if (title == null || title.isEmpty()) {
        	title = getResources().getString(Resources.getStringResource(this, "app_name"));
        }
        if (android_channel_id == null || android_channel_id.isEmpty()) {
        	android_channel_id = "News";
        }
        if (body == null || body.isEmpty()) {
        	body = "missing notification body!";
        }
        // A non-empty url makes the notification big-picture style with a downloaded image;
        // otherwise it is plain.
        if (url != null && !url.isEmpty()) {
        	NotificationControler.showNotification(this, title, body, android_channel_id, url, sent_time);
        }
        else {
        	NotificationControler.showNotification(this, title, body, android_channel_id, sent_time);
        }
    }

}

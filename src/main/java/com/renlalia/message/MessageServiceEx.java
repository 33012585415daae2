/*
 * Shows push notifications from handleIntent instead of onMessageReceived, which here does
 * nothing. Notification fields are read straight from the delivered Intent's extras. Messages
 * typed "gcm", or with no type, are shown through NotificationControler with the same defaults as
 * MessageService. The new-token action and every other message type go to the base class's
 * handling instead.
 */
package com.renlalia.message;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.main.Resources;

public class MessageServiceEx extends FirebaseMessagingService {

// ====================
//	MEMBERS
//      
//      ===================  
    private static final String TAG = MessageServiceEx.class.getSimpleName();

 
   
// ====================
//	PUBLIC INTERFACE
//      
//      ===================  
    @Override
    public void onMessageReceived(RemoteMessage message) {
    	
    	
    }

    
    
	// Builds the notification directly from the raw intent extras; a new token and the other
	// message types (deleted, sent, send error) go to the base service.
	@Override
	public void handleIntent(Intent intent) {
		String message_type = intent.getStringExtra("message_type");
		// A null message type counts as "gcm" and is handled here. After passing an intent to the
		// base class, the method returns so that the intent is not also shown below.
		if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction()) || (message_type != null && !message_type.equals("gcm"))) {
			super.handleIntent(intent);
			return;
		}
		
		String body = null;
        String title = null;
        long sent_time = 0;
        String url = null;
        String android_channel_id = null;
        
        // These extras use raw payload keys: the notification fields sit under the
        // "gcm.notification." prefix, data fields use their own names, and the send time is a long
        // that is 0 when absent.
        title = intent.getStringExtra("gcm.notification.title");
        body = intent.getStringExtra("gcm.notification.body");
        url = intent.getStringExtra("url");
        android_channel_id = intent.getStringExtra("android_channel_id");
        sent_time = intent.getLongExtra("google.sent_time", 0);
        
        // These are the same fallbacks as in MessageService: the app name for the title, the
        // "News" channel and a placeholder body.
        if (title == null || title.isEmpty()) {
        	title = getResources().getString(Resources.getStringResource(this, "app_name"));
        }
        if (android_channel_id == null || android_channel_id.isEmpty()) {
        	android_channel_id = "News";
        }
        if (body == null || body.isEmpty()) {
        	body = "missing notification body!";
        }
        if (url != null && !url.isEmpty()) {
        	NotificationControler.showNotification(this, title, body, android_channel_id, url, sent_time);
        }
        else {
        	NotificationControler.showNotification(this, title, body, android_channel_id, sent_time);
        }
	}

}

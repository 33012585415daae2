/*
 * Builds and posts system notifications for the messaging services, and creates or deletes
 * notification channels through Unity's current activity. Both showNotification overloads parse
 * the title and body as HTML and add a tap action that opens MainActivity. They also set the
 * pns_icon small icon, the app_icon large icon, the default sound, lights and vibration, and the
 * send time. The url overload also downloads an image and wraps the builder in a big-picture
 * style. CreateChannel and RemoveChannel do nothing below Android O.
 */
package com.renlalia.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.renlalia.main.MainActivity;
import com.renlalia.main.Resources;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationControler {

// ====================
//	CONSTANTS
//      
//      ===================
    private static final String TAG = NotificationControler.class.getSimpleName();

    /**
     * Every notification built here uses this request code with the same MainActivity intent. With
     * FLAG_UPDATE_CURRENT they therefore share one PendingIntent rather than each getting its own.
     */
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

     
   
// ====================
//	PUBLIC INTERFACE
//      
//      ===================  
    public static void showNotification(Context context, String title, String body, String channel_id, long sent_time_ms) {
    	
    	Spanned title_span = fromHtml(title);
    	Spanned body_span = fromHtml(body);
    	
    	PendingIntent contentIntent;
    	contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
    	.setContentIntent(contentIntent)
    	.setSmallIcon(NotificationControler.getIcon(context))
    	.setLargeIcon(NotificationControler.getLargeIcon(context))
    	.setContentTitle(title_span)
    	.setContentText(body_span)
    	.setSound(soundUri)
    	.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
    	.setWhen(sent_time_ms)
    	.setAutoCancel(true);
    	
    	// No style is attached here, so only the collapsed title and text layout is used.
    	Notification normal_notification = builder.build();
    	
    	NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notification_manager.notify(NotificationID.getID(), normal_notification);
    }
    
    
    /**
     * Works like the plain overload, except that the image at url is downloaded before the
     * notification is built and posted.
     */
    public static void showNotification(Context context, String title, String body, String channel_id, String url, long sent_time_ms) {
    	
    	Spanned title_span = fromHtml(title);
    	Spanned body_span = fromHtml(body);
    	
    	// If the download fails, image stays null and is still handed to the style below.
    	Bitmap image = null;
    	if (url != null && !url.isEmpty()) {
    		image = getBitmapFromURL(url);
    	}
    	
    	PendingIntent contentIntent;
    	contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
    	.setContentIntent(contentIntent)
    	.setContentTitle(title_span)
    	.setContentText(body_span)
    	.setSmallIcon(NotificationControler.getIcon(context))
    	.setLargeIcon(NotificationControler.getLargeIcon(context))
    	.setSound(soundUri)
    	.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
    	.setWhen(sent_time_ms)
    	.setAutoCancel(true);

    	// The style wraps this builder. The expanded view shows the title, with the body as
    	// summary above the image, and building through the style is what applies it.
    	NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(builder);
    	bigPicture.setBigContentTitle(title_span);
    	bigPicture.setSummaryText(body_span);
    	bigPicture.bigPicture(image);
    	
    	Notification bigPicture_notification = bigPicture.build();
    	
    	NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notification_manager.notify(NotificationID.getID(), bigPicture_notification);
    
    }
   
   
    /**
     * Cancels every notification this app has posted, not only those made by this class.
     */
    public static void clearNotifications(Context context) {
    	NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notification_manager.cancelAll();
    }
    
    
    
// ====================
//	PRIVATE INTERFACE
//      
//      ===================
    private static Bitmap getLargeIcon(Context context) {
    	// Decodes the drawable named "app_icon", which is looked up by name through Resources,
    	// into a bitmap for the large icon.
    	return BitmapFactory.decodeResource(context.getResources(), Resources.getDrawableResource(context, "app_icon"));
    }
    
    
    /**
     * Returns a resource id rather than a bitmap, because setSmallIcon takes an id.
     */
    private static int getIcon(Context context) {
    	return Resources.getDrawableResource(context, "pns_icon");
    }
   
   
    /**
     * Reads the whole HTTP response and decodes it as a bitmap. decodeStream gives null for data
     * it cannot decode. Any IOException, such as a bad url or a failed connection, is printed and
     * also gives null.
     */
    private static Bitmap getBitmapFromURL(String src) {
    	try {
    		URL url = new URL(src);
    		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    		connection.setDoInput(true);
    		connection.connect();
    		BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
    		Bitmap myBitmap = BitmapFactory.decodeStream(input);
    		input.close();
    		return myBitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }  
    
    
    /**
     * The two-argument fromHtml exists only from Android N on, so it is called only there. Older
     * releases use the one-argument form, and the annotation silences the lint API warning.
     */
    @SuppressLint("NewApi")
	private static Spanned fromHtml(String html) {
    	Spanned result;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
    	} else {
    		result = Html.fromHtml(html);
    	}
    	return result;
    }
    
    
    /**
     * Takes the channel's id, its user-visible name and its description. The system service comes
     * from UnityPlayer.currentActivity, so an activity must be current. Creating an id that
     * already exists does not reset that channel's light, vibration or visibility settings.
     */
    public static void CreateChannel(String _id, String _name, String _description) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationManager notification_manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    		if (notification_manager == null) return;
    		
    		NotificationChannel channel = new NotificationChannel(_id, _name, NotificationManager.IMPORTANCE_DEFAULT);
    		if (channel != null) {
    			channel.setDescription(_description);
    			channel.enableLights(true);
    			channel.setLightColor(Color.GREEN); 
    			channel.enableVibration(true);
    			// The pattern alternates off and on times in milliseconds: 100 ms wait, 200 ms
    			// vibrate, 100 ms wait, 200 ms vibrate.
    			channel.setVibrationPattern(new long[]{100, 200, 100, 200 });
    			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    			notification_manager.createNotificationChannel(channel);
    		}
    	}
    }
    
    /**
     * Deletes the channel with this id. Below Android O there are no channels, so nothing happens.
     */
    public static void RemoveChannel(String _id) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationManager notification_manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    		if (notification_manager == null) return;
    		notification_manager.deleteNotificationChannel(_id);
    	}
    }

    
}

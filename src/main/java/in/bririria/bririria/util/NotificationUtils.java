package in.bririria.bririria.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import in.bririria.bririria.R;

/**
 * Wraps a context so it can register and use notification channels. Building it registers the
 * channels, so builders from getBuilder post to a channel that already exists on API 26+.
 */
public class NotificationUtils extends ContextWrapper {

  public static final String ANDROID_CHANNEL_ID = "in.bririria.bririria.notifications";
  public static final String ANDROID_CHANNEL_NAME = "Default channel";
  private NotificationManager manager;


  public NotificationUtils(Context base) {
    super(base);
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    createChannel();
  }


  @TargetApi(Build.VERSION_CODES.O)
  public void createChannel() {
    // NotificationChannel exists only on API 26+. On older devices nothing is registered here.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      try {
        // create android channel
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered under its own id with high importance. getBuilder posts to
        // ANDROID_CHANNEL_ID, not to this channel.
        NotificationChannel androidChannel = new NotificationChannel(Constants.CHANNEL_ID, ANDROID_CHANNEL_NAME,
                android.app.NotificationManager.IMPORTANCE_HIGH);


        notificationManager.createNotificationChannel(androidChannel);


        // Create the NotificationChannel
        CharSequence name = ANDROID_CHANNEL_NAME;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);
        mChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        mChannel.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.GREEN);
        // Public visibility lets the full content show on the lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        getManager().createNotificationChannel(mChannel);
      } catch (Exception ignored) {

      }
    }
  }


  /**
   * Fetched on first use and cached for the life of this wrapper.
   */
  public NotificationManager getManager() {

    if (manager == null) {
      manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return manager;
  }


  /**
   * Uses the application context and ANDROID_CHANNEL_ID. BigTextStyle shows the whole body when
   * the notification is expanded, and auto-cancel removes it once tapped.
   */
  public NotificationCompat.Builder getBuilder(String title, String body) {
    return new NotificationCompat.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.notif_icon)
            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.mipmap.ic_launcher)).setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true);
  }


}

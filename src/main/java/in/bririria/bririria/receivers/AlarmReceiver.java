/*
 * Turns an alarm broadcast into a fixed-text reminder notification. When tapped, it opens
 * AppLogoActivity with type 1 and the "mtid" extra copied from the alarm's intent, the same extras
 * the messaging service sets for type-1 pushes. It is posted under Constants.NOTIFICATION_ID, the
 * same id the messaging service uses.
 */
package in.bririria.bririria.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.util.Constants;
import in.bririria.bririria.util.NotificationUtils;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationUtils notificationUtils = new NotificationUtils(context);
        NotificationCompat.Builder builder = notificationUtils.getBuilder("Tournament you registered for is about to start", "Don't miss it. Get on the app now");
        Intent briririaIntent = new Intent(context, AppLogoActivity.class);
        briririaIntent.putExtra("type", 1);
        // If the alarm intent has no "mtid" extra, getStringExtra yields null and that null is
        // passed on.
        briririaIntent.putExtra("mtid", intent.getStringExtra("mtid"));
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent the system
        // already holds is reused and given these new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, briririaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationUtils.getManager().notify(Constants.NOTIFICATION_ID, notification);
    }
}

/*
 * Turns an incoming push message into a notification. Data messages carry a title, a body and a
 * numeric type that decides which extra goes on the AppLogoActivity intent. An optional "topics"
 * list is checked against the user's saved NotificationSettings and the night-time rule, and
 * either can drop the message. Messages with only a notification payload are shown with their
 * title and body and no tap action.
 */
package in.bririria.bririria.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.data.models.NotificationSettings;
import in.bririria.bririria.util.Constants;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.NotificationUtils;
import in.bririria.bririria.util.SharedPreferenceKeys;

import java.util.ArrayList;
import java.util.Map;

public class BriririaFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);

		NotificationUtils notificationUtils = new NotificationUtils(this);
		NotificationCompat.Builder builder;

		if (remoteMessage.getData().size() > 0)
		{
			Map<String, String> data = remoteMessage.getData();

			String title = data.get("title");
			String body = data.get("body");
			Integer type = Integer.valueOf(data.get("type"));

			builder = notificationUtils.getBuilder(title, body);
			Intent intent = new Intent(this, AppLogoActivity.class);
			intent.putExtra("type", type);
			// Type 1 carries "mtid" and type 5 carries "url"; every other type opens the activity
			// with only the type extra.
			switch (type)
			{
				case 1:
					intent.putExtra("mtid", data.get("mtid"));
					break;
				case 5:
					intent.putExtra("url", data.get("url"));
					break;
				default:
					break;
			}

			if (data.containsKey("topics"))
			{
				// Any exception while reading topics or settings is swallowed, and the
				// notification is still shown.
				try
				{
					String topicsString = data.get("topics");
					// "topics" is a JSON array of integers, for example "[3,7]", parsed with Gson;
					// the settings are JSON in the default shared preferences and fall back to a
					// fresh NotificationSettings when nothing is stored.
					ArrayList<Integer> topics = new Gson().fromJson(topicsString, new TypeToken<ArrayList<Integer>>(){}.getType());
					String notificationSettingsString = PreferenceManager.getDefaultSharedPreferences(this).getString(SharedPreferenceKeys.notificationSettings, "");
					NotificationSettings notificationSettings = new Gson().fromJson(notificationSettingsString, NotificationSettings.class);

					if (notificationSettings == null)
					{
						notificationSettings = new NotificationSettings();
					}

					// The message is dropped only when every one of its topics is disallowed:
					// [3,7] with 3 and 7 both disallowed returns, while [3,8] with only 3
					// disallowed goes on.
					if(notificationSettings.disallowed.containsAll(topics))
					{
						return;
					}
					else if(!notificationSettings.nightNotificationsAllowed)
					{
						Integer hour = Functions.getDateHour(System.currentTimeMillis());
						// With night notifications off, only hours 9 through 21 pass; at 8 or at
						// 22 the method returns without notifying.
						if(hour > 8 && hour < 22)
						{
							// Daytime: the notification is shown
						}
						else
						{
							return;
						}
					}
				}
				catch (Exception ignored)
				{
				}
			}

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);

			Notification notification = builder.build();
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notificationUtils.getManager().notify(Constants.NOTIFICATION_ID, notification);
		}
		else if(remoteMessage.getNotification() != null)
		{
			builder = notificationUtils.getBuilder(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
			Notification notification = builder.build();
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notificationUtils.getManager().notify(Constants.NOTIFICATION_ID, notification);
		}
	}
}

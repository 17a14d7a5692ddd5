/*
 * Static helpers used across the app: date formatting in the device's default locale and time
 * zone, blocking HTTP calls with the app's standard headers, a Volley-based server status check
 * that can restart the app, store and email intents, coin and number formatting, tag spans, and
 * Branch referrer parameters. No method keeps state between calls.
 */
package in.bririria.bririria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.dialogs.CustomDialog;

import io.branch.referral.Branch;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class Functions
{
	/**
	 * Days 11 to 13 are checked before the last digit, so 11 gives "th" while 21 gives "st", 22
	 * gives "nd" and 23 gives "rd"; anything outside 1 to 31 throws IllegalArgumentException.
	 */
	public static String getDayOfMonthSuffix(int n)
	{
		if (n < 1 || n > 31)
		{
			throw new IllegalArgumentException("Illegal day of month");
		}
		else if (n >= 11 && n <= 13)
		{
			return "th";
		}
		else
		{
			switch (n % 10)
			{
				case 1:
					return "st";
				case 2:
					return "nd";
				case 3:
					return "rd";
				default:
					return "th";
			}
		}
	}

	public static String getDateString(long timestamp)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy hh:mm a", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// The marker is lowercased only where the locale spells it "AM" or "PM"; other locales'
		// markers pass through unchanged.
		return sdf.format(calendar.getTime()).replace("AM", "am").replace("PM", "pm");
	}

	public static String getDateMonth(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// A new SimpleDateFormat is made on each call, so these helpers share no formatter across
		// threads.
		return new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
	}
	public static String getDateDay(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return new SimpleDateFormat("d", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
	}
	public static String getDateYear(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return new SimpleDateFormat("yyyy", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
	}
	public static String getDateTime(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return new SimpleDateFormat("hh:mm", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
	}

	public static Integer getDateHour(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Uses 24-hour "HH", so the result runs from 0 to 23; for example, "07" parses to 7. The
		// messaging service compares it against its daytime window.
		return Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(calendar.getTime()).toUpperCase());
	}

	public static String getDateAmPm(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return new SimpleDateFormat("a", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
	}

	/**
	 * Serializes the object with Gson and POSTs it as JSON, adding a bearer Authorization header
	 * only when token is non-null. The call blocks on the network, so callers must run it off the
	 * main thread. Any failure, including an error status that makes getInputStream throw, returns
	 * "{}" instead of an exception.
	 */
	public static String makePostRequest(Object object, String token, String urlString)
	{
		Gson gson = new Gson();
		String json = gson.toJson(object);

		try
		{
			byte[] postData = json.getBytes("UTF8");
			URL url = new URL(urlString);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			httpURLConnection.setRequestProperty("Accept", "*/*");
			httpURLConnection.setRequestProperty("Platform", "android");
			// The fixed 61 is also the version that checkServerStatus compares against the
			// server's minimum.
			httpURLConnection.setRequestProperty("Version", String.valueOf(61));
			if(token != null)
			{
				httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
			}
			httpURLConnection.setRequestProperty("Package-Name", "in.bririria.bririria");
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
			wr.write(postData);
			wr.close();

			String line;
			InputStream inputStream = httpURLConnection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder response = new StringBuilder();

			// Each line is followed by '\r', so a body with lines "a" and "b" comes back as
			// "a\rb\r".
			while ((line = in.readLine()) != null)
			{
				response.append(line);
				response.append('\r');
			}

			in.close();
			return response.toString();
		}
		catch (Exception e)
		{
			return "{}";
		}
	}

	/**
	 * Sends the same headers and uses the same 5000 ms connect timeout as makePostRequest, but
	 * with no body or token. It also blocks and returns "{}" on any failure.
	 */
	public static String makeGetRequest(String urlString)
	{
		try
		{
			URL url = new URL(urlString);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			httpURLConnection.setRequestProperty("Accept", "*/*");
			httpURLConnection.setRequestProperty("Platform", "android");
			httpURLConnection.setRequestProperty("Version", String.valueOf(61));
			httpURLConnection.setRequestProperty("Package-Name", "in.bririria.bririria");
			httpURLConnection.setConnectTimeout(5000);

			String line;
			InputStream inputStream = httpURLConnection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder response = new StringBuilder();

			while ((line = in.readLine()) != null)
			{
				response.append(line);
				response.append('\r');
			}

			in.close();
			return response.toString();
		}
		catch (Exception e)
		{
			return "{}";
		}
	}

	/**
	 * Starts the launcher activity first and only then ends the process with System.exit(0), so
	 * the launch request is served by a new process.
	 */
	public static void restartApp(Activity activity)
	{
		Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(mStartActivity);
		System.exit(0);
	}

	public static void goToPlayStore(Activity activity)
	{
		try
		{
			// The market: link is tried first; if no activity handles it, the
			// ActivityNotFoundException falls back to the web address.
			Uri uri = Uri.parse("market://details?id=" + "in.bririria.bririria");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + "in.bririria.bririria")));
		}
	}

	public static void composeSupportEmail(Activity activity, String email)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:" + email));
		BriririaApplication briririaApplication = (BriririaApplication) activity.getApplication();

		// The subject carries the username when it is non-null, otherwise the user id.
		if(briririaApplication.userDetails.getUsername() != null)
		{
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help with username " + briririaApplication.userDetails.getUsername());
		}
		else
		{
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help with user id " + String.valueOf(briririaApplication.userDetails.getUid()));
		}

		try {
			activity.startActivity(emailIntent);
		}
		catch (ActivityNotFoundException e)
		{
			// Without an email app, the address is shown in an error dialog so the user can still
			// write to it by hand.
			new CustomDialog(
					activity,
					CustomDialog.ERROR_TYPE)
					.setContentText("No email client found. Write us at " + email)
					.setConfirmButton("Ok", new CustomDialog.Callback() {
						@Override
						public void onClick(CustomDialog sDialog) {
							sDialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Fetches SERVER_STATUS_URL asynchronously on a fresh Volley queue. If the response says this
	 * build is too old or the server is down, the launcher activity is restarted with purpose
	 * "server_check", status false and a message, and the process exits. Otherwise the app keeps
	 * running. Network errors and missing keys change nothing.
	 */
	public static void checkServerStatus(final Activity activity)
	{
		final RequestQueue queue = Volley.newRequestQueue(activity);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, ApiEndpoints.SERVER_STATUS_URL, null,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						// Each check makes its own queue, so its threads end with its one answer.
						queue.stop();
						try
						{
							// For example, a server minimum of 62 exceeds 61 and forces the
							// restart, while 61 or lower falls through to the availability check.
							if(61 < response.getInt("minSupportedAndroidVersion"))
							{
								String message;
								try
								{
									message = response.getString("androidVersionUnsupportedMessage");
								}
								catch (Exception exception)
								{
									message = "This version of app is no longer supported. Please update the app";
								}

								// A server message such as "Version {currentVersionCode} is
								// retired" becomes "Version 61 is retired".
								message = message.replace("{currentVersionCode}", String.valueOf(61));

								Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mStartActivity.putExtra("purpose", "server_check");
								mStartActivity.putExtra("status", false);
								mStartActivity.putExtra("message", message);
								activity.startActivity(mStartActivity);
								System.exit(0);
							}
							else if(!response.getBoolean("serverAvailable"))
							{
								String message;
								try
								{
									message = response.getString("serverNotAvailableMessage");
								}
								catch (Exception exception)
								{
									message = "We are facing technical difficulties. We will be back soon";
								}

								Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mStartActivity.putExtra("purpose", "server_check");
								mStartActivity.putExtra("status", false);
								mStartActivity.putExtra("message", message);
								activity.startActivity(mStartActivity);
								System.exit(0);
							}
						}
						catch (Exception ignored)
						{

						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						queue.stop();
					}
				});

		queue.add(jsonObjectRequest);
	}

	/**
	 * Ten coins make one rupee: 150 becomes "₹ 15" and 155 becomes "₹ 15.5". The "#.#" pattern is
	 * used only when the count is not a multiple of ten.
	 */
	public static String CoinsToRupeeString(Integer coins)
	{
		if(coins % 10 == 0)
		{
			return "₹ " + String.valueOf((coins / 10));
		}
		else
		{
			DecimalFormat decimalFormat = new DecimalFormat("#.#");
			return "₹ " + decimalFormat.format((double)coins / 10.0);
		}
	}

	/**
	 * Scales by thousand, lakh and crore, keeping up to two decimals: 1500 gives "1.5K", 250000
	 * gives "2.5L" and 12345678 gives "1.23Cr". Negative numbers return "0".
	 */
	public static String IntegerToShortFormat(long n)
	{
		DecimalFormat decimalFormat = new DecimalFormat("#.##");

		if(n < 0)
		{
			return "0";
		}
		if(n < 1000)
		{
			return String.valueOf(n);
		}
		else if(n < 100000)
		{
			// Rounding can reach the next unit's threshold: 99999 is 99.999 and formats as "100K",
			// not "1L".
			return decimalFormat.format((double) n / 1000.0) + "K";
		}
		else if(n < 10000000)
		{
			return decimalFormat.format((double) n / 100000.0) + "L";
		}
		else
		{
			return decimalFormat.format((double) n / 10000000.0) + "Cr";
		}
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for positive values; for example,
	 * 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
	 */
	public static int DptoPx(Context context, int dp)
	{
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Each tag is uppercased and wrapped in padding spaces on both sides. The padded run gets a
	 * RoundedBackgroundSpan, and spacing spaces separate it from the next tag.
	 */
	public static SpannableStringBuilder getTagsText(Context context, ArrayList<String> tags, int padding, int spacing)
	{
		String padstr = new String (new char[padding]).replace("\0", " ");
		String spacestr = new String (new char[spacing]).replace("\0", " ");
		int cursor = 0;
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		for(String tag : tags)
		{
			stringBuilder.append(padstr).append(tag.toUpperCase()).append(padstr);

			RoundedBackgroundSpan roundedBackgroundSpan = new RoundedBackgroundSpan(
					context.getResources().getColor(R.color.tags_bg),
					context.getResources().getColor(R.color.tag_color),
					context.getResources().getDimensionPixelSize(R.dimen.tag_round_corner));

			stringBuilder.setSpan(
					roundedBackgroundSpan,
					cursor,
					cursor + tag.length() + padding * 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			stringBuilder.append(spacestr);
			// cursor marks where the next tag's padded run starts; with padding 1, spacing 2 and
			// tags "ab" and "c", the spans cover 0 to 4 and 6 to 9.
			cursor = stringBuilder.length();
		}
		return stringBuilder;
	}

	/**
	 * Reads the parameters Branch holds for the first referral and formats them as a query-style
	 * string. Channel and campaign fall back to fixed defaults both when absent and when empty,
	 * while feature falls back only to an empty value.
	 */
	public static String getReferrerParams(String tags)
	{
		JSONObject referringParams = Branch.getInstance().getFirstReferringParams();
		String deepLinkPath = referringParams.optString("~feature", "");
		String referringSource = referringParams.optString("~channel", "Bririria");
		String referringCampaignTag = referringParams.optString("~campaign", "BriririaToBriririaGold");

		referringSource = referringSource.isEmpty() ? "Bririria" : referringSource;
		referringCampaignTag = referringCampaignTag.isEmpty() ? "BriririaToBriririaGold" : referringCampaignTag;

		// For example, tags "x" with no referral data yields
		// "~channel=Bririria&~feature=&~campaign=BriririaToBriririaGold&tags=x".
		return "~channel=" + referringSource + "&~feature=" + deepLinkPath + "&~campaign=" + referringCampaignTag + "&tags=" + tags;
	}
}

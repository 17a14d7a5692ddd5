package in.bririria.bririria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

/**
 * This is the Clock interface that should be used in place of
 * System.currentTimeMillis() and new Date() whenever the code
 * has anything to do with Server. It takes care of differences
 * in System clock.
 */
public class BriririaClock {
    /**
     * Stays 0 until a sync succeeds, so conversions leave values unchanged until then.
     */
    private static long skew;
    /**
     * Starts an hour back so the first unforced sync is past the three-minute limit.
     */
    private static long lastSyncedOn = System.currentTimeMillis() - 1000 * 60 * 60; // 1 Hour back
    private static RequestQueue requestQueue;
    private static BroadcastReceiver systemTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            lastSyncedOn = System.currentTimeMillis() - 1000 * 60 * 60; // 1 Hour back
            BriririaClock.sync(context, true);
        }
    };

    /**
     * To be synced with Server and changes in
     * system time and timezone.
     */
    public static void initialize(Context context) {
        HurlStack hurl = new HurlStack();
        BasicNetwork basicNetwork = new BasicNetwork((HttpStack) hurl);
        requestQueue = new RequestQueue(new NoCache(), basicNetwork, 1);
        requestQueue.start();

        // Sync when system time or timezone changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(systemTimeChangedReceiver, intentFilter);
    }

    public static void sync(final Context context, boolean force) {
        // Unforced syncs run at most once every three minutes.
        if (!force && System.currentTimeMillis() - lastSyncedOn <= 3 * 60 * 1000) return;

        // Five requests, which the queue's one network thread sends one after another, and
        // calculate Skew from them later. Each starts as the one before it is answered.
        final long[] startMillis = new long[]{System.currentTimeMillis()};
        final ArrayList<Long> skews = new ArrayList<>();
        // Index 0 counts parsed replies and index 1 counts failures. It is an array so the
        // listeners can update it.
        final long[] responses = new long[]{0, 0};

        // Request
        StringRequest getTimestampRequest = new StringRequest(Request.Method.GET, ApiEndpoints.TIMESTAMP_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                long endMillis = System.currentTimeMillis();
                try {
                    long timestamp = Long.parseLong(response);
                    // Assumes the server stamped its time halfway through the round trip, which
                    // starts when the previous reply ended. Example: start 1000, end 1200, server
                    // 1150 gives 1150 + 100 - 1200 = 50 ms.
                    long skew = timestamp + (endMillis - startMillis[0])/2 - endMillis;
                    skews.add(skew);
                    responses[0]++;
                } catch (Exception ex) {
                    responses[1]++;
                }
                startMillis[0] = endMillis;

                // Averaging waits until all five have either parsed or failed. If none parsed,
                // skew and lastSyncedOn stay as they were, so the next unforced sync tries again.
                if (responses[0] + responses[1] == 5) {
                    if (skews.size() != 0) calculateAndBroadcastSkew(skews, context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                responses[1]++;
                startMillis[0] = System.currentTimeMillis();

                if (responses[0] + responses[1] == 5) {
                    if (skews.size() != 0) calculateAndBroadcastSkew(skews, context);
                }
            }
        });

        for (long i = 0; i < 5;i++) {
            requestQueue.add(getTimestampRequest);
        }
    }

    private static void calculateAndBroadcastSkew(ArrayList<Long> skews, Context context) {
        long sumSkew = 0;
        try {
            for (Long skew : skews) {
                sumSkew += skew;
            }

            // Integer division truncates, so skews 10, 20 and 25 give 18. Callers only pass a
            // non-empty list.
            skew = sumSkew / skews.size(); // Calculate average
            lastSyncedOn = System.currentTimeMillis(); // New Sync Happened
            final Intent intent = new Intent("timestamp-skew-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Returns current timestamp calibrated to server time
     * as obtained from sync().
     * @return current timestamp calibrated to server time
     */
    public static long getCurrentTimestamp() { return localToServerTimestamp(System.currentTimeMillis()); }

    /**
     * A positive skew means the server is ahead of the device.
     */
    public static long localToServerTimestamp(long local) { return local + skew; }

    public static long serverToLocalTimestamp(long server) { return server - skew; }
}

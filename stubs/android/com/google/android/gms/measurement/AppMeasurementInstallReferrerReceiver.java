// Stand-in for Google Play services' com.google.android.gms.measurement
// .AppMeasurementInstallReferrerReceiver: logs the install referrer it is handed.
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AppMeasurement", "install referrer: " + (intent == null ? null : intent.getStringExtra("referrer")));
    }
}

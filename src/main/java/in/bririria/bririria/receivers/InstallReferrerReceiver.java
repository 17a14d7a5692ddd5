/*
 * Hands each install-referrer broadcast to two listeners in turn, the Branch InstallListener and
 * then Firebase's AppMeasurementInstallReferrerReceiver, passing both the same context and intent
 * so each reads the referrer itself.
 */
package in.bririria.bririria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

import io.branch.referral.InstallListener;

public class InstallReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		InstallListener branchInstallListener = new InstallListener();
		branchInstallListener.onReceive(context, intent);

		AppMeasurementInstallReferrerReceiver firebaseInstallListener = new AppMeasurementInstallReferrerReceiver();
		firebaseInstallListener.onReceive(context, intent);
	}
}

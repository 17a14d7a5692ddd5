/*
 * Reports the device's refreshed Firebase messaging token, together with the instance id, to
 * SET_ANDROID_TOKEN_URL through the application's briririaAuth request helper. The report is a
 * POST of a SetAndroidTokenRequest, started with a completion listener that ignores the response,
 * so a failed upload is neither retried nor logged here.
 */
package in.bririria.bririria.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.SetAndroidTokenRequest;
import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;

public class BriririaFirebaseInstanceIdService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		super.onTokenRefresh();

		BriririaApplication briririaApplication = (BriririaApplication) getApplicationContext();

		// The token is sent only when briririaAuth is set. When it is null, the refreshed token is
		// not reported from here.
		if(briririaApplication.briririaAuth != null)
		{
			// Both values are read fresh from FirebaseInstanceId at refresh time rather than kept
			// in a field.
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			String refreshedId = FirebaseInstanceId.getInstance().getId();
			briririaApplication.briririaAuth.makeRequest(
					this,
					BriririaAuthenticatedRequest.HTTP_POST,
					ApiEndpoints.SET_ANDROID_TOKEN_URL,
					new SetAndroidTokenRequest(refreshedToken, refreshedId))
							.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener()
														{
															@Override
															public void onComplete(BriririaAuthenticatedResponse response)
															{
																// do nothing
															}
														})
							.start();
		}
	}
}

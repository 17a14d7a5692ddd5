/*
 * Checks the launcher's first screen under Robolectric. It builds AppLogoActivity, waits for the
 * sign-in options, and confirms the application class. It then taps Google sign-in with the age
 * box cleared and expects a refusal toast.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;

import in.bririria.bririria.activities.AppLogoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start job: the launcher under the application class, with no account signed in. */
public class AppStartTest extends StandInTest {

    @Test
    public void startShowsSignInOptionsAndRefusesWithoutAgeConsent() {
        AppLogoActivity activity = Robolectric.buildActivity(AppLogoActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.signInOptions).getVisibility() == View.VISIBLE);

        assertEquals(BriririaApplication.class, activity.getApplication().getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInOptions).getVisibility());

        ((CheckBox) activity.findViewById(R.id.ageCheckBox)).setChecked(false);
        // The box is cleared explicitly, so the refusal does not depend on the layout's default
        // checked state.
        activity.findViewById(R.id.googleSignInButton).performClick();
        assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());
    }
}

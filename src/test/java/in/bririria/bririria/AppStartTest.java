package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import in.bririria.bririria.activities.AppLogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start job: the launcher under the application class, with no account signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsSignInOptionsAndRefusesWithoutAgeConsent() {
        AppLogoActivity activity = Robolectric.buildActivity(AppLogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BriririaApplication.class, activity.getApplication().getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInOptions).getVisibility());

        ((CheckBox) activity.findViewById(R.id.ageCheckBox)).setChecked(false);
        activity.findViewById(R.id.googleSignInButton).performClick();
        assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());
    }
}

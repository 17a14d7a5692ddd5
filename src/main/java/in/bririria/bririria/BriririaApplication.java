/*
 * Application object shared by every activity: on start it initialises the clock helper, takes the
 * auth singleton, creates a fresh remote config and starts Branch. userDetails stays null until
 * AppLogoActivity stores a successful user fetch.
 */
package in.bririria.bririria;

import in.bririria.bririria.data.models.NetworkClasses.RemoteConfig;
import in.bririria.bririria.data.models.NetworkClasses.UserDetails;
import in.bririria.bririria.util.BriririaAuth;
import in.bririria.bririria.util.BriririaClock;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;

public class BriririaApplication extends BranchApp {

    public UserDetails userDetails;

    public RemoteConfig remoteConfig;

    public BriririaAuth briririaAuth;

    @Override
    public void onCreate() {
        super.onCreate();
        BriririaClock.initialize(this);
        briririaAuth = BriririaAuth.getInstance();
        remoteConfig = new RemoteConfig();
        Branch.getAutoInstance(this);
    }
}

// Stand-in for Google Play services' GoogleSignInClient: signs in through the stand-in account
// screen and remembers the account in the stand-in's SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    /**
     * Any stored e-mail counts as signed in here, with no token refresh or network call as Play
     * services makes.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        String email = prefs().getString(SignInStandInActivity.KEY_EMAIL, null);
        if (email == null) {
            return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "Sign in required"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    public Task<Void> signOut() {
        prefs().edit().remove(SignInStandInActivity.KEY_EMAIL).commit();
        return Tasks.forResult(null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SignInStandInActivity.PREFS, Context.MODE_PRIVATE);
    }
}

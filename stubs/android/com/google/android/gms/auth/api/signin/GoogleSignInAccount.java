// Stand-in for Google Play services' GoogleSignInAccount: an account of the stand-in sign-in
// screen, its id token being "standin:" + the e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return "standin:" + email;
    }
}

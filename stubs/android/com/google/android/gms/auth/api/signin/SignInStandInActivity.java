// Stand-in for Google's account chooser: a plain screen, built in code, with an e-mail field and
// a "Sign in" button. Signing in remembers the e-mail (the stand-in's SharedPreferences) and
// returns it in the result intent; Back returns no account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInStandInActivity extends Activity {
    public static final String PREFS = "google_sign_in_standin";
    public static final String KEY_EMAIL = "email";
    public static final String EXTRA_EMAIL = "email";
    public static final String TAG_EMAIL = "standin_email";
    public static final String TAG_SIGN_IN = "standin_sign_in";

    public EditText emailField;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        emailField = new EditText(this);
        emailField.setTag(TAG_EMAIL);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        signInButton = new Button(this);
        signInButton.setTag(TAG_SIGN_IN);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email).commit();
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
                finish();
            }
        });
        layout.addView(signInButton);

        setContentView(layout);
    }
}

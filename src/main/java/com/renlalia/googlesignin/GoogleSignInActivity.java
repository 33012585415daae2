/*
 * Builds a GoogleApiClient with the sign-in API, asking for the id, email, profile and the
 * plugin's contacts scope, and starts Google's sign-in intent. The result comes back to
 * onActivityResult, is decoded from the returned intent and handed to the plugin together with the
 * client, and the activity then finishes.
 */
package com.renlalia.googlesignin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Opened by GoogleSignInPlugin.Login: shows Google's sign-in screen and hands its outcome and the
 * client to GoogleSignInPlugin.OnLoginFinished, then closes.
 */
public class GoogleSignInActivity extends Activity {
    /**
     * The request code that onActivityResult checks to pick out the sign-in screen's result.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                .requestId()
                .requestEmail()
                .requestProfile()
                .requestScopes(GoogleSignInPlugin.Instance().CONTANCTS_READONLY)
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.connect();

        // Only on first creation: after a recreation the earlier instance has already started the
        // sign-in screen, and its result still arrives here, so starting it again would open a
        // second one.
        if (savedInstanceState == null)
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInPlugin.Instance().OnLoginFinished(mGoogleApiClient,
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data));
            finish();
        }
    }
}

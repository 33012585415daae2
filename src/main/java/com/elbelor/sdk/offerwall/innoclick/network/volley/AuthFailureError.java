package com.elbelor.sdk.offerwall.innoclick.network.volley;

import android.content.Intent;

/**
 * Error indicating that there was an authentication failure when performing a Request.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
    /** An intent for the flow to ask for credentials. */
    private Intent mResolutionIntent;

    public AuthFailureError() { }

    /**
     * Only this constructor sets the resolution intent. Every other one leaves it null.
     */
    public AuthFailureError(Intent intent) { mResolutionIntent = intent; }

    public AuthFailureError(NetworkResponse response) { super(response); }

    public AuthFailureError(String message) { super(message); }

    public AuthFailureError(String message, Exception reason) { super(message, reason); }

    /**
     * Returns an intent to ask user for authentication.
     *
     * @return intent
     */
    public Intent getResolutionIntent() {
        return mResolutionIntent;
    }

    @Override
    public String getMessage() {
        // With an intent present, this fixed text replaces any message given to the superclass.
        if (mResolutionIntent != null) {
            return "User needs to (re)enter credentials.";
        }
        return super.getMessage();
    }
}

// Stand-in for FirebaseUI's IdpResponse, written for this project: read from SignInActivity's result.
package com.firebase.ui.auth;

import android.content.Intent;

/**
 * The outcome of a sign-in; there is one only when the sign-in screen finished with a user.
 */
public class IdpResponse {
    static final String EXTRA_EMAIL = "email";

    private IdpResponse() {
    }

    /**
     * Null when there is no result, as after a cancelled sign-in.
     */
    public static IdpResponse fromResultIntent(Intent resultData) {
        if (resultData == null || !resultData.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse();
    }
}

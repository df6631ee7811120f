// Stand-in for FirebaseUI's IdpResponse, written for this project: read from SignInActivity's result.
package com.firebase.ui.auth;

import android.content.Intent;

/**
 * The outcome of a sign-in: the email the user signed in with.
 */
public class IdpResponse {
    static final String EXTRA_EMAIL = "email";

    private final String email;

    private IdpResponse(String email) {
        this.email = email;
    }

    /**
     * Null when there is no result, as after a cancelled sign-in.
     */
    public static IdpResponse fromResultIntent(Intent resultData) {
        if (resultData == null || !resultData.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse(resultData.getStringExtra(EXTRA_EMAIL));
    }

    public String getEmail() {
        return email;
    }
}

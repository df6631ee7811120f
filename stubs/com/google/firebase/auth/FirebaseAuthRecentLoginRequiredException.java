// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException, written for this project.
package com.google.firebase.auth;

/**
 * Thrown when an account change needs a fresh sign-in. The stand-in never raises it.
 */
public class FirebaseAuthRecentLoginRequiredException extends Exception {
}

// Stand-in for Firebase Authentication's failures (see FirebaseAuth): an error code and a message.
package com.google.firebase.auth;

/**
 * Extends Exception, not FirebaseException as in Firebase.
 */
public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

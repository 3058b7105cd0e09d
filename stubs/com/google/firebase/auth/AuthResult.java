// Stand-in for Firebase Auth's AuthResult (Firebase Auth is a remote Google service): the outcome
// of a sign-in, naming the user signed in.
package com.google.firebase.auth;

public final class AuthResult {
    private final String uid;

    AuthResult(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

// Stand-in for Firebase Auth (a remote Google service): anonymous sign-in succeeds at once, giving
// this app one anonymous user id that is kept for later sign-ins.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private String anonymousUid;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (anonymousUid == null) {
            anonymousUid = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(new AuthResult(anonymousUid));
    }
}

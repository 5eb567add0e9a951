// Stand-in for Firebase Auth: a plain in-memory sign-in service for this process. Accounts are
// keyed by email; the last account created or signed in is the current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final HashMap<String, String[]> accounts = new HashMap<>();
    private String uid;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Accepts any password, unlike Firebase Auth, which rejects ones under six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        uid = UUID.randomUUID().toString();
        accounts.put(email, new String[]{password, uid});
        return Tasks.forResult(new AuthResult() {});
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password))
            return Tasks.forException(new Exception("The email or the password is wrong."));
        uid = account[1];
        return Tasks.forResult(new AuthResult() {});
    }

    public String getUid() {
        return uid;
    }
}

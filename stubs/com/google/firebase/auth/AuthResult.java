// Stand-in for Firebase Auth's AuthResult (no registry serves Firebase): the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}

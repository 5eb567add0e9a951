// Stand-in for Firebase Realtime Database: the tree never cancels.
package com.google.firebase.database;

/**
 * Has no members, unlike Firebase's DatabaseError, which offers getMessage.
 */
public class DatabaseError {
}

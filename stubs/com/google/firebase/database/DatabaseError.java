// Stand-in for Firebase Realtime Database (no registry serves Firebase): the tree never cancels.
package com.google.firebase.database;

public class DatabaseError {
}

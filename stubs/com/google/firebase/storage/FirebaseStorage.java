// Stand-in for Firebase Storage: files kept on local disk under the temporary folder; a download
// url is the file's own url.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
    }

    /**
     * Accepts any url's path, unlike Firebase.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        return new StorageReference(new File(Uri.parse(fullUrl).getPath()));
    }
}

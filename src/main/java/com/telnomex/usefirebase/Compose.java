/*
 * Sends a message from the signed-in user to another user's inbox in the realtime database. The
 * send button checks both fields and the username pattern, then reads usersList/<name> once. Only
 * if that entry exists does it write, either right away or after uploading the picked image to
 * storage and getting its download URL. The picked image lives in imageUri, which onActivityResult
 * sets and uploadAndSend reads, so the pick must return before send is pressed for the image to go
 * along. The sender's name comes from the username.txt file that Login writes.
 */
package com.telnomex.usefirebase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Sends a text, with an optional picked image uploaded to storage first, into the receiver's inbox.
 */
public class Compose extends AppCompatActivity {
    /**
     * Views are bound in onCreate. imageUri stays null until a pick returns RESULT_OK, and a later
     * pick replaces it.
     */
    private EditText destinationUsername, messageContent;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        destinationUsername = findViewById(R.id.destinationUsername);
        messageContent = findViewById(R.id.messageContent);
        // Prefills the recipient when started with a destinationUsername extra, as a reply does.
        // With no extra the field is set to null, which shows as empty.
        destinationUsername.setText(getIntent().getStringExtra("destinationUsername"));

        // Request code 1 is not checked on return, so any OK result is taken as the image.
        findViewById(R.id.pickImageBtn).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1));

        findViewById(R.id.sendBtn).setOnClickListener(v -> {
            final String to = destinationUsername.getText().toString();
            final String text = messageContent.getText().toString();
            if (to.isEmpty() || text.isEmpty())
                Toast.makeText(Compose.this, "All fields are required!", Toast.LENGTH_SHORT).show();
            else if (!to.matches(SignUp.VALID_USERNAME))
                Toast.makeText(Compose.this, "No such user: " + to, Toast.LENGTH_SHORT).show();
            else FirebaseDatabase.getInstance().getReference("usersList").child(to).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing usersList entry reads as null, so an unknown name ends here and
                    // nothing is written.
                    if (dataSnapshot.getValue() == null)
                        Toast.makeText(Compose.this, "No such user: " + to, Toast.LENGTH_SHORT).show();
                    else if (imageUri == null) send(to, text, "");
                    else uploadAndSend(to, text);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps any earlier choice.
        if (resultCode == RESULT_OK) imageUri = data.getData();
    }

    private void uploadAndSend(final String to, final String text) {
        // Each upload gets a random UUID name under images/, so uploads don't share a file.
        final StorageReference image = FirebaseStorage.getInstance().getReference().child("images/" + UUID.randomUUID());
        try {
            // The continuation ignores the upload task's own outcome and returns the URL lookup,
            // so the listener judges success by that lookup alone.
            image.putStream(getContentResolver().openInputStream(imageUri))
                    .continueWithTask(task -> image.getDownloadUrl())
                    .addOnCompleteListener(task -> {
                        // Only a successful URL lookup sends, and the message then carries that
                        // URL as its image field.
                        if (task.isSuccessful()) send(to, text, task.getResult().toString());
                        else Toast.makeText(Compose.this, "Image upload failed", Toast.LENGTH_LONG).show();
                    });
        } catch (FileNotFoundException e) {
            // openInputStream throws when the picked URI can't be opened; then no upload starts
            // and nothing is sent.
            Toast.makeText(Compose.this, "Image upload failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item's fields carry the names of ReadMessage's intent extras; its push key is the itemId.
     */
    private void send(String to, String text, String imageUrl) {
        HashMap<String, Object> map = new HashMap<>();
        // The sender is read from the username.txt that Login stores after signing in.
        map.put("usernameSource", Traffic.getData(new File(this.getFilesDir(), "username.txt")));
        map.put("messageContent", text);
        map.put("image", imageUrl);
        // push() adds a new child key each time, so repeated messages to one user add items
        // instead of replacing the last one.
        FirebaseDatabase.getInstance().getReference("usersList").child(to).child("inbox").push().setValue(map);
        // The toast and finish don't wait for the write's task to complete.
        Toast.makeText(Compose.this, "Message sent", Toast.LENGTH_SHORT).show();
        finish();
    }
}

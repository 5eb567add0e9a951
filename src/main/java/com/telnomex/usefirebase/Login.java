/*
 * Signs a user in with email and password, then maps that email to a username. After the auth task
 * succeeds, saveUsername reads the whole usersList once and finds the first entry whose email
 * field equals the typed email. It writes that entry's key to username.txt and opens the Inbox.
 * Auth must succeed before the lookup runs, and both kinds of failure show the same toast.
 */
package com.telnomex.usefirebase;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

/**
 * Signs in with email and password, then saves the username whose usersList entry holds that email,
 * so the inbox and ReadMessage know who is signed in.
 */
public class Login extends AppCompatActivity {
    /**
     * Package-private so the tests can fill them directly.
     */
    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        findViewById(R.id.loginBtn).setOnClickListener(v -> {
            final String email_text = email.getText().toString();
            final String password_text = password.getText().toString();
            if (email_text.isEmpty() || password_text.isEmpty())
                Toast.makeText(Login.this, "All fields are required!", Toast.LENGTH_SHORT).show();
            else FirebaseAuth.getInstance().signInWithEmailAndPassword(email_text, password_text).addOnCompleteListener(task -> {
                // The username lookup runs only after a successful sign-in; a wrong password stops
                // at the toast.
                if (task.isSuccessful()) saveUsername(email_text);
                else Toast.makeText(Login.this, "Login failed", Toast.LENGTH_LONG).show();
            });
        });
    }

    private void saveUsername(final String em) {
        // Reads every user entry and scans for the email, since entries are keyed by username, not
        // by email.
        FirebaseDatabase.getInstance().getReference("usersList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    // Calling equals on the typed email tolerates entries with no email field,
                    // whose value is null.
                    if (em.equals(user.child("email").getValue())) {
                        // The entry's key is the username; Inbox and Compose later read it from
                        // this file.
                        Traffic.storeData(new File(Login.this.getFilesDir(), "username.txt"), user.getKey());
                        startActivity(new Intent(Login.this, Inbox.class));
                        finish();
                        // Returning after the first match keeps the toast below from showing and
                        // ignores any later entry with the same email.
                        return;
                    }
                }
                // Reached when sign-in worked but no entry holds this email.
                Toast.makeText(Login.this, "Login failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}

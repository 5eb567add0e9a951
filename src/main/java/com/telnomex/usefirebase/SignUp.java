/*
 * Registers a new account in two checked stages. The sign-up button validates the fields, then
 * readData scans usersList once and reports through Callback whether the username or email is
 * already present; the callback marks clashing fields red and, only when neither clashes, calls
 * register. register creates the Firebase Auth user and, after a 2.5 second delay, writes
 * usersList/<username> with the uid and email, saves the username to username.txt for other
 * screens, and moves to uCanLoginNow. The progress dialog stays open across both stages and is
 * closed on each outcome, by register when registration starts.
 */
package com.telnomex.usefirebase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;

public class SignUp extends AppCompatActivity {
    /**
     * Usernames become child keys under usersList, so the pattern rejects the characters . # $ [ ]
     * / that Realtime Database keys cannot contain; e.g. "bob.smith" fails and "bob_smith" passes.
     * The + also rejects an empty string.
     */
    static final String VALID_USERNAME = "[^.#$\\[\\]/]+";
    EditText username, email, password;
    Button signUpBtn,fromSignUpToLoginBtn, visibleBtn;
    FirebaseAuth auth;
    FirebaseDatabase database;
    ProgressDialog progressDialog;
    private View cutLine;
    /**
     * Tracks whether the password is shown as plain text; starts false.
     */
    private Boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();

        progressDialog = new ProgressDialog(this);

        email = findViewById(R.id.email);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        signUpBtn = findViewById(R.id.signUp);
        fromSignUpToLoginBtn = findViewById(R.id.fromSignUpToLoginBtn);
        visibleBtn = findViewById(R.id.SignUpVisibleBtn);
        isVisible = false;
        cutLine = findViewById(R.id.SignUpCutLine);

        visibleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two modes; makeVisible and makeNotVisible keep isVisible and
                // the cut line in step with the field.
                if(isVisible) makeNotVisible(password);
                else if(!isVisible) makeVisible(password);
            }
        });

        fromSignUpToLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(SignUp.this, Login.class));
                finish();
            }
        });

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String email_text = email.getText().toString();
                final String username_text = username.getText().toString();
                final String password_text = password.getText().toString();
                // Empty fields are checked before the pattern, so an empty username gets the
                // "required" message rather than "Invalid username".
                if (email_text.isEmpty() || password_text.isEmpty() || username_text.isEmpty())
                    Toast.makeText(SignUp.this, "All fields are required!", Toast.LENGTH_SHORT).show();
                else if (!username_text.matches(VALID_USERNAME))
                    Toast.makeText(SignUp.this, "Invalid username!", Toast.LENGTH_SHORT).show();
                else{
                    progressDialog.setTitle("Registering " + username_text);
                    progressDialog.setMessage("Wait until we register you in our database");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // The result arrives asynchronously; the three texts are captured as finals so
                    // the callback registers exactly the values that were checked.
                    readData(new Callback() {
                        @Override
                        public void onCallback(Boolean bU, Boolean bE) {
                            // bU means username taken and bE means email taken. The first pair of
                            // branches covers the email-taken cases and the second pair the
                            // email-free cases, so exactly one of the four runs; only the last,
                            // both free, resets both fields and proceeds.
                            if(bU && bE){
                                progressDialog.dismiss();
                                username.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_error_bg));
                                email.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_error_bg));
                            }
                            else if(!bU && bE){
                                progressDialog.dismiss();
                                email.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_error_bg));
                                username.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_bg));
                            }
                            if(!bE && bU) {
                                progressDialog.dismiss();
                                username.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_error_bg));
                                email.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_bg));
                            }
                            else if(!bE && !bU){
                                email.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_bg));
                                username.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_input_bg));
                                // The dialog is left open here; register dismisses it.
                                register(email_text, password_text, username_text);
                            }
                        }
                    },username_text,email_text);

                }
            }
        });
    }

    private void makeVisible(EditText editText) {

        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        isVisible = true;
        // The cut line is shown while the password is masked and hidden while it is readable.
        cutLine.setVisibility(View.INVISIBLE);
    }

    private void makeNotVisible(EditText editText) {

        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        isVisible = false;
        cutLine.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the auth account first; the database profile and local username file are written
     * only after success, so a failed account creation leaves no usersList entry.
     */
    private void register(final String email,final String password,final String username){
        auth.createUserWithEmailAndPassword(email,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful()) {
                    // Single-shot 2.5 second delay: the interval equals the length, so onTick does
                    // nothing and all work happens in onFinish.
                    new CountDownTimer(2500,2500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            Toast.makeText(SignUp.this, "Sign up successful!", Toast.LENGTH_LONG).show();
                            // The uid of the newly created user links the auth account to the
                            // username key.
                            String uid = auth.getUid();
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("userId", uid);
                            map.put("email", email);
                            // Replaces whatever node exists at this username with just userId and
                            // email.
                            database.getReference().child("usersList").child(username).setValue(map);
                            // ReadMessage later reads this file to find its own inbox.
                            Traffic.storeData(new File(SignUp.this.getFilesDir(),"username.txt"),username);
                            progressDialog.dismiss();
                            // Finishing removes this screen from the back stack, so back from
                            // uCanLoginNow does not return here.
                            finish();
                            startActivity(new Intent(SignUp.this, uCanLoginNow.class));
                        }
                    }.start();
                }
                else{
                    progressDialog.dismiss();
                    Toast.makeText(SignUp.this, "Signed up failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Scans every child of usersList once: each key is compared with the username and each child's
     * email value with the email, both by exact, case-sensitive equals. Example: with users "ann"
     * (a@x) and "bob" (b@x), checking "bob" and "c@x" reports (true, false).
     */
    private void readData(final Callback callback, final String un, final String em){
        DatabaseReference reference = database.getReference()
                .child("usersList");
        // A single read, so a later change to usersList does not run the callback again.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean usernameTaken = false,emailTaken = false;
                for (DataSnapshot user : dataSnapshot.getChildren()){
                    if(user.getKey().equals(un)) usernameTaken = true;
                    if (user.child("email").getValue().equals(em)) emailTaken = true;
                }
                callback.onCallback(usernameTaken,emailTaken);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the callback never runs, so the dialog is closed here
                // instead.
                progressDialog.dismiss();
                Toast.makeText(SignUp.this, "Signed up failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Carries (usernameTaken, emailTaken) from the database read back to the button handler.
     */
    private interface Callback{
        void onCallback(Boolean bU,Boolean bE);
    }

}

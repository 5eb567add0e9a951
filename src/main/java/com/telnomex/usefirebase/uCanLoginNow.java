/*
 * Confirmation screen shown after a successful sign-up; its single button opens Login.
 */
package com.telnomex.usefirebase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class uCanLoginNow extends AppCompatActivity {

    private Button gologinBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_can_login_now);
        gologinBtn = findViewById(R.id.gologinBtn);
        gologinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(uCanLoginNow.this,Login.class));
                // Finishing removes this screen, so back from Login does not return to it.
                finish();
            }
        });
    }


}

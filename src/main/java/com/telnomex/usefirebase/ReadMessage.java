/*
 * Shows one received message for a limited time and then removes it. onCreate reads the sender,
 * text, image URL, item id and lifetime from the launching Intent, renders them, and starts a
 * countdown that closes the screen when it runs out. Leaving the screen by any route reaches
 * onPause, which deletes the stored image and the entry under usersList/<own
 * username>/inbox/<itemId>, so a message can be viewed only once. The own username comes from
 * username.txt, which SignUp writes through Traffic.
 */
package com.telnomex.usefirebase;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ReadMessage extends AppCompatActivity {

    private TextView messageContent, userNameSource;
    private FirebaseStorage storageInstance;
    private ImageView readMessageImage;
    private Button backBtn, textBackBtn;
    private String myUsername;
    private String source, message, image, itemId;
    private TextView timerText;
    private int time;
    private CountDownTimer timer;
    private FirebaseDatabase database ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_message);

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays, in line
        // with the view-once behaviour.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        database = FirebaseDatabase.getInstance();

        storageInstance = FirebaseStorage.getInstance();
        Log.d("MYSELF","ReadMessage Created");

        textBackBtn = findViewById(R.id.textBackBtn);
        backBtn = findViewById(R.id.backBtn);

        userNameSource = findViewById(R.id.usernameSource);
        timerText = findViewById(R.id.timerText);
        messageContent = findViewById(R.id.messageContent);
        readMessageImage = findViewById(R.id.readMessageImage);

        // This name selects the inbox path that onPause deletes from.
        myUsername = Traffic.getData(new File(this.getFilesDir(),"username.txt"));

        source = getIntent().getStringExtra("usernameSource");
        message = getIntent().getStringExtra("messageContent");
        image = getIntent().getStringExtra("image");
        itemId = getIntent().getStringExtra("itemId");
        // Lifetime in milliseconds; 10000 (ten seconds) when the extra is absent.
        time = getIntent().getIntExtra("time",10000);

        userNameSource.setText(source);
        makeSpanText(messageContent,message);
        showImage(image);

        // Ticks every second; each tick shows whole seconds left by integer division, e.g. 9400 ms
        // left shows "9". At 4000 ms or less the number turns to the highlight colour and stays
        // that colour.
        timer = new CountDownTimer(time,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(""+millisUntilFinished / 1000);
                if(millisUntilFinished <= 4000){
                    timerText.setTextColor(Color.parseColor("#FF007A"));
                }
            }

            @Override
            public void onFinish() {
                // Finishing leads to onPause, which performs the deletion.
                finish();
                Log.d("MYSELF","Item TIMER FINISH");
            }
        }.start();

        textBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reply path: opens Compose with the sender as destinationUsername, then finishes,
                // so this message is deleted through onPause.
                Intent backToCompose = new Intent(ReadMessage.this,Compose.class);
                backToCompose.putExtra("destinationUsername",source);
                startActivity(backToCompose);
                finish();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The onBackPressed override below also cancels the timer.
                onBackPressed();
            }
        });
    }

    private void makeSpanText(TextView textView,String message){
        final String link;
        if( (link = getLinkString(message)) != null){
            SpannableString ss = new SpannableString(message);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    goToLink(link);
                }
            };
            ss.setSpan(clickableSpan,message.indexOf(link),message.indexOf(link) + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Log.d("MYSELF",""+link.length());
            textView.setText(ss);
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else textView.setText(message);
    }

    private String getLinkString(String message){
        if (message.contains("https://")){
            String res = message.substring(message.indexOf("https://"));
            if(res.contains(" ")) res  = res.substring(0,res.indexOf(" "));
            Log.d("MYSELF",res);
            return res;
        }
        else if (message.contains("http://")){
            String res = message.substring(message.indexOf("http://"));
            if(res.contains(" ")) res  = res.substring(0,res.indexOf(" "));
            Log.d("MYSELF",res);
            return res;
        }
        else return null;
    }

    /**
     * Opening the chooser pauses this activity, so following a link also ends the message view and
     * deletes it.
     */
    private void goToLink(String linkString){
        Intent web = new Intent(Intent.ACTION_VIEW);
        web.setData(Uri.parse(linkString));
        startActivity(Intent.createChooser(web,"Choose favorite browser"));
    }

    /**
     * super.onBackPressed already finishes the activity; the timer is cancelled so onFinish does
     * not fire after the screen is gone.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("MYSELF","Item BACK PRESSED");
        finish();
        timer.cancel();
    }

    @Override
    protected void onPause() {
        // Runs on every exit path (timer end, back, reply, link, switching apps), so deletion here
        // is what makes the message one-time. The storage delete and database removal are started
        // without waiting for their results.
        super.onPause();
        deleteImage(image);
        database.getReference("usersList").child(myUsername).child("inbox").child(itemId).removeValue();
        timer.cancel();
        finish();
    }

    /**
     * Skips loading when the URL is the empty string; Picasso fetches asynchronously into the
     * ImageView.
     */
    protected void showImage(String imageUrl){
        if(!imageUrl.equals("")) Picasso.get().load(imageUrl).into(readMessageImage);
    }

    protected void deleteImage(String imageUrl){
        // getReferenceFromUrl resolves the download URL back to its storage object before
        // deleting; skipped for the empty string.
        if(!imageUrl.equals("")) storageInstance.getReferenceFromUrl(imageUrl).delete();
    }

}

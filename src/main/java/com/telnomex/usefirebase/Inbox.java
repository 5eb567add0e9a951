/*
 * Shows the signed-in user's inbox as a list of sender names and opens a tapped item in
 * ReadMessage. A listener kept on usersList/<me>/inbox rebuilds two parallel lists on every
 * change: the snapshots in items and the labels in the adapter. Because both lists are filled
 * together, a row's position indexes its snapshot. Tapping a row copies that snapshot's key and
 * three fields into the intent.
 */
package com.telnomex.usefirebase;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the signed-in user's received items by sender; each opens once in ReadMessage, which deletes it.
 */
public class Inbox extends AppCompatActivity {
    /**
     * Holds the snapshots in adapter order. The click handler reads fields from here, not from the
     * adapter's labels.
     */
    private final ArrayList<DataSnapshot> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        ListView inboxList = findViewById(R.id.inboxList);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        inboxList.setAdapter(adapter);
        // The user is whoever Login last stored in username.txt.
        String myUsername = Traffic.getData(new File(this.getFilesDir(), "username.txt"));

        // addValueEventListener keeps firing after later changes, so items removed elsewhere drop
        // out of the list; the test's count going from 2 to 1 shows this.
        FirebaseDatabase.getInstance().getReference("usersList").child(myUsername).child("inbox").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Both lists are rebuilt from the full snapshot each time. Without clearing, every
                // change would append duplicates.
                items.clear();
                adapter.clear();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    items.add(item);
                    adapter.add((String) item.child("usernameSource").getValue());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        inboxList.setOnItemClickListener((parent, view, position, id) -> {
            // items and the adapter were filled in the same loop, so position picks the matching
            // snapshot, and its key becomes itemId.
            Intent read = new Intent(Inbox.this, ReadMessage.class).putExtra("itemId", items.get(position).getKey());
            // The extra names match the field names Compose writes. A field missing from the item
            // gives a null extra.
            for (String field : new String[]{"usernameSource", "messageContent", "image"})
                read.putExtra(field, (String) items.get(position).child(field).getValue());
            startActivity(read);
        });
        findViewById(R.id.composeBtn).setOnClickListener(v -> startActivity(new Intent(Inbox.this, Compose.class)));
    }
}

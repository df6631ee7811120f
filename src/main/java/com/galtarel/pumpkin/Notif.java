/*
 * Shows the signed-in user's notifications from noti/<uid>noti, accepts friend requests and clears
 * the list. onCreate attaches a live value listener that rebuilds a list of string maps from
 * Message entries and hands them to a FeedListAdapter; signed-out users are sent to MainActivity
 * instead. addback records the friendship on both sides, notifies the other user, bumps counters
 * with transactions and removes the handled notification. The currentUser and dbRef fields are
 * shared by these methods and reassigned as they run.
 */
package com.galtarel.pumpkin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galtarel.pumpkin.model.Message;
import com.galtarel.pumpkin.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class Notif extends AppCompatActivity {
    Button clearButton;
    FeedListAdapter adapter;
    DatabaseReference dbRef;
    /**
     * One map per notification row, with keys text, type, uid, un, id, pid and times, rebuilt on
     * every snapshot.
     */
    ArrayList<HashMap<String, String>> items;
    ListView listView;
    FirebaseUser currentUser;
    SharedPreferences prefs;

    /**
     * Expects the clicked view's tag to be one of the row maps built in onDataChange, with keys
     * un, id, pid and uid. It writes a User for the other person under friends/<me>friends/<them>
     * and one for the current user under friends/<them>friends/<me>, so each side lists the other.
     * None of these writes waits for the one before.
     */
    public void addback(View view) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        dbRef = FirebaseDatabase.getInstance().getReference();
        HashMap<String, String> tag = (HashMap<String, String>) view.getTag();
        User user = new User(tag.get("un"), tag.get("id"), tag.get("pid"), tag.get("uid"), "9");
        DatabaseReference friendsRef = this.dbRef.child("friends").child(currentUser.getUid() + "friends");
        String friendUid = tag.get("uid");
        // A row without a uid throws here, before the first database write.
        Objects.requireNonNull(friendUid);
        friendsRef.child(friendUid).setValue(user);
        dbRef = FirebaseDatabase.getInstance().getReference();
        user = new User(currentUser.getDisplayName(), currentUser.getEmail(), "", currentUser.getUid(), "9");
        dbRef.child("friends").child(tag.get("uid") + "friends").child(currentUser.getUid()).setValue(user);
        dbRef = FirebaseDatabase.getInstance().getReference();
        // The message is stored with read set to unread, the state NotificationEventReceiver
        // checks before posting a system notification for it.
        Message message = new Message(currentUser.getDisplayName() + " has added you as friend", "ed", currentUser.getUid(), currentUser.getDisplayName(), currentUser.getEmail(), currentUser.getPhotoUrl() != null ? currentUser.getPhotoUrl().toString() : "", "unread");
        dbRef.child("noti").child(tag.get("uid") + "noti").child(currentUser.getUid()).setValue(message);
        // Three counter transactions follow: both users' friend counts and the other user's unread
        // count nc.
        incrementFriendCount(currentUser.getUid());
        incrementFriendCount(tag.get("uid"));
        incrementNotificationCount(tag.get("uid"));
        // Assumes the row's third child is the accept button; if it is missing or not a Button,
        // the exception is swallowed and the row stays unchanged.
        RelativeLayout parent = (RelativeLayout) view.getParent();
        try {
            Button b = (Button) parent.getChildAt(2);
            b.setEnabled(false);
            b.setText("Added");
        } catch (Exception e) {
        }
        dbRef = FirebaseDatabase.getInstance().getReference();
        // Drops the handled request from the current user's own list; the value listener in
        // onCreate then rebuilds the rows without it.
        dbRef.child("noti").child(currentUser.getUid() + "noti").child(tag.get("uid")).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
            }
        });
    }

    /**
     * Hides the list at once, deletes the whole notification node, and resets users/<uid>/nc to 0
     * only after the delete succeeded. The listener then receives an empty snapshot and shows the
     * No Notifications toast; nothing in this class makes the list visible again.
     */
    public void clearNotificationCount() {
        listView.setVisibility(View.INVISIBLE);
        dbRef = FirebaseDatabase.getInstance().getReference();
        dbRef.child("noti").child(currentUser.getUid() + "noti").removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    FirebaseDatabase.getInstance().getReference().child("users").child(Notif.this.currentUser.getUid()).child("nc").setValue(0);
                }
            }
        });
    }

    /**
     * Atomically adds one to users/<uid>/nc: a missing value becomes 1, otherwise the stored
     * number, read back as a Long, is raised by one, so 4 becomes 5. The database reruns
     * doTransaction if another client changed the value meanwhile. Nothing happens while
     * currentUser is null, so addback sets it before calling.
     */
    public void incrementNotificationCount(String uid) {
        if (currentUser != null) {
            FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("nc").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1);
                    } else {
                        mutableData.setValue((Long) mutableData.getValue() + 1);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });
        }
    }

    /**
     * Same counting scheme for users/<uid>/frnds; it also replaces the dbRef field with a fresh
     * root reference.
     */
    public void incrementFriendCount(String uid) {
        DatabaseReference ref = dbRef = FirebaseDatabase.getInstance().getReference();
        if (currentUser != null) {
            ref.child("users").child(uid).child("frnds").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1);
                    } else {
                        mutableData.setValue((Long) mutableData.getValue() + 1);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Notifications");
        }
        listView = findViewById(R.id.listView4);
        clearButton = findViewById(R.id.button3);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setEnabled(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Integer.parseInt(prefs.getString(getString(R.string.fc), "0"));
        dbRef = FirebaseDatabase.getInstance().getReference();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            items = new ArrayList<>();
            // The listener stays attached, firing once with the current data and again on every
            // change under this node, so the list follows additions and removals made elsewhere.
            dbRef.child("noti").child(currentUser.getUid() + "noti").orderByChild("/times").addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Cleared per snapshot so rows from earlier snapshots do not pile up.
                    items.clear();
                    // The clear button is revealed only when entries exist and is not hidden again
                    // when the node empties.
                    if (dataSnapshot.hasChildren()) {
                        clearButton.setVisibility(View.VISIBLE);
                        clearButton.setEnabled(true);
                    }
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    while (iterator.hasNext()) {
                        DataSnapshot child = iterator.next();
                        Message obj = child.getValue(Message.class);
                        HashMap<String, String> item = new HashMap<>();
                        // Entries that cannot be mapped to a Message are skipped.
                        if (obj != null) {
                            item.put("text", obj.getDistext());
                            item.put("type", obj.getNn());
                            item.put("uid", obj.getUid());
                            item.put("un", obj.getName());
                            item.put("id", obj.getEmail());
                            item.put("pid", obj.getprof());
                            item.put("times", String.valueOf(obj.getTimes()));
                            items.add(item);
                        }
                    }
                    // With no rows only a toast is shown; setAdapter is not called, so any earlier
                    // adapter stays on the list.
                    if (items.size() > 0) {
                        adapter = new FeedListAdapter(Notif.this, items, 4);
                        listView.setAdapter(adapter);
                    } else {
                        Toast.makeText(Notif.this, "No Notifications", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearNotificationCount();
                }
            });
            return;
        }
        // Without a signed-in user there is nothing to show, so the screen hands over to
        // MainActivity and closes.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

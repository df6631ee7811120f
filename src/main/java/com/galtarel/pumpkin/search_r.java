/*
 * Shows either the users whose name starts with a search query, when started with ACTION_SEARCH,
 * or the signed-in user's friend entries. Both views come from live Realtime Database listeners
 * that rebuild a list of row maps and a FeedListAdapter of type 3 on every change. The row button
 * handler addf reads the row map from the clicked view's tag: for search rows it writes a friend
 * entry, a notification and counter increments, and for friend rows it deletes the entry and
 * lowers the counter. Counters are changed in transactions so concurrent updates keep every
 * change. onCreate needs a signed-in user, since both branches call getUid on it.
 */
package com.galtarel.pumpkin;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class search_r extends AppCompatActivity {


    ListView listView;
    /**
     * Row maps for the adapter, cleared and refilled on each listener callback; keys are un, id
     * (holding the email), pid, uid and search, plus status and count for friend rows.
     */
    ArrayList<HashMap<String, String>> results;
    TextView resultText;
    FeedListAdapter adapter;
    FirebaseUser currentUser;
    DatabaseReference database;
    /**
     * 1-based position of each friend row, reset on each callback and stored as the row's count so
     * that addf can remove the row at count minus one.
     */
    int friendCount = 0;
    SharedPreferences prefs;
    /**
     * Holds the live query whose value listener feeds the list.
     */
    Query query;

    public void addf(View addview){
        RelativeLayout parentLayout = (RelativeLayout) addview.getParent();
        // The third child of the row layout is taken as the action button and disabled so the same
        // row can't be tapped again.
        Button b = (Button) parentLayout.getChildAt(2);
        b.setEnabled(false);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance().getReference();
        // The tag is the row map built in onCreate; search is y for search rows and n for friend
        // rows.
        HashMap<String, String> user = (HashMap<String, String>) addview.getTag();
        if(user != null){
            if(user.get("search").equals("y")) {
                // The friend entry copies name, email, picture and uid from the row with status 7,
                // the value the n branch checks below.
                final com.galtarel.pumpkin.model.User addUser = new com.galtarel.pumpkin.model.User(user.get("un"), user.get("id"), user.get("pid"), user.get("uid"), "7");
                // The entry is stored under the node "<own uid>friends", keyed by the other user's
                // uid, so the friends branch of onCreate reads it back. It is read first, so a
                // repeated request neither raises the sender's "frnds" counter again nor turns a
                // friend back into a sent request.
                final DatabaseReference entry = database.child("friends").child(currentUser.getUid() + "friends").child(user.get("uid"));
                entry.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() == null) {
                            updateFriendCount(2);
                            entry.setValue(addUser);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
                String photoUrl = "";
                database = FirebaseDatabase.getInstance().getReference();
                if (currentUser.getPhotoUrl() != null) {
                    photoUrl = currentUser.getPhotoUrl().toString();
                }
                com.galtarel.pumpkin.model.Message message = new com.galtarel.pumpkin.model.Message(currentUser.getDisplayName() + " sent you a friend request", "fr", currentUser.getUid(), currentUser.getDisplayName(), currentUser.getEmail(), photoUrl, "unread");
                // Keyed by the sender's uid under the target's noti node, so a repeated request
                // overwrites the earlier notification. This write and the nc increment run on
                // every tap, even when the friend entry already exists.
                database.child("noti").child(user.get("uid") + "noti").child(currentUser.getUid()).setValue(message);
                // Raises the target's "nc" counter.
                incrementNewCount(user.get("uid"));
                b.setText("Request Sent");
            }
            if(user.get("search").equals("n")){
                // Entries with status 7 also have the request notification under the other user's
                // noti node removed; other entries lose only the friend entry.
                if(user.get("status").equals("7")) {
                    // The adapter row is removed at once at index count minus one, so the third
                    // row (count 3) is index 2. The delete then fires the friends listener, which
                    // rebuilds the list from the database.
                    adapter.typeThreeItems.remove(Integer.parseInt(user.get("count")) - 1);
                    database.child("friends").child(currentUser.getUid() + "friends").child(user.get("uid")).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // The counter is lowered only after the delete succeeds.
                            if(databaseError == null) updateFriendCount(1);
                        }
                    });
                    database.child("noti").child(user.get("uid") + "noti").child(currentUser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        }
                    });
                }else{
                    adapter.typeThreeItems.remove(Integer.parseInt(user.get("count")) - 1);
                    database.child("friends").child(currentUser.getUid() + "friends").child(user.get("uid")).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if(databaseError == null) updateFriendCount(1);
                        }
                    });
                }

            }
        }
    }

    /**
     * Adds 1 to the given user's nc counter, starting it at 1 when it is absent; nothing happens
     * unless currentUser is set.
     */
    public void incrementNewCount(String userID){
        if(currentUser != null){
            FirebaseDatabase.getInstance().getReference().child("users").child(userID).child("nc").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1);
                    } else {
                        // Realtime Database returns whole numbers as Long, hence the cast. The
                        // handler may run again with fresh data if another client wrote first, so
                        // the new value is computed from mutableData.
                        long friendsAdded = (long) mutableData.getValue();
                        friendsAdded = friendsAdded + 1;
                        mutableData.setValue(friendsAdded);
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
     * A set of 2 adds one to the signed-in user's frnds counter and a set of 1 subtracts one; any
     * other value writes nothing. With frnds at 3, set 2 gives 4 and set 1 gives 2.
     */
    public void updateFriendCount(int set){
        database = FirebaseDatabase.getInstance().getReference();
        if(currentUser != null) {
        if(set == 2) {
            //user added
            database.child("users").child(currentUser.getUid()).child("frnds").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1);
                    } else {
                        long friendsAdded = (long) mutableData.getValue();
                        friendsAdded = friendsAdded + 1;
                        mutableData.setValue(friendsAdded);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                }
            });
        }
        if(set == 1) {
            //user removed
            database.child("users").child(currentUser.getUid()).child("frnds").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    // A missing counter is left absent; an existing one is lowered by one.
                    if (mutableData.getValue() != null) {
                        long friendsRemoved = (long) mutableData.getValue();
                        friendsRemoved = friendsRemoved - 1;
                        mutableData.setValue(friendsRemoved);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                }
            });
        }
    }}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_r);
        // InternetCheckTask runs only when isConnected reports a connection. Otherwise a toast is
        // shown and setup stops, leaving the list, results and query unset.
        InternetCheckTask internetCheckTask = new InternetCheckTask(this);
        if (internetCheckTask.isConnected()) {
            internetCheckTask.execute();
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        listView = findViewById(R.id.listView3);
        results = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Integer.parseInt(prefs.getString(getString(R.string.fc), "0"));
        database = FirebaseDatabase.getInstance().getReference();
        resultText = findViewById(R.id.search_Res);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        Intent intent = getIntent();
        // A search intent shows matching users; any other start shows the friend list.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Records the query in the recent search suggestions through the provider with the
            // given authority.
            new SearchRecentSuggestions(this, "com.com.example.com.example.suggprov", suggprov.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Search Results");
            }
            resultText.setText("Searching for: " + query);
            this.query = database.child("users").orderByChild("/name").startAt(query).endAt(query + "\uf8ff");

            this.query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each callback carries the full result, so the list is rebuilt rather than
                    // appended to.
                    results.clear();

                    for (DataSnapshot postSnapshot: snapshot.getChildren()) {
                        HashMap<String, String> user = new HashMap<>();
                        String uid = postSnapshot.child("uid").getValue(String.class);
                        // Entries without a uid, and the signed-in user's own entry, are skipped.
                        if (uid != null && !uid.equals(currentUser.getUid())) {
                            user.put("uid", uid);
                            user.put("un", postSnapshot.child("name").getValue(String.class));
                            user.put("id", postSnapshot.child("email").getValue(String.class));
                            user.put("pid", postSnapshot.child("prof").getValue(String.class));
                            // A search value of y makes addf send a friend request for this row.
                            user.put("search", "y");
                            results.add(user);
                        }
                    }
                    // With no matches only a toast appears, and the list keeps any adapter it
                    // already has.
                    if (results.size() > 0) {
                        adapter = new FeedListAdapter(search_r.this, results, 3);
                        listView.setAdapter(adapter);
                    } else {
                        Toast.makeText(search_r.this, "No Results", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        } else {
            resultText.setVisibility(View.INVISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Close Friends");
            }

            // Friend entries sit under <own uid>friends keyed by the other user's uid, the same
            // path addf writes and deletes.
            this.query = database.child("friends").child(currentUser.getUid() + "friends").orderByKey();
            this.query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    results.clear();
                    friendCount = 0;

                    for (DataSnapshot postSnapshot: snapshot.getChildren()) {
                        friendCount++;
                        HashMap<String, String> user = new HashMap<>();
                        user.put("un", postSnapshot.child("name").getValue(String.class));
                        user.put("id", postSnapshot.child("email").getValue(String.class));
                        user.put("pid", postSnapshot.child("prof").getValue(String.class));
                        user.put("uid", postSnapshot.child("uid").getValue(String.class));
                        user.put("status", postSnapshot.child("status").getValue(String.class));
                        user.put("search", "n");
                        // count is the 1-based row position that addf uses to drop the row from
                        // adapter.typeThreeItems.
                        user.put("count", friendCount + "");
                        results.add(user);
                    }
                    // The adapter is replaced on every change, even an empty one, so addf works on
                    // the newest rows, while the list view receives it only when there are rows.
                    adapter = new FeedListAdapter(search_r.this, results, 3);
                    if (results.size() > 0) {
                        listView.setAdapter(adapter);
                    } else {
                        Toast.makeText(search_r.this, "No friends added yet!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }
    }
}

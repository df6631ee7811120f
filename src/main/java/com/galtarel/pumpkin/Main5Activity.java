/*
 * Shows the signed-in user's profile: name, picture, privacy lock and a list of their own posts.
 * It also offers camera and gallery buttons that hand a chosen image to the next screen. onCreate
 * checks connectivity and picks a data source. Offline, it reads cached SharedPreferences values.
 * Online, a persistent listener on the user's database node fills the profile and compares the
 * server post count with the cached one. From that it either fetches posts (loadMyPosts) or
 * rebuilds them from cached JSON (loadPostsFromPrefs). postList and postsArray are filled in the
 * same order, so a row's position tag indexes both when rem deletes a post. Row actions read a
 * HashMap tag from the row's first child and a position tag from its fourth child.
 */
package com.galtarel.pumpkin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtarel.pumpkin.model.EditPost;
import com.galtarel.pumpkin.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main5Activity extends AppCompatActivity {

    ListView postListView;
    /**
     * Request code for the camera capture. onActivityResult also handles 1 for the profile picture
     * pick and 113 for the gallery post pick, so the three values must stay distinct.
     */
    int cameraRequestCode = 999;

    /**
     * Created both in onCreate (online with a user) and in sharelink. Every dismiss first checks
     * for null and isShowing, because a path can reach a dismiss when no dialog was ever shown.
     */
    ProgressDialog loadingDialog;
    FloatingActionButton galleryFab;
    FloatingActionButton cameraFab;

    TextView nameView;
    TextView noPostsView;

    ImageView profilePicView;
    Button friendsButton;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Absolute path of the temp file made before launching the camera. The field has to hold it
     * until onActivityResult, because the camera result with EXTRA_OUTPUT carries no path of its
     * own.
     */
    String tempImagePath;
    String userName;

    FirebaseUser currentUser;
    String profilePicUrl;

    /**
     * Server values at or below 0 are clamped to 0 in the user listener. A stored 2 would stay 2,
     * and updatePrivacyUi shows any nonzero value as Private.
     */
    int privacyStatus = 0; //0 for public, 1 for private

    FeedListAdapter postAdapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    DatabaseReference dbRef;
    DatabaseReference userRef, userPostsRef;
    ImageLoader imageLoader;
    /**
     * Row maps for FeedListAdapter. They are built in the same loop and order as postsArray, so
     * index i refers to the same post in both.
     */
    ArrayList<HashMap<String, String>> postList;
    /**
     * JSON form of postList, cached under R.string.myposts so the list can be shown offline.
     */
    JSONArray postsArray;
    /**
     * Post count from the user's "myp" child, or 0 when missing. It is compared with the cached
     * count to decide whether to refetch posts.
     */
    int myPostCount = 0;
    /**
     * Set only when the short dynamic link is built successfully in sharelink.
     */
    Uri dynamicLinkUri, dynamicLinkPreviewUri;

    /**
     * Flips privacyStatus between 0 and 1, updates the lock icon, caches the value and writes it
     * to the user's "privacy" node. Uses dbRef and currentUser, which onCreate assigns online and
     * offline.
     */
    public void changePrivacy(View view) {
        if (privacyStatus == 0) {
            privacyStatus = 1;
        } else {
            privacyStatus = 0;
        }

        // The UI changes and the cache write come first, so an offline restart of onCreate shows
        // the new status even though the database write has not been confirmed.
        updatePrivacyUi(privacyStatus);
        prefsEditor.putInt(getString(R.string.privacyStatus), privacyStatus);
        prefsEditor.apply();

        dbRef.child("users").child(currentUser.getUid()).child("privacy").setValue(privacyStatus);

        // The toggle stays disabled for 5000 ms, so a second tap cannot send another database
        // write within five seconds.
        view.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 5000);
    }

    /**
     * Status 0 shows the open lock and "Public". Any other value shows the closed lock and
     * "Private".
     */
    private void updatePrivacyUi(int status) {

        ImageView img = findViewById(R.id.privacyLockIcon);
        TextView txt = findViewById(R.id.privacyTextView);

        if (status == 0) {
            img.setBackgroundResource(R.drawable.ic_baseline_lock_open_24);
            txt.setText("Public");
        } else {
            img.setBackgroundResource(R.drawable.ic_baseline_lock_24);
            txt.setText("Private");
        }
    }

    /**
     * Fallback when there is no signed-in user or the user node can't be read as a User. It shows
     * the auth display name (empty without a user) and the avatar, and caches privacy 0 and a
     * friend count of "0".
     */
    private void showDefaultProfile() {
        String displayName = currentUser != null ? currentUser.getDisplayName() : "";
        nameView.setText(displayName);
        prefsEditor.putString(getString(R.string.name),
                displayName);
        prefsEditor.apply();

        profilePicView.setImageResource(R.drawable.avatar);

        privacyStatus = 0;
        friendsButton.setText("Friends");
        prefsEditor.putString(getString(R.string.fc),
                String.valueOf(0));

        prefsEditor.putInt(getString(R.string.privacyStatus), privacyStatus);
        prefsEditor.apply();
    }

    /**
     * Request code 1 sends the picked image to onActivityResult, which opens Main6Activity. If
     * either storage permission is missing, it only requests them with code 99; the pick does not
     * restart after they are granted, so the user has to tap again.
     */
    public void chngprof(View view) {

        if (
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED)
                        &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 1);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    99);
        }

    }

    void deleteStorageFile(String path) {
        FirebaseStorage.getInstance().getReference().child(path)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        exception.printStackTrace();
                    }
                });
    }

    /**
     * Expects the clicked view's parent to be a RelativeLayout whose child 0 carries the post
     * HashMap as its tag and whose child 3 carries the row position as its tag. A row without a
     * tag is ignored.
     */
    public void myimgclick(View view) {

        RelativeLayout row = (RelativeLayout) view.getParent();
        ImageView img = (ImageView) row.getChildAt(0);
        if (img.getTag() != null) {

            HashMap<String, String> post = (HashMap<String, String>) img.getTag();
            String picUrl = post.get("purl");
            Intent i = new Intent(this, Main2Activity.class);
            i.putExtra("p", picUrl);
            // The title extra joins the user's display name and the post caption with " : ".
            i.putExtra("t", currentUser.getDisplayName() + " : " + post.get("title"));
            i.putExtra("pid", post.get("postid"));
            i.putExtra("uid", currentUser.getUid());
            TextView positionView = (TextView) row.getChildAt(3);
            i.putExtra("pos", positionView.getTag().toString());
            i.putExtra("imagePath", post.get("pic"));
            // Tells Main2Activity that it was opened from this profile screen.
            i.putExtra("fromMyProf", true);
            startActivity(i);
        }
    }

    /**
     * Fetches the user's posts and rebuilds both postList and postsArray from scratch. It returns
     * without doing anything when no user is signed in.
     */
    public void loadMyPosts() {
        if (currentUser == null)
            return;

        // Both collections are replaced so that a call never adds to results left over from an
        // earlier load.
        postsArray = new JSONArray();
        postList = new ArrayList<>();
        // Posts live under usersposts/<uid>posts, a key made by appending "posts" to the user id.
        userPostsRef = FirebaseDatabase.getInstance()
                .getReference().child("usersposts").child(currentUser.getUid() + "posts");
        // The listener stays attached, so onDataChange runs again on every later change to the
        // node, in dattime order.
        userPostsRef.orderByChild("/dattime")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Cleared on each callback, because the listener fires again on every
                        // change and would otherwise add the same posts twice.
                        postList.clear();
                        postsArray = new JSONArray();
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            EditPost post = postSnapshot.getValue(EditPost.class);
                            HashMap<String, String> item = new HashMap<>();

                            // A child that can't be mapped to EditPost is left out of both
                            // postList and postsArray, which keeps their indexes aligned.
                            if (post != null) {
                                item.put("title", post.getcap());
                                item.put("hearts", String.valueOf(post.hrts));
                                item.put("edits", String.valueOf(post.getecount()));
                                item.put("purl", post.getpurl());
                                item.put("time", String.valueOf(post.getdattime()));
                                item.put("pic", post.getimg());
                                item.put("postid", postSnapshot.getKey());
                                postList.add(item);
                                try {
                                    JSONObject jo = new JSONObject();
                                    jo.put("time", String.valueOf(post.getdattime()));
                                    jo.put("title", post.getcap());
                                    jo.put("edits", String.valueOf(post.getecount()));
                                    jo.put("hearts", String.valueOf(post.getHrts()));
                                    jo.put("purl", post.getpurl());
                                    jo.put("postid", postSnapshot.getKey());
                                    jo.put("pic", post.getimg());
                                    postsArray.put(jo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        // The adapter and the cache are replaced only when at least one post came
                        // back. With zero posts, the cached JSON from before is left as it was and
                        // the "Nothing posted" message shows.
                        if (postList.size() >= 1) {
                            // Mode 2 is the same mode loadPostsFromPrefs passes, so rows from the
                            // server and rows from the cache render alike.
                            postAdapter = new FeedListAdapter(Main5Activity.this, postList, 2);
                            postListView.setAdapter(postAdapter);

                            prefsEditor.putString(getString(R.string.myposts),
                                    postsArray.toString());
                            prefsEditor.apply();

                            noPostsView.setVisibility(View.GONE);
                        } else {
                            noPostsView.setVisibility(View.VISIBLE);
                            Toast.makeText(Main5Activity.this,
                                    "Nothing posted",
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
        // This runs right after the listener is attached, not when data arrives, because the query
        // is asynchronous.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Rebuilds postList from the JSON cached under R.string.myposts and reuses the parsed array as
     * postsArray, so the two stay index-aligned. With no cached string, the screen is left
     * untouched. A missing key throws JSONException and skips setting the adapter, though items
     * parsed before it stay in postList.
     */
    void loadPostsFromPrefs() {

        try {
            postList = new ArrayList<>();
            if (prefs.getString(getString(R.string.myposts), null) != null) {
                postsArray = new JSONArray(prefs.getString(getString(R.string.myposts), ""));
                for (int i = 0; i < postsArray.length(); i += 1) {
                    JSONObject post = postsArray.getJSONObject(i);

                    if (post != null) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("time", post.getString("time"));
                        item.put("title", post.getString("title"));
                        item.put("edits", post.getString("edits"));
                        item.put("hearts", post.getString("hearts"));
                        item.put("purl", post.getString("purl"));
                        item.put("pic", post.getString("pic"));
                        item.put("postid", post.getString("postid"));
                        postList.add(item);
                    }
                }

                if (postList.size() >= 1) {
                    postAdapter = new FeedListAdapter(Main5Activity.this, postList, 2);
                    postListView.setAdapter(postAdapter);
                    noPostsView.setVisibility(View.GONE);
                } else {
                    noPostsView.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Nothing posted", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            Uri imageUri = data.getData();
            // MediaStore's DATA column gives a file path for the picked content URI.
            String[] filePath = {MediaStore.Images.Media.DATA};
            if (imageUri != null) {
                Cursor c = getContentResolver()
                        .query(imageUri, filePath, null, null, null);

                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    // picturePath becomes null when the cursor has no rows or the column is absent
                    // (index -1). That null is then passed on as the extra.
                    String picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                    c.close();

                    // A profile picture goes to Main6Activity under "prof". A gallery post image
                    // (code 113) goes to Main3Activity under "data1".
                    Intent i = new Intent(this, Main6Activity.class);
                    i.putExtra("prof", picturePath);
                    startActivity(i);
                }

            }
        }
        if (requestCode == 113 && resultCode == RESULT_OK && null != data) {
            Uri imageUri = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            if (imageUri != null) {
                Cursor c = getContentResolver()
                        .query(imageUri, filePath, null, null, null);

                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                    c.close();

                    Intent i = new Intent(this, Main3Activity.class);
                    i.putExtra("data1", picturePath);
                    startActivity(i);
                }

            }
        }
        // The result Intent is not checked, because with EXTRA_OUTPUT the camera writes to the
        // file at tempImagePath and may return no data.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            {
                Intent i = new Intent(this, Main3Activity.class);
                // setFlags replaces any earlier flags, and the two addFlags calls follow it.
                // NO_HISTORY drops Main3Activity from the back stack once the user leaves it, and
                // EXCLUDE_FROM_RECENTS keeps the task out of the recents list.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                i.putExtra("data1", tempImagePath);
                startActivity(i);
            }
        }

    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before content is added, so this block runs before
        // setContentView. Requesting a feature later throws an AndroidRuntimeException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // inside your activity (if you did not enable transitions in your theme)
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

            // set an enter transition
            getWindow().setEnterTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Profile");
        }

        postListView = findViewById(R.id.listView1);
        profilePicView = findViewById(R.id.profpic);
        nameView = findViewById(R.id.nameuser);
        friendsButton = findViewById(R.id.frnds);
        imageLoader = new ImageLoader(this);

        // One shared editor serves the whole activity. Each group of writes ends in apply(), which
        // saves in the background.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        noPostsView = findViewById(R.id.noposts_textview);

        swipeRefresh = findViewById(R.id.swipeRefresh1);
        // loadMyPosts only attaches a listener, so the spinner stops right away instead of waiting
        // for the data.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMyPosts();
                swipeRefresh.setRefreshing(false);
            }
        });

        galleryFab = findViewById(R.id.fab1);
        cameraFab = findViewById(R.id.fab2);

        // Connectivity picks the data source. When offline only cached values are shown.
        InternetCheckTask internetCheckTask = new InternetCheckTask(Main5Activity.this);
        boolean isConnected = internetCheckTask.isConnected();
        // Both are assigned on either branch. currentUser can be null here, and the offline branch
        // still uses the cache in that case.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        dbRef = FirebaseDatabase.getInstance().getReference();

        // Offline, only the name, privacy status and posts come from the cache. The profile
        // picture and friend count are not restored.
        if (!isConnected) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();

            nameView.setText(prefs.getString(getString(R.string.name),
                    ""));

            privacyStatus = prefs.getInt(getString(R.string.privacyStatus),
                    0);

            updatePrivacyUi(privacyStatus);

            loadPostsFromPrefs();

        } else {

            if (currentUser != null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Loading...");
                loadingDialog.show();

                // Points at users/<uid>. The listener below stays attached, so any change to this
                // node re-runs the profile update and the post reload decision.
                userRef = FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid());

                userRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot userSnapshot) {

                        try {
                            // A missing "myp" child makes getValue() return null, and toString()
                            // then throws the NullPointerException caught below, which gives a
                            // count of 0.
                            myPostCount = Integer.parseInt(userSnapshot
                                    .child("myp")
                                    .getValue().toString());
                        } catch (NullPointerException e) {
                            myPostCount = 0;
                        }

                        try {
                            // Any failure while reading "privacy" gives 0. A negative value such
                            // as -1 is clamped to 0, while 1 stays and shows Private.
                            privacyStatus = Integer.parseInt(userSnapshot.child("privacy").getValue().toString());

                            if (privacyStatus <= 0)
                                privacyStatus = 0;
                        } catch (Exception e) {
                            privacyStatus = 0;
                        }

                        User user = null;
                        try {
                            // A mapping failure is swallowed, which leaves user null and falls
                            // through to showDefaultProfile.
                            user = userSnapshot.getValue(User.class);
                        } catch (Exception e) {
                        }
                        if (user != null) {
                            {

                                // If the stored name is null, the auth display name is used
                                // instead. Either value is cached so the offline branch can show
                                // it.
                                userName = user.getname();
                                if (userName != null) {
                                    nameView.setText(userName);
                                    prefsEditor.putString(getString(R.string.name),
                                            userName);
                                    prefsEditor.apply();
                                } else {
                                    nameView.setText(currentUser.getDisplayName());
                                    prefsEditor.putString(getString(R.string.name),
                                            currentUser.getDisplayName());
                                    prefsEditor.apply();
                                }

                                profilePicUrl = user.getprof();
                                // A null or empty picture URL shows the bundled avatar instead of
                                // loading a remote image.
                                if (profilePicUrl != null && !profilePicUrl.equals("")) {
                                    imageLoader.displayImage(profilePicUrl, profilePicView);
                                } else {
                                    profilePicView.setImageResource(R.drawable.avatar);
                                }
                            }


                            // A negative friend count is cached as 0. The button text stays
                            // "Friends" without the number, and only the cache keeps the count.
                            int friendCount = user.getFrnds();
                            if (friendCount < 0)
                                friendCount = 0;

                            friendsButton.setText("Friends");
                            prefsEditor.putString(getString(R.string.fc),
                                    String.valueOf(friendCount));
                            prefsEditor.apply();

                            updatePrivacyUi(privacyStatus);
                            prefsEditor.putInt(getString(R.string.privacyStatus), privacyStatus);
                            prefsEditor.apply();
                        } else {
                            showDefaultProfile();
                        }

                        // The cached count defaults to "0", so a first run with any posts fetches
                        // them. For example, cached "3" and server 5 fetches and stores "5".
                        // Cached 5 with server 5, or a server count below the cache, loads from
                        // the cache instead.
                        int cachedPostCount = Integer.parseInt(prefs.getString(getString(R.string.myp), "0"));
                        if (cachedPostCount < myPostCount) {
                            loadMyPosts();
                            // The new count is saved right after the fetch starts, before any post
                            // data has arrived.
                            prefsEditor.putString(getString(R.string.myp), String.valueOf(myPostCount));
                            prefsEditor.apply();
                        } else {
                            // The dialog is dismissed here, because the cache path never calls
                            // loadMyPosts, which holds the only other dismiss on this path.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            loadPostsFromPrefs();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled read leaves the profile as it was and only removes the
                        // loading dialog.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });

            } else {
                // Online without a signed-in user, only the default profile is shown and no posts
                // are loaded.
                showDefaultProfile();
            }
        }

        galleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Code 113 routes the picked image to Main3Activity in onActivityResult. No
                // storage permission is checked before launching the picker.
                startActivityForResult(galImageIntent, 113);
            }
        });

        cameraFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The camera needs both WRITE_EXTERNAL_STORAGE and CAMERA. If either is missing,
                // all three permissions are requested under code 99 and no capture starts.
                if (
                        (ContextCompat.checkSelfPermission(Main5Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED)
                                &&
                                (ContextCompat.checkSelfPermission(Main5Activity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    File storageDir = null;
                    File file = null;
                    try {
                        // The file goes in the app's own external pictures directory.
                        // createTempFile adds random digits after the prefix, which is the app
                        // name, an underscore and the current milliseconds, and ends the name with
                        // ".jpg".
                        storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        file = File.createTempFile(
                                getString(R.string.app_name) + "_" + System.currentTimeMillis(),  /* prefix */
                                ".jpg",         /* suffix */
                                storageDir      /* directory */
                        );
                        tempImagePath = file.getAbsolutePath();
                    } catch (IOException ignored) {
                    }
                    // If createTempFile threw, file stays null and the camera is not launched.
                    if (file != null) {
                        // The camera app gets a content URI rather than a file path. The authority
                        // has to match a provider declared in the manifest, or getUriForFile
                        // throws IllegalArgumentException.
                        Uri photoUri = FileProvider.getUriForFile(Main5Activity.this, "com.example.pumpkin.fileprovider", file);
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(takePictureIntent, cameraRequestCode);
                    }

                } else {
                    ActivityCompat.requestPermissions(Main5Activity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            99);
                }
            }
        });

        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens search_r; no extras are passed.
                Intent i = new Intent(Main5Activity.this, search_r.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only code 99 is handled. Both request arrays list WRITE_EXTERNAL_STORAGE first, so
        // grantResults[0] reflects that permission alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 99) {

            // The results array is empty when the permission request was interrupted, so it has to
            // be checked before reading index 0.
            if ((grantResults.length > 0))

            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting re-enables the camera button; the capture itself is not restarted.
                    cameraFab.setEnabled(true);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // The rationale check uses CAMERA. It returns true after a plain denial and
                    // false after "don't ask again", so the else branch points the user to system
                    // settings instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. "
                                        + getString(R.string.app_name)
                                        + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)"
                                )
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ActivityCompat.requestPermissions(
                                                Main5Activity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                                99);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Need for Permissions")
                                .setMessage(
                                        "Camera and Storage permissions are required for smooth functioning of "
                                                + getString(R.string.app_name)
                                                + ".\n" +
                                                "Please provide necessary permissions from Settings.\n"
                                )
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // A "package:" URI for this app opens its own details page
                                        // in system settings.
                                        Uri uri = Uri.fromParts("package", Main5Activity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        Main5Activity.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    }
                }
            }

        }
    }

    /**
     * Looks under edits/edit<id>, where the post id is appended to "edit". It deletes each edit's
     * image under "edits/" in storage, then removes the whole node. dbRef is reassigned to the
     * database root first.
     */
    void deleteEdits(String id) {
        dbRef = FirebaseDatabase.getInstance().getReference();
        dbRef.child("edits").child("edit" + id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    EditPost edit = ds.getValue(EditPost.class);
                    if (edit != null) {
                        if (edit.getimg() != null)
                            deleteStorageFile("edits/" + edit.getimg());
                    }
                }
                // The node is removed once the storage deletes have been started, not after they
                // finish. Errors from either are not reported.
                dbRef.child("edits").child("edit" + id).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Removes the post from usersposts/<uid>posts and from posts, deletes its image under
     * "images/", and then its edits. All of these run in parallel without waiting for one another,
     * and the completion listeners ignore errors. A signed-in currentUser is required.
     */
    public void deletePost(String id, String img) {

        dbRef = FirebaseDatabase.getInstance().getReference();
        dbRef.child("usersposts").child(currentUser.getUid() + "posts").child(id).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

            }
        });
        dbRef.child("posts").child(id).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

            }
        });

        deleteStorageFile("images/" + img);

        deleteEdits(id);

    }

    /**
     * Hold the id and image file name of the post most recently deleted through rem.
     */
    String postId;
    String picPath;

    /**
     * Works only when connected; offline the tap does nothing. It takes the post from the row's
     * tags, removes it from the adapter and from the cached JSON by the row position, and then
     * deletes it on the server.
     */
    public void rem(View view) {
        InternetCheckTask internetCheckTask = new InternetCheckTask(Main5Activity.this);
        boolean isConnected = internetCheckTask.isConnected();

        if (isConnected) {
            dbRef = FirebaseDatabase.getInstance().getReference();
            RelativeLayout row = (RelativeLayout) view.getParent();
            ImageView img = (ImageView) row.getChildAt(0);

            HashMap<String, String> post = (HashMap<String, String>) img.getTag();

            picPath = post.get("pic");
            postId = post.get("postid");

            TextView positionView = (TextView) row.getChildAt(3);

            // The position tag is parsed to an int and used as an index. For example, a tag of "2"
            // removes the third row here and the third object from postsArray below, since both
            // were filled in the same order.
            postAdapter.typeTwoItems.remove(Integer.parseInt(positionView.getTag().toString()));
            postAdapter.notifyDataSetChanged();

            //update prefs
            try {
                // The cache is rewritten before the server deletes run, so the list also shows
                // without the post offline. Any failure here is only logged.
                if (postsArray != null && postsArray.length() > 0) {
                    postsArray.remove(Integer.parseInt(positionView.getTag().toString()));
                    prefsEditor.putString(getString(R.string.myposts),
                            postsArray.toString());
                    prefsEditor.apply();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            deletePost(postId, picPath);

        }

    }

    /**
     * Works only when connected and when the row has a post tag. It builds a deep link holding the
     * display name, user id, post id and picture URL, wraps it in a Firebase long dynamic link,
     * shortens it, then offers it through a share chooser and closes this screen.
     */
    public void sharelink(View view) {
        InternetCheckTask internetCheckTask = new InternetCheckTask(Main5Activity.this);
        boolean isConnected = internetCheckTask.isConnected();

        if (isConnected) {
            dbRef = FirebaseDatabase.getInstance().getReference();
            RelativeLayout row = (RelativeLayout) view.getParent();
            ImageView img = (ImageView) row.getChildAt(0);
            if (img.getTag() != null) {

                HashMap<String, String> post = (HashMap<String, String>) img.getTag();
                String picUrl = post.get("purl");

                String encodedUrl = null;

                try {
                    // The picture URL is encoded first so its own "?" and "&" can't split the deep
                    // link's query. The whole deep link is then encoded again so it fits inside
                    // the outer link= parameter. For example, "&" becomes "%26" and then "%2526".
                    picUrl = URLEncoder.encode(picUrl, "utf-8");

                    encodedUrl = "https://www.pumpkin.example/"
                            + currentUser.getDisplayName()
                            + "/?uid=" + currentUser.getUid()
                            + "&poid=" + post.get("postid")
                            + "&pic=" + picUrl;
                    encodedUrl = URLEncoder.encode(encodedUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // encodedUrl stays null only if UTF-8 encoding threw, in which case no link is
                // built.
                if (encodedUrl != null) {
                    loadingDialog = new ProgressDialog(this);
                    loadingDialog.setMessage("Loading...");
                    loadingDialog.show();

                    DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
                    linkBuilder.setLongLink(Uri.parse("https://pumpkin-links.example/?link=" + encodedUrl + "&apn=com.example.pumpkin"));


                    // Passing the activity ties the listener to its lifecycle, so it is removed
                    // when the activity stops.
                    linkBuilder.buildShortDynamicLink().addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    dynamicLinkUri = task.getResult().getShortLink();
                                    dynamicLinkPreviewUri = task.getResult().getPreviewLink();

                                    try {
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                        // The loading dialog is dismissed before the chooser
                                        // opens, so it doesn't stay over the share sheet.
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Edit my pic : " +
                                                dynamicLinkUri.toString());

                                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(Main5Activity.this,
                                                "No app found for sharing",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (Exception e) {
                                        Toast.makeText(Main5Activity.this,
                                                "No app found for sharing",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    // The activity finishes whether or not the chooser could
                                    // start, and the failed-task branch below finishes as well.
                                    finish();
                                }
                            } else {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Objects.requireNonNull(task.getException()).printStackTrace();
                                finish();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed task reaches this listener as well as the else branch of
                            // onComplete; here it is only logged.
                            e.printStackTrace();
                        }
                    });


                }


            }


        }


    }

}

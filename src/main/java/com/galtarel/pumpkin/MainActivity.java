/*
 * Runs the app's home screen: it signs the user in with FirebaseUI email sign-in, shows posts from
 * the Firebase Realtime Database in a two-column grid, and opens camera, gallery and AR-face
 * capture from a floating action menu. Loading runs from onCreate or the sign-in result into
 * loadHearts and then loadUserPosts, whose listener on the user's node picks either loadFeedPosts
 * (which also runs loadStreaks) or loadPostsFromPrefs, the JSON copy of the last feed kept in
 * shared preferences. Fields such as postList, postsArray, feedQuery and progressDialog are shared
 * by these asynchronous callbacks, so loadUserPosts resets them before loadFeedPosts appends.
 * Permission prompts use request codes 99, 90 and 70, and sign-in and pickers use codes that
 * onActivityResult matches branch by branch. Account deletion clears local caches and several
 * per-user database nodes, then deletes the Auth account and signs out.
 */
package com.galtarel.pumpkin;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.transition.Explode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtarel.pumpkin.arcore.augmentedfaces.AugmentedFacesActivity;
import com.galtarel.pumpkin.model.EditPost;
import com.galtarel.pumpkin.model.Message;
import com.galtarel.pumpkin.model.User;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    PostAdapter postAdapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    FloatingActionButton fab;
    RecyclerView recyclerView;
    /**
     * Request code sent with the FirebaseUI sign-in intent in startSignIn and matched first in
     * onActivityResult.
     */
    int signInRequestCode = 123;
    /**
     * Parsed from the hr preference by loadHearts; heartsArray is its "hearts" array, which hclick
     * appends to and writes back wrapped again as {"hearts": [...]}.
     */
    JSONObject heartsJson;
    JSONArray heartsArray;
    /**
     * JSON mirror of the loaded posts, stored under R.string.posts; loadUserPosts resets it and
     * loadFeedPosts appends one object per post with the same nine keys loadPostsFromPrefs later
     * reads back.
     */
    JSONArray postsArray;
    JSONArray streaksArray;
    /**
     * Streak list read from preferences by loadStreaksFromPrefs; removeStreak deletes matching
     * entries from it and rewrites the preference, while streaksArray collects streaks freshly
     * read from the database.
     */
    JSONArray cachedStreaks;
    SearchView searchView = null;
    /**
     * Request code for the image-capture intent started in openCameraIntent; its result opens
     * Main3Activity with currentPhotoPath.
     */
    int cameraRequestCode = 999;
    /**
     * Absolute path of the temp file handed to the camera app. It is saved under "filep" in
     * onSaveInstanceState because Android may recreate this activity while the camera app is in
     * front, and the result handler needs the path afterwards.
     */
    String currentPhotoPath;
    /**
     * Read from the user's nc value in loadUserPosts; a positive count makes onCreateOptionsMenu
     * show the bell item and starts notifications.
     */
    int notifCount = 0;
    /**
     * Read from the user's fc value; loadUserPosts compares it with the feedc preference to decide
     * whether to query the server or reuse cached posts.
     */
    int feedCount = 0;
    /**
     * Query that loadFeedPosts reads at call time, so callers assign it right before each call;
     * onActivityResult also reuses it for the new-user lookup.
     */
    Query feedQuery;
    AlertDialog.Builder usageGuideDialog;
    FirebaseUser currentUser;
    SwipeRefreshLayout swipeRefresh;
    ProgressDialog progressDialog;
    /**
     * Taken from the incoming intent's extras uid, poid and p by handleIncomingIntent;
     * sendFriendRequest and the granted branch for request code 90 both need all three to be
     * non-null.
     */
    String targetUid, postId, picUrl;
    /**
     * Author key and post id of the post being hearted, written by hclick and incrementHearts
     * before the database transactions start.
     */
    String currentUid;
    String currentPostId;
    String currentPostPic;
    /**
     * Rows for the grid adapter; loadUserPosts replaces it before issuing loads so that both
     * loadFeedPosts calls append into the same list.
     */
    ArrayList<HashMap<String, String>> postList;
    com.google.firebase.database.DatabaseReference database;
    String latestVersion;
    com.google.android.play.core.appupdate.AppUpdateManager inAppUpdateManager;
    private app.marker.GuideView showcaseView;
    /**
     * Mirrors AppPreferences.isFirstLaunch(). While true, the showcase guide pointing at the
     * camera button is shown again after the menu closes or a permission prompt is declined;
     * starting the camera, gallery or AR faces clears it.
     */
    private boolean pendingCameraAction = false;
    /**
     * Read by onBackPressed and by the close animation's end callback, which hides the menu rows
     * only if the menu has not been reopened meanwhile.
     */
    private boolean fabMenuOpen = false;
    /**
     * These menu views are looked up in onResume rather than onCreate, so openFabMenu and
     * closeFabMenu need at least one onResume to have run first.
     */
    private LinearLayout fabLayout1;
    private LinearLayout fabLayout2;
    private LinearLayout fabLayout3;
    private View fabBackgroundLayout;
    /**
     * Read inside the transaction handlers, which run later and can run more than once; it holds
     * the amount from the most recent incrementHearts call.
     */
    int heartsToAdd;
    /**
     * Taken from the user's frnds value. At zero, loadUserPosts reads the global posts node only
     * and incrementHearts also updates the global copy of the post.
     */
    int friendCount = 0;
    /**
     * Set once removeUserData has removed users/<uid>; the remove methods' callbacks then write
     * no counter there, which would bring the node back.
     */
    private boolean userRemoved = false;

    /**
     * Launches FirebaseUI with only the email provider and Smart Lock turned off; the outcome
     * arrives in onActivityResult under signInRequestCode.
     */
    private void startSignIn() {
        List<com.firebase.ui.auth.AuthUI.IdpConfig> providers = Arrays.asList(
                new com.firebase.ui.auth.AuthUI.IdpConfig.EmailBuilder().build()
        );

        // Create and launch sign-in intent
        startActivityForResult(
                com.firebase.ui.auth.AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.pumpkin)
                        .setTosUrl("https://pumpkin.example/new_toc.html")
                        .setPrivacyPolicyUrl("https://pumpkin.example/new_privacy_policy.html")
                        .setTheme(R.style.AppTheme)
                        .setIsSmartLockEnabled(false)
                        .build(),
                signInRequestCode);

    }

    /**
     * Clears local state: image loader and Glide caches, the app cache directory, and the user's
     * server noti node; the posts lists become "[]" and the feedc, nc and myp counters "0". The hr
     * hearts entry and the fu first-run flag are left as they are. currentUser must be set,
     * because removeNotiData dereferences it.
     */
    private void resetAccount() {
        new ImageLoader(MainActivity.this).clearCache();
        removeNotiData();
        postsArray = new JSONArray();
        streaksArray = new JSONArray();
        prefsEditor.putString(getString(R.string.posts), postsArray.toString());
        prefsEditor.putString(getString(R.string.streaks), streaksArray.toString());
        prefsEditor.putString(getString(R.string.feedc), "0");
        prefsEditor.putString(getString(R.string.nc), "0");
        prefsEditor.putString(getString(R.string.myp), "0");
        prefsEditor.putString(getString(R.string.myposts), postsArray.toString());
        prefsEditor.apply();
        clearCache(MainActivity.this);
        clearImageCache();
    }

    /**
     * Reverses openFabMenu: rotation(0) is absolute, so the button returns upright whatever
     * rotationBy turns it took, and all three rows slide back onto the button before being hidden.
     */
    private void closeFabMenu() {
        fabMenuOpen = false;
        fabBackgroundLayout.setVisibility(View.GONE);
        fab.animate().rotation(0);
        fabLayout1.animate().translationY(0);
        fabLayout2.animate().translationY(0);
        fabLayout3.animate().translationY(0);
        // A listener set on a view's ViewPropertyAnimator stays on that animator for later
        // animations, so it also fires when openFabMenu slides fabLayout3 out; the fabMenuOpen
        // checks inside keep an opening animation from hiding the rows.
        fabLayout3.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Rows become GONE only after the slide-back finishes, so they stay visible while
                // they move; if the user reopened the menu during the animation, nothing is
                // hidden.
                if (!fabMenuOpen) {
                    fabLayout1.setVisibility(View.GONE);
                    fabLayout2.setVisibility(View.GONE);
                    fabLayout3.setVisibility(View.GONE);
                    // On a first launch the guide is shown again once the menu is gone, so the
                    // user is pointed back to the camera button.
                    if (pendingCameraAction && showcaseView != null && !showcaseView.isShowing()) {
                        showcaseView.show();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled close leaves the rows' visibility untouched and only brings back the
                // guide when it is still pending.
                if (!fabMenuOpen) {
                    if (pendingCameraAction && showcaseView != null && !showcaseView.isShowing()) {
                        showcaseView.show();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Deletes depth first: every child is removed before its directory, since File.delete only
     * removes empty directories. It stops and returns false at the first child that fails, leaving
     * later siblings in place. Null input returns false. Example: dir holding a.txt and sub/b.txt
     * deletes a.txt, b.txt and sub (in whatever order list() gives), and finally dir.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;

        if (fileOrDirectory != null)
            return fileOrDirectory.delete();
        else
            return false;
    }

    /**
     * Deletes the Firebase Auth user. The outcome arrives asynchronously, so
     * showDeleteAccountDialog signs out without waiting for it. The catch block only sees
     * exceptions thrown while the request is being issued, not failures of the delete itself.
     */
    private void deleteAuthAccount() {
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                user.delete()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "User account deleted.");
                                }
                            }
                        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The class is compared exactly, so only a
                        // FirebaseAuthRecentLoginRequiredException itself (not a subclass) leads
                        // to the re-authentication prompt; any other failure is ignored.
                        if (e.getClass() == com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException.class) {
                            showReauthDialog();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Some Problem occurred while deleting account, Signing out ...", Toast.LENGTH_SHORT).show();
            signOut();
        }

    }

    /**
     * Removes this user's feed node. On success the user's nc is set to 0, as every remove method
     * here does unless removeUserData has already removed the user's node.
     */
    private void removeFeedData() {
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("feed")
                .child(currentUser.getUid() + "feed")
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });
    }

    /**
     * Removes friends/<uid>friends with the same completion handling as the other remove methods.
     */
    private void removeFriendsData() {
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("friends")
                .child(currentUser.getUid() + "friends")
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });
    }

    /**
     * Removes noti/<uid>noti. It is reached both from resetAccount and from the account deletion
     * sequence, so it runs twice during deletion.
     */
    private void removeNotiData() {
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("noti")
                .child(currentUser.getUid() + "noti")
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });
    }

    /**
     * Two steps: a persistent listener on usersposts/<uid>posts deletes images/<img> in Firebase
     * Storage for each post that names an image, and then the node itself is removed. Once the
     * removal lands, the listener fires again with no children, so its loop does nothing more.
     */
    private void removeUserPostsData() {
        try {
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("usersposts")
                    .child(currentUser.getUid() + "posts").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    for (com.google.firebase.database.DataSnapshot snapShot : dataSnapshot.getChildren()) {
                        // Each child has to map onto EditPost; getimg gives the Storage file name,
                        // and children without one are skipped.
                        String imgName = snapShot.getValue(EditPost.class).getimg();
                        if (imgName != null) {
                            deleteStoragePicture("images/" + imgName);
                        }
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

                }

            });
        } catch (Exception ignored) {
        }
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("usersposts")
                .child(currentUser.getUid() + "posts")
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });

    }

    /**
     * Sets the flag before the remove is issued, so this completion handler and any remove
     * callback arriving later skip the nc write that would recreate users/<uid>.
     */
    private void removeUserData() {
        userRemoved = true;
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("users")
                .child(currentUser.getUid())
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });
    }

    /**
     * Removes the whole streaks/<uid>streaks node; checkStreak removes single entries from the
     * same node.
     */
    private void removeStreaksData() {
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("streaks")
                .child(currentUser.getUid() + "streaks")
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError != null) {
                            System.err.println("There was an error removing from database " + firebaseError);
                        } else if (!userRemoved) {
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("nc").setValue(0);
                        }
                    }
                });
    }

    /**
     * Clears the first-launch flag in memory and in AppPreferences before leaving, so onResume
     * does not show the guide again when the user returns.
     */
    private void startArFaces() {
        pendingCameraAction = false;
        new AppPreferences(this).setFirstLaunch(false);
        Intent intent = new Intent(MainActivity.this, AugmentedFacesActivity.class);
        startActivity(intent);
    }

    /**
     * Creates a unique .jpg in the app's external Pictures directory and hands its content URI to
     * the camera app as EXTRA_OUTPUT. The camera writes the full image there instead of returning
     * a thumbnail.
     */
    private void openCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoFile = null;
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The name prefix is the app name, an underscore and the current millisecond time;
            // createTempFile adds its own random digits before the suffix, so two files never
            // share a name.
            photoFile = File.createTempFile(getString(R.string.app_name) + "_" + System.currentTimeMillis(), ".jpg", dir);
            currentPhotoPath = photoFile.getAbsolutePath();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }
        // The first-launch flag is cleared even if the file could not be created.
        pendingCameraAction = false;
        new AppPreferences(this).setFirstLaunch(false);
        // Without a file no camera is started and the user gets no message. The authority string
        // must equal the one the FileProvider is registered under, or getUriForFile throws
        // IllegalArgumentException.
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.example.pumpkin.fileprovider",
                    photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, cameraRequestCode);
        }
    }

    /**
     * Opens the system image picker; onActivityResult resolves the chosen image's path under code
     * 113 and passes it to Main3Activity.
     */
    private void openGalleryPicker() {
        pendingCameraAction = false;
        new AppPreferences(this).setFirstLaunch(false);
        Intent gallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, 113);
    }

    /**
     * Choosing yes restarts FirebaseUI sign-in, whose result goes through the normal sign-in
     * branch of onActivityResult. Cancelling only dismisses the dialog.
     */
    private void showReauthDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Need to re-authenticate")
                .setMessage("Since its very long time you logged-in, we need you to re-authenticate \nPlease Login again.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startSignIn();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }

    /**
     * On confirmation, local data is reset first, then removeUserData sets userRemoved before the
     * other per-user nodes are removed, so their callbacks do not write nc back into users/<uid>.
     * Every call is asynchronous, so the removals, the Auth deletion and the sign-out proceed
     * together rather than one after another.
     */
    private void showDeleteAccountDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete your account ? \nThis will delete all your activity and profile information. \n (If you want to delete your posts/edits, please delete them individually) ")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without a signed-in user the per-user paths cannot be built, so the user
                        // is asked to sign in again instead.
                        if (currentUser != null) {
                            resetAccount();
                            removeUserData();
                            removeUserPostsData();
                            removeFriendsData();
                            removeFeedData();
                            removeNotiData();
                            removeStreaksData();
                            deleteAuthAccount();
                            signOut();
                        } else {
                            showReauthDialog();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }

    /**
     * Makes the rows and the dimmed background visible before animating, then slides the three
     * rows up by three increasing dimension resources so they stack above the button. rotationBy
     * adds 180 degrees to the current angle.
     */
    private void openFabMenu() {
        fabMenuOpen = true;
        fabLayout1.setVisibility(View.VISIBLE);
        fabLayout2.setVisibility(View.VISIBLE);
        fabLayout3.setVisibility(View.VISIBLE);
        fabBackgroundLayout.setVisibility(View.VISIBLE);
        fab.animate().rotationBy(180);
        fabLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_65));
        fabLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_130));
        fabLayout3.animate().translationY(-getResources().getDimension(R.dimen.standard_195));
    }

    /**
     * On completion a new MainActivity is started, whose onCreate finds no current user and opens
     * sign-in; this instance is not finished there. If signOut throws while being called, the
     * activity finishes instead.
     */
    private void signOut() {
        try {
            com.firebase.ui.auth.AuthUI.getInstance().signOut(this)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            Toast.makeText(MainActivity.this, "Signed out", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
        } catch (Exception e) {
            Toast.makeText(this, "Some Problem occurred while signing out ...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Back first closes an open action menu; only a second press goes to the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (fabMenuOpen) {
            closeFabMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, or Android throws; the Explode exit
        // transition is what the makeSceneTransitionAnimation launches in this class play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Explode());
        }
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Play Core in-app update check: when an update is available and the immediate type is
        // allowed, the full-screen flow starts with request code 1234. Any other state does
        // nothing here.
        inAppUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
        inAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
            @Override
            public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo inAppUpdateInfo) {

                if (inAppUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (inAppUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            inAppUpdateManager.startUpdateFlowForResult(inAppUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 1234);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        fab = findViewById(R.id.fab);

        AppPreferences appPreferences = new AppPreferences(this);
        // Read before the guide is built so that the dismiss call in fab and the re-show calls in
        // the menu callbacks see the current first-launch state.
        pendingCameraAction = appPreferences.isFirstLaunch();

        // Builds the guide that points at the camera button; it is only built here, and onResume
        // decides whether to show it.
        app.marker.GuideView.Builder showcaseBuilder = new app.marker.GuideView.Builder(this);
        showcaseBuilder.setTitle("Welcome to " + getString(R.string.app_name));
        showcaseBuilder.setContentText("Click on Camera");
        showcaseBuilder.setTargetView(fab);
        showcaseBuilder.setPointerType(app.marker.EndMarker.arrow);
        showcaseBuilder.setContentTextSize(16);
        showcaseBuilder.setTitleTextSize(18);
        showcaseView = showcaseBuilder.build();

        recyclerView = findViewById(R.id.recycler_view);
        postAdapter = new PostAdapter(MainActivity.this);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(MainActivity.this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // A pull forces a reload: loadHearts(true) makes loadUserPosts query the server even when
        // the feed count has not grown. The swipe spinner stops at once because loadHearts shows
        // its own progress dialog.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHearts(true);
                swipeRefresh.setRefreshing(false);

            }
        });

        // Taps on a grid cell open Main2Activity. The cell must be a SquareLayout whose first
        // child is an ImageView tagged with the post's HashMap; cells whose image has no tag are
        // ignored.
        recyclerView.addOnItemTouchListener(new PostAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new PostAdapter.ItemClickListener() {
            @Override
            public void onClick(View view, int position) {

                View image = ((SquareLayout) view).getChildAt(0);
                if (((ImageView) image).getTag() != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> tagMap = (HashMap<String, String>) ((ImageView) image).getTag();
                    String uid = tagMap.get("uid");
                    String purl = tagMap.get("purl");
                    Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                    intent.putExtra("p", purl);
                    // The title extra t combines the two fields, e.g. un "sam" and title "beach"
                    // give "sam : beach"; pos is passed as the string form of the adapter
                    // position.
                    intent.putExtra("t", tagMap.get("un") + " : " + tagMap.get("title"));
                    intent.putExtra("imagePath", tagMap.get("imagePath"));
                    intent.putExtra("pid", tagMap.get("postid"));
                    intent.putExtra("prof", tagMap.get("prof"));
                    intent.putExtra("uid", uid);
                    intent.putExtra("pos", position + "");
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // When offline, the cached posts are shown straight away; the check task is executed
        // either way.
        final InternetCheckTask internetCheckObj = new InternetCheckTask(this);
        if (!internetCheckObj.isOnline()) {
            Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            loadPostsFromPrefs();
        }
        internetCheckObj.execute();

        // Built once here and shown on each help menu selection.
        usageGuideDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("App usage Guide")
                .setMessage("1. Search for your friends using search button on top right. \n" +
                        "2. When you open posts, swipe sideways to see edits and swipe up to see next posts. \n" +
                        "3. For Editing pics click on brush. \n" +
                        "4. Pressing on heart will give multiple hearts to posts you like. \n" +
                        "5. To see your posts click on avatar icon on top right. \n" +
                        "6. You can change profile picture from menu. \n" +
                        "7. You can see notifications and clear cache from menu. \n" +
                        "8. For any thoughts or queries click on Feedback to reach us.\n" +
                        "9. Please don't bully or hurt anyone, Just have fun :) \n")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info);

        try {
            currentUser = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Some Problem occurred while signing in ...", Toast.LENGTH_SHORT).show();
            startSignIn();
        }

        // Without a user the rest of setup is skipped, and it continues in onActivityResult after
        // sign-in.
        if (currentUser == null) {
            startSignIn();
        } else {
            database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
            initState(savedInstanceState);

            try {
                // An absent fu preference marks the first signed-in start on this install: the
                // posts lists are seeded as "[]", the counters as "0", and a hint about friend
                // search is shown once. The streaks preference is not seeded here.
                if (prefs.getString(getString(R.string.fu), null) == null) {
                    prefsEditor.putString(getString(R.string.fu), "yes");
                    postsArray = new JSONArray();
                    streaksArray = new JSONArray();
                    prefsEditor.putString(getString(R.string.posts), postsArray.toString());
                    prefsEditor.putString(getString(R.string.feedc), "0");
                    prefsEditor.putString(getString(R.string.nc), "0");
                    prefsEditor.putString(getString(R.string.myp), "0");
                    prefsEditor.putString(getString(R.string.myposts), postsArray.toString());
                    prefsEditor.apply();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Add Friends")
                            .setMessage("Search for your friends using search button on top right")
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_menu_search)
                            .show();

                }
            } catch (Exception e) {
                e.getMessage();
            }
            if (currentUser != null) {
                handleIncomingIntent();
                loadHearts(false);
            }

            // A persistent listener on the server's ver value; each change compares it with this
            // build's versionCode. The value must parse as an integer. Example: ver "42" with
            // versionCode 40 shows the update dialog, and ver "40" shows nothing.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("ver").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        latestVersion = dataSnapshot.getValue().toString();
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            if (Integer.parseInt(latestVersion) > pInfo.versionCode) {
                                //Update App
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Update App!!")
                                        .setMessage("Please update the app from Playstore to enjoy new features!!!")
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                }
            });
        }
    }

    /**
     * Expands the search field on creation and wires it to this activity's searchable
     * configuration. The notification item gets the bell icon and is forced visible only when
     * notifCount is positive; loadUserPosts calls invalidateOptionsMenu so the menu is rebuilt
     * after the count arrives.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconified(false);
        }

        MenuItem notifItem = menu.findItem(R.id.action_notif);
        if (notifCount > 0) {
            notifItem.setIcon(R.drawable.notifbell);
            notifItem.setVisible(true);
            notifItem.setEnabled(true);
            notifItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_my_prof:
                startActivity(new Intent(MainActivity.this, Main5Activity.class),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                break;
            // Picking a new profile picture needs storage write and camera permission. When either
            // is missing, the request uses code 90, whose granted branch only opens Main4Activity
            // when friend-request extras are set, so the picker is not opened from the permission
            // result.
            case R.id.action_chng_prof:
                if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Code 112 is matched in onActivityResult, which resolves the file path and
                    // passes it to Main6Activity.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 112);
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 90);
                }
                break;
            case R.id.action_del_acc:
                showDeleteAccountDialog();
                break;
            case R.id.action_rev:
                startActivity(new Intent(MainActivity.this, Main7Activity.class));
                break;
            case R.id.action_pp:
                try {
                    Intent ppintent = new Intent(Intent.ACTION_VIEW);
                    ppintent.setData(Uri.parse("https://pumpkin.example/new_privacy_policy.html"));
                    startActivity(Intent.createChooser(ppintent, "Choose one"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No app found for sharing", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No app found for sharing", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_help:
                usageGuideDialog.show();
                break;
            case R.id.action_notif:
                startActivity(new Intent(MainActivity.this, Notif.class));
                break;
            // The clear-cache item runs the same local reset used at the start of account
            // deletion, which also removes the user's server noti node.
            case R.id.action_cc:
                resetAccount();
                break;
            case R.id.action_spread:
                try {
                    Intent spreadintent = new Intent(Intent.ACTION_SEND);
                    spreadintent.setType("text/plain");
                    spreadintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    spreadintent.putExtra(Intent.EXTRA_TEXT,
                            "Add me on " + getString(R.string.app_name) + "\n" +
                                    "https://play.google.com/store/apps/details?id=com.example.pumpkin");
                    startActivity(Intent.createChooser(spreadintent, "Choose one"));
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No app found for sharing", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No app found for sharing", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Three request codes arrive here: 99 from the action button, 90 from profile change and
     * friend requests, 70 from AR faces. Only grantResults[0] is checked; every request in this
     * class lists WRITE_EXTERNAL_STORAGE first, so that entry reflects storage permission, not
     * camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 99) {
            if (grantResults.length > 0) {

                // Granting toggles the action menu, so a first press that needed permission still
                // ends with the menu open.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (!fabMenuOpen) {
                            openFabMenu();
                        } else {
                            closeFabMenu();
                        }
                    } catch (Exception ignored) {
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // A true rationale means the user declined without choosing never to be asked
                    // again, so an in-app explanation with a retry is shown; otherwise the system
                    // will not prompt any more and the dialog sends the user to the app's settings
                    // page.
                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {//insider app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The request is only repeated while camera or storage
                                        // permission is still missing.
                                        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 99);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declining the retry restores the first-launch guide, if
                                        // pending, so the user is pointed back at the camera
                                        // button.
                                        if (pendingCameraAction && showcaseView != null && !showcaseView.isShowing()) {
                                            showcaseView.show();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    } else {//setting app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("Camera and Storage permissions are required for smooth functioning of " + getString(R.string.app_name) +
                                        ".\nPlease provide necessary permissions from Settings.\n")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens this app's details page in system settings, built
                                        // from a package: URI with this package name.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        MainActivity.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    }
                }

            }
        }
        if (requestCode == 90) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The friend screen only opens when a friend-request intent supplied all three
                    // values; after a profile change request these are null and nothing opens.
                    if (targetUid != null && postId != null && picUrl != null) {
                        Intent friendIntent = new Intent(MainActivity.this, Main4Activity.class);
                        friendIntent.putExtra("uid", targetUid);
                        friendIntent.putExtra("pid", postId);
                        friendIntent.putExtra("pic", picUrl);
                        startActivity(friendIntent);
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//insider app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Permissions needed")
                                .setMessage("Please provide storage and camera access to " + getString(R.string.app_name) + " to enjoy the app :)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 90);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {//setting app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("Camera and Storage permissions are required for smooth functioning of " + getString(R.string.app_name) +
                                        ".\nPlease provide necessary permissions from Settings.\n")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        MainActivity.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    }
                }

            }
        }
        // Granting starts AR faces directly. The rationale dialogs for this code have no negative
        // button, so the guide comes back only when they are cancelled with back or an outside
        // tap.
        if (requestCode == 70) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startArFaces();
                    } catch (Exception ignored) {
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {//insider app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 70);
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        if (showcaseView != null && !showcaseView.isShowing()) {
                                            showcaseView.show();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    } else {//setting app dialog
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("Camera and Storage permissions are required for smooth functioning of " + getString(R.string.app_name) +
                                        ".\nPlease provide necessary permissions from Settings.\n")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        MainActivity.this.startActivity(intent);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        if (showcaseView != null && !showcaseView.isShowing()) {
                                            showcaseView.show();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    }
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Sign-in result. On success the user is read again, the new-user check is attached, the
        // first-launch AR path or a storage prompt follows, and then the same intent handling and
        // loading as onCreate's signed-in path runs.
        if (requestCode == signInRequestCode) {
            com.firebase.ui.auth.IdpResponse response = com.firebase.ui.auth.IdpResponse.fromResultIntent(resultData);

            if (resultCode == RESULT_OK) {
                Toast.makeText(MainActivity.this, "Successfully signed in. Welcome!", Toast.LENGTH_LONG).show();
                try {
                    currentUser = FirebaseAuth.getInstance().getCurrentUser();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Some Problem occurred while signing in ... Please try again", Toast.LENGTH_SHORT).show();
                    finish();
                }
                database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
                // Looks up the signed-in user's own node to tell new users apart
                feedQuery = database.child("users").orderByKey().startAt(this.currentUser.getUid()).endAt(this.currentUser.getUid() + "\uf8ff");

                feedQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        // No matching node marks a new account: the oldguy preference becomes
                        // "NewGuy", Main8Activity opens, and the user record is written with fc,
                        // nc, myp and privacy set to 0. The listener stays attached, so it runs
                        // again whenever the matched range changes.
                        if (dataSnapshot == null || !dataSnapshot.hasChildren()) {
                            prefsEditor.putString(getString(R.string.oldguy), "NewGuy");
                            prefsEditor.apply();
                            startActivity(new Intent(MainActivity.this, Main8Activity.class));
                            User user = new User(currentUser.getDisplayName(), currentUser.getEmail(), 0, currentUser.getUid(), currentUser.getUid() + ".jpg");
                            database.child("users").child(currentUser.getUid()).setValue(user);
                            database.child("users").child(currentUser.getUid()).child("fc").setValue(0);
                            database.child("users").child(currentUser.getUid()).child("nc").setValue(0);
                            database.child("users").child(currentUser.getUid()).child("myp").setValue(0);
                            database.child("users").child(currentUser.getUid()).child("privacy").setValue(0);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                    }
                });
                // On a first launch, signing in leads straight to AR faces when camera and storage
                // are granted, or else to a permission prompt with code 70, whose granted branch
                // starts AR faces.
                if (pendingCameraAction) {
                    pendingCameraAction = false;
                    if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 70);
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        if (showcaseView != null && !showcaseView.isShowing()) {
                                            showcaseView.show();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    } else {
                        startArFaces();
                    }
                } else {
                    // Outside a first launch only storage is checked, and the prompt uses code 90.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 90);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();
                    }
                }

                handleIncomingIntent();
                loadHearts(false);
            } else {
                // A null IdpResponse is what FirebaseUI returns when the user backs out of
                // sign-in. In every failure case the activity finishes.
                if (response == null) {
                    Log.e(TAG, "Sign-in cancelled: ");

                }
                Toast.makeText(this, "We couldn't sign you in. Please try again later.",
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }
        // Profile picture result: the image's file path is read from the MediaStore DATA column.
        // picturePath stays null when the cursor is empty or has no such column, and Main6Activity
        // is opened either way.
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                if (resultData != null) {
                    Uri selectedImage = resultData.getData();
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();

                    Intent profIntent = new Intent(MainActivity.this, Main6Activity.class);
                    profIntent.putExtra("prof", picturePath);
                    profIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    profIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    profIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(profIntent);
                }
            }
        }
        // The camera has written to the file created in openCameraIntent; after recreation the
        // path comes from the restored state.
        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent editIntent = new Intent(MainActivity.this, Main3Activity.class);
                editIntent.putExtra("data1", currentPhotoPath);
                startActivity(editIntent);
            }
        }
        // Gallery result: like code 112, it resolves the file path, but it also skips a null URI
        // or cursor, then hands the path to Main3Activity for editing.
        if (requestCode == 113) {
            if (resultCode == RESULT_OK) {
                if (resultData != null) {
                    Uri selectedImage = resultData.getData();
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};

                    if (selectedImage != null) {
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            Intent editIntent = new Intent(MainActivity.this, Main3Activity.class);
                            editIntent.putExtra("data1", picturePath);
                            startActivity(editIntent);
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so the photo path survives recreation while the camera app is in
        // front.
        outState.putString("filep", currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the photo path so the camera result branch can find the captured file.
        currentPhotoPath = savedInstanceState.getString("filep");
    }

    /**
     * Resumes an immediate update that is already in progress, re-reads the first-launch flag to
     * show or hide the guide, and binds the action menu views and the background tap that closes
     * the menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
            @Override
            public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo inAppUpdateInfo) {

                if (inAppUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        inAppUpdateManager.startUpdateFlowForResult(inAppUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 1234);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        AppPreferences appPreferences = new AppPreferences(MainActivity.this);
        pendingCameraAction = appPreferences.isFirstLaunch();

        if (pendingCameraAction) {
            if (showcaseView != null && !showcaseView.isShowing()) {
                showcaseView.show();
            }
        } else {
            if (showcaseView != null && showcaseView.isShowing()) {
                showcaseView.dismiss();
            }
        }

        fabLayout1 = findViewById(R.id.fabLayout1);
        fabLayout2 = findViewById(R.id.fabLayout2);
        fabLayout3 = findViewById(R.id.fabLayout3);
        fabBackgroundLayout = findViewById(R.id.fabBGLayout);
        fabBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFabMenu();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still showing when the activity is destroyed makes Android log a leaked window,
        // so the loading dialog is dismissed on stop.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, so the disk part
     * runs in ClearCacheTask.
     */
    void clearImageCache() {
        com.bumptech.glide.Glide.get(getApplicationContext()).clearMemory();

        new ClearCacheTask().execute();
    }

    /**
     * Deletes the whole cache directory tree, root included, through deleteRecursive; errors are
     * only printed.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one object from Firebase Storage; a failure is only printed and does not stop the
     * account deletion that calls this.
     */
    void deleteStoragePicture(String storagePicPath) {
        com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(storagePicPath).delete().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Picture Deleted Successfully
            }
        })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Persistent listener on users/<uid>; each change reruns the choice between server and cache.
     * Example: friendCount 3, stored feedc "5", fc 7 gives 5 < 7, so the feed and then the global
     * posts are queried. With fc 5 and no force, the cached posts are shown. With friendCount 0,
     * only global posts are queried.
     */
    void loadUserPosts(final boolean forceRef) {

        postsArray = new JSONArray();
        streaksArray = new JSONArray();
        database.child("users").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    try {
                        // frnds, nc and fc must all be present: a missing child gives a null
                        // value, the NullPointerException sets notifCount to 0, and values not yet
                        // parsed keep their earlier ones. The friend count reaches preferences
                        // before nc and fc are read.
                        friendCount = Integer.parseInt(dataSnapshot.child("frnds").getValue().toString());
                        prefsEditor.putString(getString(R.string.fc), String.valueOf(friendCount));
                        prefsEditor.apply();
                        notifCount = Integer.parseInt(dataSnapshot.child("nc").getValue().toString());
                        feedCount = Integer.parseInt(dataSnapshot.child("fc").getValue().toString());
                        if (notifCount > 0) {
                            NotificationEventReceiver.startNotifications(MainActivity.this);
                            invalidateOptionsMenu();
                        }
                    } catch (NullPointerException e) {
                        notifCount = 0;
                    }
                } else {
                    friendCount = 0;
                    notifCount = 0;
                    feedCount = 0;
                }
                // A fresh list per run, shared by both loadFeedPosts calls below so their results
                // add up in one grid.
                postList = new ArrayList<>();
                if (friendCount > 0) {
                    int oldFeedCount = Integer.parseInt(prefs.getString(getString(R.string.feedc), "0"));
                    if (oldFeedCount < feedCount || forceRef) {
                        // loadFeedPosts attaches its listener to feedQuery before it returns, so
                        // reassigning the field for the second call does not change the first
                        // query.
                        feedQuery = database.child("feed").child(currentUser.getUid() + "feed").orderByChild("/dattime");
                        loadFeedPosts();
                        feedQuery = database.child("posts").orderByChild("/dattime");
                        loadFeedPosts();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        loadPostsFromPrefs();
                    }
                } else {
                    feedQuery = database.child("posts").orderByChild("/dattime");
                    loadFeedPosts();
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Persistent listener on the user's streaks. A streak whose time is at least 259,200,000 ms (3
     * × 24 × 60 × 60 × 1000) old is deleted through checkStreak; the others are appended to
     * streaksArray. Example: time 1,000,000,000,000 expires from 1,000,259,200,000 onwards. A
     * missing time counts as 0, so such entries are deleted.
     */
    void loadStreaks() {
        database.child("streaks")
                .child(currentUser.getUid() + "streaks")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        int streakCounter = 0;
                        for (com.google.firebase.database.DataSnapshot snap : dataSnapshot.getChildren()) {
                            // time must be stored as a whole number, because the value is cast to
                            // Long.
                            Long timeStamp = (Long) snap.child("time").getValue();
                            if (timeStamp == null) {
                                timeStamp = 0L;
                            }
                            // Streaks older than three days are expired
                            if (System.currentTimeMillis() >= (timeStamp + 259200000L)) {
                                checkStreak(snap.getKey());
                            } else {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("streaks_uid", snap.getKey());
                                    object.put("scount", snap.child("count").getValue());
                                    object.put("time", timeStamp);
                                    streaksArray.put(object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                System.out.println("streaks uid: " + snap.getKey());
                                System.out.println("streaks: " + snap.getValue());
                                streakCounter++;
                            }
                            // The preference is written as soon as one live streak has been
                            // collected, and again after each later child; when no live streak is
                            // found, the stored list is left as it was.
                            if (streakCounter > 0) {
                                prefsEditor.putString(getString(R.string.streaks), streaksArray.toString());
                                prefsEditor.apply();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                    }
                });
    }

    /**
     * Leaves cachedStreaks null when the preference is absent or holds invalid JSON; removeStreak
     * then has nothing to prune.
     */
    void loadStreaksFromPrefs() {
        try {
            cachedStreaks = prefs.getString(getString(R.string.streaks), null) != null ?
                    new JSONArray(prefs.getString(getString(R.string.streaks), "")) : null;
        } catch (JSONException e) {
            cachedStreaks = null;
        }
    }


    /**
     * Ensures the hr preference holds valid hearts JSON, seeding a one-entry default when it is
     * absent or unparseable, then shows the loading dialog. Offline, the dialog is dismissed at
     * once; online, the cached streaks are read and loadUserPosts runs, and its callbacks or
     * loadPostsFromPrefs dismiss the dialog.
     */
    void loadHearts(boolean forceRefresh) {
        try {
            if (prefs.getString(getString(R.string.hr), null) != null) {
                heartsJson = new JSONObject(prefs.getString(getString(R.string.hr), null));
            } else {
                prefsEditor.putString(getString(R.string.hr), "{\"hearts\":[{\"pid\":\"vabc@xyz.example1492183468305.mp4\",\"purl\":\"vabc@xyz.example1492183468305.mp4\",\"hcount\":\"1\"}]}");
                prefsEditor.apply();
            }
            heartsJson = new JSONObject(prefs.getString(getString(R.string.hr), null));
            if (heartsJson != null) {
                heartsArray = heartsJson.getJSONArray("hearts");
            }
        } catch (Exception e) {
            e.printStackTrace();
            prefsEditor.putString(getString(R.string.hr), "{\"hearts\":[{\"pid\":\"vabc@xyz.example1492183468305.mp4\",\"purl\":\"vabc@xyz.example1492183468305.mp4\",\"hcount\":\"1\"}]}");
            prefsEditor.apply();
        }
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        final InternetCheckTask internetCheckObj = new InternetCheckTask(MainActivity.this);
        if (!internetCheckObj.isOnline()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            loadStreaksFromPrefs();
            loadUserPosts(forceRefresh);
        }
    }

    /**
     * Transaction on users/<friendUid>/nc, so concurrent increments from several devices are not
     * lost; the handler may be rerun with the current server value. A missing value becomes 1, an
     * existing one grows by 1, e.g. 4 becomes 5. The stored value must be a whole number because
     * of the Long cast.
     */
    public void incrementNotifCount(String friendUid) {
        if (currentUser != null) {
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(friendUid)
                    .child("nc")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(com.google.firebase.database.MutableData mutableData) {
                            if (mutableData.getValue() == null) {
                                mutableData.setValue(1);
                            } else {
                                mutableData.setValue((Long) mutableData.getValue() + 1);
                            }
                            return Transaction.success(mutableData);
                        }
                        @Override
                        public void onComplete(com.google.firebase.database.DatabaseError databaseError, boolean b, com.google.firebase.database.DataSnapshot dataSnapshot) {

                        }
                    });

        }
    }

    /**
     * Stores the arguments in fields the transaction handlers read. The copy under
     * usersposts/<uid>posts/<pid> is updated every time, and the global posts/<pid> copy only when
     * friendCount is zero or below. Example: hrts 10 and increaseBy 3 give 13; a missing hrts
     * becomes 1. A successful commit refreshes the grid.
     */
    public void incrementHearts(String imgUrl,String currentUid,int increaseBy) {
        if (currentUser != null) {
            currentPostId=imgUrl;
            this.currentUid=currentUid;
            heartsToAdd=increaseBy;
            if (friendCount <= 0) { //heart increase
                database.child("posts")
                        .child(currentPostId)
                        .child("hrts")
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result
                            doTransaction(com.google.firebase.database.MutableData mutableData) {
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);
                                } else {
                                    mutableData.setValue((Long) mutableData.getValue() + heartsToAdd); //increase value
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(com.google.firebase.database.DatabaseError databaseError, boolean committed, com.google.firebase.database.DataSnapshot dataSnapshot) {
                            }
                        });
            }
            database.child("usersposts")
                    .child(currentUid + "posts")
                    .child(currentPostId)
                    .child("hrts")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(com.google.firebase.database.MutableData mutableData) {
                            if (mutableData.getValue() == null) {
                                mutableData.setValue(1);
                            } else {
                                mutableData.setValue((Long) mutableData.getValue() + heartsToAdd); //increase value
                            }
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(com.google.firebase.database.DatabaseError databaseError, boolean committed, com.google.firebase.database.DataSnapshot dataSnapshot) {
                            if (databaseError != null) {
                                System.out.println("Hearts increment failed.");
                            } else {
                                postAdapter.notifyDataSetChanged();
                            }
                        }
                    });

        }
    }

    /**
     * Rebuilds the grid from the posts preference. Each entry must have all nine keys: getString
     * throws on a missing one, and the catch skips setPosts, so none of the cached posts are
     * shown.
     */
    void loadPostsFromPrefs() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            postList = new ArrayList<>();
            if (prefs.getString(getString(R.string.posts), null) != null) {
                postsArray = new JSONArray(prefs.getString(getString(R.string.posts), ""));
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject object = postsArray.getJSONObject(i);
                    if (object != null) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("time", object.getString("time"));
                        map.put("title", object.getString("title"));
                        map.put("un", object.getString("un"));
                        map.put("hearts", object.getString("hearts"));
                        map.put("prof", object.getString("prof"));
                        map.put("purl", object.getString("purl"));
                        map.put("uid", object.getString("uid"));
                        map.put("postid", object.getString("postid"));
                        map.put("imagePath", object.getString("imagePath"));
                        postList.add(map);
                    }
                }
                postAdapter.setPosts(postList);
                recyclerView.setAdapter(postAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-time read of feedQuery; each EditPost becomes an adapter map and a JSON object with the
     * same nine keys. JSONObject.put with a null value leaves the key out, so a post missing a
     * field is stored without that key.
     */
    void loadFeedPosts() {
        loadStreaks();
        feedQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                for (com.google.firebase.database.DataSnapshot snap : dataSnapshot.getChildren()) {
                    EditPost post = snap.getValue(EditPost.class);
                    if (post != null) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject object = new JSONObject();
                        map.put("time", String.valueOf(post.getdattime()));
                        map.put("title", post.getcap());
                        map.put("un", post.getun());
                        map.put("hearts", String.valueOf(post.getHrts()));
                        map.put("prof", post.getprof());
                        map.put("purl", post.getpurl());
                        map.put("uid", post.getuid());
                        map.put("postid", post.getpostid());
                        map.put("imagePath", post.getimg());
                        try {
                            object.put("time", String.valueOf(post.getdattime()));
                            object.put("title", post.getcap());
                            object.put("un", post.getun());
                            object.put("hearts", String.valueOf(post.getHrts()));
                            object.put("prof", post.getprof());
                            object.put("purl", post.getpurl());
                            object.put("uid", post.getuid());
                            object.put("postid", post.getpostid());
                            object.put("imagePath", post.getimg());
                            postsArray.put(object);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        postList.add(map);
                    }
                }
                // The cache is only overwritten when posts were found, so an empty result keeps
                // the last cached feed.
                if (postList.size() > 0) {
                    prefsEditor.putString(getString(R.string.posts), postsArray.toString());
                    prefsEditor.apply();
                }
                postAdapter.setPosts(postList);
                recyclerView.setAdapter(postAdapter);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // Written right after the query is issued, without waiting for it, so the next comparison
        // in loadUserPosts sees this feedCount. Example: fc 7 stored as feedc "7" means a later
        // unforced run with fc still 7 uses the cache.
        prefsEditor.putString(getString(R.string.feedc), String.valueOf(feedCount));
        prefsEditor.putString(getString(R.string.nc), String.valueOf(notifCount));
        prefsEditor.apply();
    }

    /**
     * Removes one expired streak from the server, and only after that succeeds removes it from the
     * cached list in preferences.
     */
    void checkStreak(final String uid) {
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        database.child("streaks")
                .child(currentUser.getUid() + "streaks")
                .child(uid)
                .removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(com.google.firebase.database.DatabaseError firebaseError, com.google.firebase.database.DatabaseReference firebase) {
                        if (firebaseError == null) {
                            removeStreak(uid);
                        }
                    }
                });
    }

    /**
     * Removes every cached entry whose streaks_uid matches; after a removal the next entry shifts
     * into index i, so i is stepped back to check it too. The preference is rewritten after each
     * removal.
     */
    void removeStreak(String streakUid) {
        try {
            if (cachedStreaks != null) {
                for (int i = 0; i < cachedStreaks.length(); i++) {
                    JSONObject streakObj = cachedStreaks.getJSONObject(i);
                    if (streakObj != null) {
                        if (streakObj.getString("streaks_uid").equals(streakUid)) {
                            cachedStreaks.remove(i);
                            i--;
                            prefsEditor.putString(getString(R.string.streaks), cachedStreaks.toString());
                            prefsEditor.apply();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A friend prompt appears only when the launching intent carries p, poid and uid together and
     * the uid is not the signed-in user's.
     */
    void handleIncomingIntent() {
        Intent intent = getIntent();
        picUrl = intent.getStringExtra("p");
        postId = intent.getStringExtra("poid");
        targetUid = intent.getStringExtra("uid");
        if (targetUid != null && postId != null && picUrl != null) {
            if (!targetUid.equals(currentUser.getUid())) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Add Friend")
                        .setMessage("Do you want to send a friend request?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendFriendRequest();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_menu_info_details)
                        .show();
            }
        }
    }

    /**
     * Writes the request under noti/<target>noti keyed by the sender's uid, so repeating a request
     * overwrites the earlier one rather than adding another. friendCount rises only locally; the
     * target's nc goes up through a transaction before the friend screen opens.
     */
    private void sendFriendRequest() {
        if (currentUser == null || targetUid == null || postId == null || picUrl == null) {
            return;
        }
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        String userPhotoStr = currentUser.getPhotoUrl() != null ? currentUser.getPhotoUrl().toString() : "";
        Message message = new Message(currentUser.getDisplayName() + " sent you a friend request",
                "fr", currentUser.getUid(), currentUser.getDisplayName(), currentUser.getEmail(), userPhotoStr, "unread");
        database.child("noti")
                .child(targetUid + "noti")
                .child(currentUser.getUid())
                .setValue(message);
        friendCount += 1;
        incrementNotifCount(targetUid);
        Intent friendIntent = new Intent(MainActivity.this, Main4Activity.class);
        friendIntent.putExtra("uid", targetUid);
        friendIntent.putExtra("pid", postId);
        friendIntent.putExtra("pic", picUrl);
        startActivity(friendIntent);
    }

    /**
     * Toggles the action menu when camera and storage are both granted, dismissing the
     * first-launch guide first. Otherwise it explains the need and requests permissions with code
     * 99, whose granted branch toggles the menu.
     */
    public void fab(View view) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (pendingCameraAction && showcaseView != null && showcaseView.isShowing()) {
                showcaseView.dismiss();
            }
            if (!fabMenuOpen) {
                openFabMenu();
            } else {
                closeFabMenu();
            }
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Need for Permissions")
                    .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                            "2. Also provide access to device storage for saving those pics.\n" +
                            "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 99);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (pendingCameraAction && showcaseView != null && !showcaseView.isShowing()) {
                                showcaseView.show();
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .show();
        }
    }

    /**
     * Relies on the row's child order: child 0 carries the author key as its tag, child 1 the post
     * id, child 2 the picture, child 4 the heart button.
     */
    public void hclick(View view) {
        RelativeLayout parentLay = (RelativeLayout) view.getParent();
        view = parentLay.getChildAt(0);
        currentUid = String.valueOf(((ImageView) view).getTag());
        view = parentLay.getChildAt(2);
        currentPostPic = String.valueOf(((ImageView) view).getTag());
        view = parentLay.getChildAt(4);
        ((ImageButton) view).setEnabled(false);
        ((ImageButton) view).setBackgroundResource(R.mipmap.hearts);
        currentPostId = ((TextView) parentLay.getChildAt(1)).getTag().toString();

        try {
            JSONObject object = new JSONObject();
            object.put("pid", currentPostId);
            object.put("purl", currentPostPic);
            object.put("hcount", "1");
            heartsArray.put(object);
            String dataFull = "{\"hearts\":" + heartsArray.toString() + "}";
            prefsEditor.putString(getString(R.string.hr), dataFull);
            prefsEditor.apply();
            if (currentPostId != null) {
                incrementHearts(currentPostId,currentUid,1);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens Main2Activity from a row's image, reading its values by child position: 0 author key,
     * 1 post id tag, 2 picture tag, 3 title text, 4 heart button whose tag becomes pos.
     */
    public void imgclick(View view) {
        RelativeLayout parentLay = (RelativeLayout) view.getParent();
        view = parentLay.getChildAt(0);
        String uid = String.valueOf(((ImageView) view).getTag());
        view = parentLay.getChildAt(2);
        String purl = String.valueOf(((ImageView) view).getTag());
        view = parentLay.getChildAt(4);
        ImageButton hButton = ((ImageButton) view);
        view = parentLay.getChildAt(3);
        TextView t = ((TextView) view);
        view = parentLay.getChildAt(1);
        TextView pidObj = ((TextView) view);
        Intent intent = new Intent(MainActivity.this, Main2Activity.class);
        intent.putExtra("p", purl);
        intent.putExtra("t", t.getText());
        intent.putExtra("pid", String.valueOf(pidObj.getTag()));
        intent.putExtra("uid", uid);
        intent.putExtra("pos", hButton.getTag().toString());
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
    }

    /**
     * Click handler that starts capture; it does not check permissions, since the menu it belongs
     * to only opens once fab has found them granted.
     */
    public void openCamera(View view) {
        openCameraIntent();
    }

    /**
     * Starts AR faces straight away, with no permission check of its own.
     */
    public void openARCamera(View view) {
        startArFaces();
    }

    public void openGallery(View view) {
        openGalleryPicker();
    }

    private void initState(Bundle savedInstanceState) {

    }

    /**
     * Clears Glide's disk cache on a background thread, as Glide requires; clearImageCache has
     * already cleared the memory cache on the main thread.
     */
    class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            com.bumptech.glide.Glide.get(getApplicationContext()).clearDiskCache();

            return null;
        }
    }

}

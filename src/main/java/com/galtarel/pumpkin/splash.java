/*
 * Launch screen that waits, then opens the intro screen with any deep-link data attached. On each
 * resume it reads the firstLaunchSplash preference, which is true when absent: if the flag is set
 * it plays a looping raw video on black, and otherwise it hides the video. It rebuilds the intro
 * intent and resolves a Firebase dynamic link into it. Only then does it start a thread that
 * sleeps 14 s or 1.8 s before navigating. On first launch, a 12 s handler asks for camera and
 * storage permissions, and the navigated flag decides which route actually starts the intro
 * screen.
 */
package com.galtarel.pumpkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class splash extends AppCompatActivity {

    /**
     * navigated is set by every route that starts the next screen, the splash thread's included,
     * and by the first-launch dialog. The splash thread checks it so it does not call
     * startActivity once another route or the dialog owns navigation.
     */
    private boolean firstLaunch = false, navigated = false;
    private VideoView videoView;
    private ImageView logoView;
    private TextView appNameView;
    private RelativeLayout rootLayout;
    /**
     * Rebuilt on every onResume and read by every route that leaves this screen, so a permission
     * result or dialog button relies on onResume having run first.
     */
    private Intent nextIntent;
    private SharedPreferences prefs;
    /**
     * Query values uid, poid and pic from the dynamic link; pic travels under the extra key p.
     */
    private String uid,poid,photoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hides the navigation and status bars; the system clears the hide-navigation flag on the
        // next user touch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_splash);

        // Default shared preferences, read on each resume for the first-launch flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        logoView = findViewById(R.id.splash_logo);
        appNameView = findViewById(R.id.splash_appName);
        videoView = findViewById(R.id.splash_myvideo);
        rootLayout= findViewById(R.id.splash_relativeLayout);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 77 is the request code passed by both permission requests in this class.
        if (requestCode == 77) {
            // An interrupted request delivers empty arrays, and nothing happens here in that case.
            if (grantResults.length > 0) {
                // Only the first result is read, which is WRITE_EXTERNAL_STORAGE in both requests,
                // so the camera result does not decide the branch.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        navigated = true;
                        startActivity(nextIntent);
                        finish();
                    } catch (Exception e) {
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    //User has disapproved
                    //show explanation and request again

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // The rationale check is false after the user picks don't ask again, which
                        // sends the flow to the settings dialog in the else branch; while it is
                        // true, this dialog can ask again.
                        new AlertDialog.Builder(this)
                                .setTitle("Need for Permissions")
                                .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                        "2. Also provide access to device storage for saving those pics.\n" +
                                        "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Re-checks before asking, since the state may have
                                        // changed while the dialog was open; if both permissions
                                        // are granted, this button does nothing further.
                                        if (ContextCompat.checkSelfPermission(splash.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(splash.this, new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                                                    77);
                                        }

                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining or cancelling moves on to the intro screen
                                        // without the permissions.
                                        navigated = true;
                                        startActivity(nextIntent);
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        navigated = true;
                                        startActivity(nextIntent);
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .show();

                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Need for Permissions")
                                .setMessage("Camera and Storage permissions are required for smooth functioning of " + getString(R.string.app_name) + ".\nPlease provide necessary permissions from Settings.\n")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this app's page in system settings;
                                        // FLAG_ACTIVITY_NEW_TASK launches it as its own task.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // This button neither navigates nor finishes: it hands
                                        // navigation back to the splash thread. When the user
                                        // returns, onResume runs again and restarts the whole
                                        // splash sequence.
                                        navigated = false;
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        navigated = true;
                                        startActivity(nextIntent);
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        navigated = true;
                                        startActivity(nextIntent);
                                        finish();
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
    protected void onResume() {
        super.onResume();

        // Assigns and tests in one step. The default true makes a missing preference count as a
        // first launch, and nothing in this class writes the preference.
        if(firstLaunch = prefs.getBoolean("firstLaunchSplash",true)){

            // An android.resource URI pointing at the raw video packaged with the app.
            Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frogsandwich);
            videoView.setVideoURI(path);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping keeps the video playing through the 14 s wait.
                    mp.setLooping(true);
                }
            });
            // start is called before preparation finishes; VideoView begins playback once the
            // video is prepared.
            videoView.start();

            // The logo and name stay hidden until the 12 s handler reveals them.
            appNameView.setVisibility(View.INVISIBLE);
            logoView.setVisibility(View.INVISIBLE);
            rootLayout.setBackgroundColor(Color.BLACK);

        }else{
            videoView.setVisibility(View.INVISIBLE);
        }
        // A fresh intent on every resume drops extras from an earlier pass; the dynamic-link
        // listener adds them again.
        nextIntent = new Intent(getApplicationContext(),intro.class);

        // Created here but started only from a dynamic-link listener, so its wait counts from when
        // link resolution ends.
        final Thread splashThread = new Thread(){

            @Override
            public void run() {
                try{
                    // On first launch the thread sleeps past the 12 s handler, which starts
                    // counting earlier. If that handler shows its dialog it sets navigated, and
                    // this thread then leaves navigation to the dialog's buttons.
                    if(firstLaunch) {
                        sleep(14000);
                    }else{
                        sleep(1800);
                    }
                    // Cleared only after the sleep, so the handler at 12 s still sees it as true.
                    if(firstLaunch){
                        firstLaunch = false;
                    }
                    if(!navigated){
                        navigated = true;
                        startActivity(nextIntent);
                        finish();
                    }
                }catch(Exception e){
                    if(!navigated){
                        startActivity(nextIntent);
                        finish();
                    }
                }
            }
        };

        // [START get_deep_link]
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    // Passing the activity scopes this listener to it, so the listener is removed
                    // when the activity stops.
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)

                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                uid = deepLink.getQueryParameter("uid");
                                poid = deepLink.getQueryParameter("poid");
                                photoUrl = deepLink.getQueryParameter("pic");
                                // Extras are added only when all three parameters are present, so
                                // a partial link leaves the intent without deep-link data.
                                if(uid != null && poid != null && photoUrl != null) {
                                    nextIntent.putExtra("uid", uid);
                                    nextIntent.putExtra("poid", poid);
                                    nextIntent.putExtra("p", photoUrl);
                                }
                            }
                        }

                        // Thread.start throws IllegalThreadStateException on a second start, and
                        // in that case the intro screen opens at once.
                        try{
                            splashThread.start();
                        }catch (Exception e){
                            startActivity(nextIntent);
                            finish();
                        }


                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(getString(R.string.app_name), "getDynamicLink:onFailure", e);

                        // A failed lookup clears any values kept from an earlier resume, then
                        // starts the wait as usual.
                        uid = null;
                        poid = null;
                        photoUrl = null;

                        try{
                            splashThread.start();

                        }catch (Exception ex){
                            startActivity(nextIntent);
                            finish();
                        }

                    }
                });
        // [END get_deep_link]

        Handler handler = new Handler();
        // The Handler is created on the main thread, so this runs there 12 s after onResume and
        // can touch views and show dialogs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field, which is still true at this point on a first launch.
                if(firstLaunch){
                    // The dialog appears if either camera or storage-write permission is missing.
                    if (ContextCompat.checkSelfPermission(splash.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        try {
                            new AlertDialog.Builder(splash.this)
                                    .setTitle("Need for Permissions")
                                    .setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n" +
                                            "2. Also provide access to device storage for saving those pics.\n" +
                                            "3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (ContextCompat.checkSelfPermission(splash.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(splash.this, new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                                                        77);
                                            } else {
                                                // Both permissions were granted meanwhile, so the
                                                // intro screen opens directly.
                                                try {
                                                    navigated = true;
                                                    startActivity(nextIntent);
                                                    finish();
                                                } catch (Exception e) {
                                                }
                                            }

                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            navigated = true;
                                            startActivity(nextIntent);
                                            finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            navigated = true;
                                            startActivity(nextIntent);
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_menu_info_details)
                                    .show();
                            // Set right after the dialog is shown, so the splash thread yields to
                            // the dialog's buttons; the yes path sets it again when it navigates.
                            navigated = true;
                        }catch(Exception e){
                            // show can throw if the activity window is no longer valid; the intro
                            // screen then opens at once.
                            startActivity(nextIntent);
                            finish();
                        }

                    }
                    // Shown on every first launch at 12 s, whether or not the permission dialog
                    // appeared.
                    appNameView.setVisibility(View.VISIBLE);
                    appNameView.setTextColor(Color.WHITE);
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }, 12000);
    }
}

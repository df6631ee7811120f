/*
 * Plays through posts full screen, advancing on swipes or when a 7.2-second countdown runs out,
 * and for each post also plays the edits stored under it in the realtime database. entries holds
 * the current post in slot 0 and its edits after it, and index points at the slot on screen. posts
 * with postPosition tracks which post of the cached list is shown. Every move loads a picture
 * through PictureLoader and then refreshes the controls through updateButtons and updateStreak;
 * the loader's completion restarts the countdown, whose finish moves to the next entry. Hearts and
 * smileys are counted while a button is held, saved to shared preferences and added to a server
 * count by a transaction. The screen also hands the picture to Main4Activity for editing, shares
 * it with a shortened link, and reports or deletes the post or edit on screen.
 */
package com.galtarel.pumpkin;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.transition.Explode;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galtarel.pumpkin.model.EditPost;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {

    /**
     * Slot 0 is the post being viewed and slots 1 onward are its edits, refilled by loadEdits;
     * index selects the slot on screen and must stay below entries.size().
     */
    ArrayList<HashMap<String, String>> entries;
    ImageView mainImage;
    ImageButton heartsButton, smileyButton, streakButton;
    ImageView editButton, removeButton, shareButton;
    TextView titleView, heartsCountView, smileyCountView, streakCountView, counterView;
    ProgressBar progressBar, loadingPanel;
    /**
     * heartsArray is the list read from the hr preference and rewritten there after each reaction;
     * posts is the cached post list that postPosition indexes; streaks is the list under the
     * streaks preference, or null when that is absent or unreadable.
     */
    JSONArray heartsArray, posts, streaks;
    JSONObject heartsJson, currentHeart;
    /**
     * The last successfully loaded bitmap, which edtclick and shareClick write out through
     * saveBitmapToFile.
     */
    Bitmap picture;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * timer drives auto-advance; heartTimer and smileyTimer count up while a reaction button is
     * held.
     */
    CountDownTimer timer, heartTimer, smileyTimer;
    AsyncTask loaderTask;
    Uri dynamicLink;
    /**
     * Milliseconds left on the auto-advance countdown, updated on every tick so that
     * startMainTimer(time) resumes where a pause left off; PictureLoader resets it to 7200 for
     * each new picture.
     */
    long time = 7200L;
    ProgressDialog progressDialog;
    /**
     * True while the post itself (slot 0) is shown and false on an edit; it decides whether
     * reports and deletions target the post or the edit.
     */
    boolean isOwnPost = true;
    int postPosition;
    /**
     * Set once a failed picture load has been queued again, so that a second failure moves on to
     * the next entry instead of retrying without end.
     */
    boolean retried = false;
    DatabaseReference databaseRef;
    /**
     * Kept so that loadEdits can detach the previous listener before it watches another post.
     */
    Query myRef;
    ValueEventListener editsListener;
    FirebaseUser currentUser;
    double heartsCount = 0, smileyCount = 0;
    /**
     * postId names the post whose edits are listed, while postKey is taken from the entry on
     * screen: the post id on a post switch, and the edit's postid value on an edit switch.
     */
    String title, url, postKey, postId, userId, countText, imagePath, profUrl;
    int index = 0, pendingCount;

    /**
     * Parses the streaks preference into streaks; a missing key or malformed JSON leaves streaks
     * null, which updateStreak treats as no streak for anyone.
     */
    void loadStreaks() {
        try {
            if (prefs.getString(getString(R.string.streaks), null) != null) {
                streaks = new JSONArray(prefs.getString(getString(R.string.streaks), ""));
            } else {
                streaks = null;
            }
        } catch (JSONException e1) {
            streaks = null;
        }
    }

    /**
     * Sharing is offered only for edits, so the post itself hides the button and disables it as
     * well.
     */
    public void hideShareButton() {
        shareButton.setVisibility(View.GONE);
        shareButton.setEnabled(false);
    }

    public void showShareButton() {
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setEnabled(true);
    }

    /**
     * Looks up profileId in streaks and shows the streak icon and count only while the stored time
     * plus three days (259,200,000 ms) is still ahead of now. For example, a record with time
     * 1,000 stays visible until the clock passes 259,201,000. An expired record for that profile
     * is removed from streaks, and the shortened list is written back to preferences at once.
     */
    void updateStreak(String profileId) {
        long expTime;
        long now;
        String streakCount = null;
        try {
            if (streaks != null) {
                for (int i = 0; i < streaks.length(); ++i) {
                    JSONObject temp = streaks.getJSONObject(i);
                    if (temp != null) {
                        expTime = 0L;
                        String expTimeStr = null;
                        // A record without time keeps expTime at 0, so it counts as expired when
                        // its profile is matched.
                        try {
                            expTimeStr = temp.getString("time");
                        } catch (JSONException ignored) {
                        }
                        if (expTimeStr != null) {
                            expTime = Long.parseLong(expTimeStr);
                        }
                        if (temp.getString("streaks_uid") != null && temp.getString("streaks_uid").equals(profileId)) {
                            now = System.currentTimeMillis();
                            if (now < expTime + 3 * 24 * 60 * 60 * 1000L) {
                                streakButton.setVisibility(View.VISIBLE);
                                streakCountView.setVisibility(View.VISIBLE);
                                streakCount = temp.getString("scount");
                                break;
                            } else {
                                // The expired record is dropped and the list saved with apply(),
                                // which writes to disk in the background.
                                streaks.remove(i);
                                prefsEditor.putString(getString(R.string.streaks), streaks.toString());
                                prefsEditor.apply();
                                streakButton.setVisibility(View.GONE);
                                streakCountView.setVisibility(View.GONE);
                            }
                        } else {
                            // Each record that doesn't match hides the icons, so the icons stay
                            // showing after the loop only when it breaks on a live match.
                            streakButton.setVisibility(View.GONE);
                            streakCountView.setVisibility(View.GONE);
                        }
                    } else {
                        streakButton.setVisibility(View.GONE);
                        streakCountView.setVisibility(View.GONE);
                    }
                }
            } else {
                streakButton.setVisibility(View.GONE);
                streakCountView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            streakButton.setVisibility(View.GONE);
            streakCountView.setVisibility(View.GONE);
            return;
        }
        // Only a streak that is still running shows its count
        if (streakCount == null)
            return;
        // Numeric counts are shortened by formatCount, so that 1500 shows as 1.5K; a value that
        // isn't a whole number is shown as stored.
        try {
            long temp = Long.parseLong(streakCount);
            streakCountView.setText(formatCount(temp));
        } catch (Exception e1) {
            streakCountView.setText(streakCount);
        }
    }

    /**
     * Sets every control for the entry on screen: url looks up a saved reaction, userId is the
     * entry's author and profileID is the entry's prof value. Later steps override earlier ones,
     * so the GIF check at the end can block the edit button that the author checks have just
     * enabled.
     */
    void updateButtons(String url, String userId, String profileID) {
        // The remove button appears only on an edit (isOwnPost false) while the field userId,
        // which holds the post's owner, is the signed-in user; the userId parameter plays no part
        // in this check.
        if (isOwnPost || !this.userId.equals(currentUser.getUid())) {
            removeButton.setEnabled(false);
            removeButton.setVisibility(View.INVISIBLE);
        } else {
            removeButton.setEnabled(true);
            removeButton.setVisibility(View.VISIBLE);
        }

        ImageView editButton1 = findViewById(R.id.overflow_menu);
        // The overflow menu that holds the report actions is hidden for this one author id and
        // shown for every other author.
        if (userId.equals("CMNUI83RQoVNN5RCP5DdrQ1neg72")) {
            editButton1.setEnabled(false);
            editButton1.setVisibility(View.INVISIBLE);
        } else {
            editButton1.setEnabled(true);
            editButton1.setVisibility(View.VISIBLE);
        }
        try {
            // A stored reaction whose purl equals url locks both buttons and shows its saved
            // counts, left blank for "0". When no record matches, the else branch run for the last
            // record leaves both buttons reset and enabled.
            if (heartsJson != null) {
                heartsArray = heartsJson.getJSONArray("hearts");
                for (int x = 0; x < heartsArray.length(); ++x) {
                    currentHeart = heartsArray.getJSONObject(x);
                    if (currentHeart.getString("purl").equals(url)) {
                        heartsButton.setBackgroundResource(R.mipmap.hearts);
                        heartsButton.setEnabled(false);
                        smileyButton.setBackgroundResource(R.mipmap.smiley);
                        smileyButton.setEnabled(false);
                        if (currentHeart.getString("hcount").equals("0"))
                            heartsCountView.setText("");
                        else
                            heartsCountView.setText(currentHeart.getString("hcount"));
                        if (currentHeart.getString("scount").equals("0"))
                            smileyCountView.setText("");
                        else
                            smileyCountView.setText(currentHeart.getString("scount"));
                        break;
                    } else {
                        heartsButton.setBackgroundResource(R.mipmap.dhearts);
                        heartsButton.setEnabled(true);
                        smileyButton.setBackgroundResource(R.mipmap.dsmiley);
                        smileyButton.setEnabled(true);
                        heartsCountView.setText("");
                        smileyCountView.setText("");
                    }
                }
            } else {
                heartsButton.setBackgroundResource(R.mipmap.dhearts);
                heartsButton.setEnabled(true);
                heartsCountView.setText("");
                smileyButton.setBackgroundResource(R.mipmap.dsmiley);
                smileyButton.setEnabled(true);
                smileyCountView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signed-in user's own entry can't be reacted to or edited: both reaction buttons are
        // drawn filled and disabled, and the edit button gets a block mark. API 23 and later draw
        // the mark as a foreground; older versions tint a circle red as the background.
        if (userId.equals(currentUser.getUid())) {
            heartsButton.setBackgroundResource(R.mipmap.hearts);
            heartsButton.setEnabled(false);
            smileyButton.setBackgroundResource(R.mipmap.smiley);
            smileyButton.setEnabled(false);
            editButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable dr = ContextCompat.getDrawable(this, R.drawable.ic_baseline_block_24);
                editButton.setForeground(dr);
            } else {
                final Drawable backgroundCircle = ViewUtils.getTintedDrawable(this, R.drawable.circle, Color.RED);
                editButton.setBackground(backgroundCircle);
            }
            editButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        } else if (profileID != null && profileID.equalsIgnoreCase("noedit")) {
            editButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable dr = ContextCompat.getDrawable(this, R.drawable.ic_baseline_block_24);
                editButton.setForeground(dr);
            } else {
                final Drawable backgroundCircle = ViewUtils.getTintedDrawable(this, R.drawable.circle, Color.RED);
                editButton.setBackground(backgroundCircle);
            }
            editButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the mark undoes a block drawn for an earlier entry, since the same views
            // are reused for every entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                editButton.setForeground(null);
            } else {
                editButton.setBackground(null);
            }
            editButton.setEnabled(true);
            editButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        }
        // An imagePath containing .gif blocks editing, whatever the branches above decided.
        if (imagePath != null && imagePath.contains(".gif")) {
            editButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Drawable dr = ContextCompat.getDrawable(this, R.drawable.ic_baseline_block_24);
                editButton.setForeground(dr);
            } else {
                final Drawable backgroundCircle = ViewUtils.getTintedDrawable(this, R.drawable.circle, Color.RED);
                editButton.setBackground(backgroundCircle);
            }
        }
    }

    /**
     * Pauses playback, writes the current bitmap to a file and opens Main4Activity with the
     * picture url, post id, owner id and saved path. Nothing happens until PictureLoader has set
     * picture, and a failed save shows a toast instead.
     */
    public void edtclick(View v) {
        if (picture != null) {
            loadingPanel.setVisibility(View.VISIBLE);
            if (timer != null)
                timer.cancel();
            String temp = saveBitmapToFile();
            if (temp != null) {
                final Intent i = new Intent(this, Main4Activity.class);
                i.putExtra("pic", url);
                i.putExtra("pid", postId);
                i.putExtra("uid", userId);
                i.putExtra("imgsvd", temp);
                startActivity(i);
            } else {
                Toast.makeText(this, "Problem saving image for editing", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Steps index back by one and shows that entry; moving back to slot 0 marks the post as the
     * one shown and hides sharing. Stepping below slot 0 restores index and moves to the previous
     * post instead, so index is never left negative.
     */
    void showPreviousEntry() {
        if (timer != null)
            timer.cancel();
        if (entries != null) {
            loadingPanel.setVisibility(View.INVISIBLE);
            --index;
            if (index >= 0) {
                final HashMap<String, String> entry = entries.get(index);
                titleView.setText(entry.get("un"));
                url = entry.get("purl");
                // The picture loads asynchronously; the fields set below are read by updateButtons
                // now and by the loader's completion later.
                loaderTask = new PictureLoader(this).execute(url);
                imagePath = entry.get("img");
                postKey = entry.get("postid");
                profUrl = entry.get("prof");
                counterView.setText(countText);
                counterView.setVisibility(View.VISIBLE);
                if (index == 0) {
                    isOwnPost = true;
                    hideShareButton();
                } else {
                    isOwnPost = false;
                    showShareButton();
                }
                updateButtons(url, Objects.requireNonNull(entry.get("uid")), profUrl);
                updateStreak(Objects.requireNonNull(entry.get("uid")));
            } else {
                ++index;
                showPreviousPost();
            }
        }
    }

    /**
     * Records a single heart for the current picture: it appends a record with hcount 1 to
     * heartsArray, stores the whole list under the hr preference wrapped as {"hearts": [...]}, and
     * adds 1 to the server count. The button is disabled first so that a second tap can't be
     * counted.
     */
    public void hrtclick(View v) {
        heartsButton.setEnabled(false);
        heartsButton.setBackgroundResource(R.mipmap.hearts);

        JSONObject heart = new JSONObject();
        try {
            heart.put("pid", postId);
            heart.put("purl", url);
            heart.put("hcount", "1");
            heartsArray.put(heart);
            String heartsText = "{\"hearts\":" + heartsArray.toString() + "}";
            prefsEditor.putString(getString(R.string.hr), heartsText);
            prefsEditor.apply();
            if (postId != null)
                incrementCount(postId, userId, "hrts", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the views, touch handlers and timers, reads the opening post from the intent extras
     * and starts loading its picture. Among the extras, p is the picture url, t the title, pid the
     * post id, uid the author, pos the post's slot in the cached list, and fromMyProf replaces the
     * cached list with an empty one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView, which is why this step
        // comes first; the explode animation plays as the screen opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Explode explode = new Explode();
            getWindow().setEnterTransition(explode);
        }
        setContentView(R.layout.activity_main2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        entries = new ArrayList<>();
        titleView = findViewById(R.id.textView2);
        heartsCountView = findViewById(R.id.heartscount);
        smileyCountView = findViewById(R.id.smileycount);
        counterView = findViewById(R.id.textView6);
        streakCountView = findViewById(R.id.streakcount);
        loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.horizontalProgress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        mainImage = findViewById(R.id.myimg);
        heartsButton = findViewById(R.id.hearts);
        smileyButton = findViewById(R.id.smiley);
        streakButton = findViewById(R.id.streak);
        editButton = findViewById(R.id.edt);
        removeButton = findViewById(R.id.remov);
        removeButton.setEnabled(false);
        removeButton.setVisibility(View.GONE);
        shareButton = findViewById(R.id.share);
        hideShareButton();
        // Without a connection the picture, both reaction buttons and the edit button are
        // disabled, and a disabled view receives no touch-listener calls, so no swipes or
        // reactions are taken.
        InternetCheckTask internetCheckTask = new InternetCheckTask(this);
        boolean isConnected = internetCheckTask.isConnected();
        if(!isConnected) {
            mainImage.setEnabled(false);
            heartsButton.setEnabled(false);
            smileyButton.setEnabled(false);
            editButton.setEnabled(false);
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
        // Swipes left and right move between the post and its edits, and swipes up and down move
        // between posts; a finger resting on the picture pauses the countdown, and lifting it
        // resumes from the time left.
        mainImage.setOnTouchListener(new SwipeTouchListener(Main2Activity.this) {
            @Override
            public void onTapStart() {
                super.onTapStart();
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                showNextEntry();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                showPreviousEntry();
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
                showNextPost();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                showPreviousPost();
            }

            @Override
            public void onTapEnd() {
                super.onTapEnd();
                startMainTimer(time);
            }
        });
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        databaseRef = FirebaseDatabase.getInstance().getReference();
        Intent intent = getIntent();
        url = intent.getStringExtra("p");
        profUrl = intent.getStringExtra("prof");
        title = intent.getStringExtra("t");
        postKey = postId = intent.getStringExtra("pid");
        userId = intent.getStringExtra("uid");
        imagePath = intent.getStringExtra("imagePath");
        boolean fromMyProfile = intent.getBooleanExtra("fromMyProf", false);
        // Without pos the picture stays disabled, so no swipes are taken; otherwise pos must parse
        // as an int.
        if (intent.getStringExtra("pos") == null) {
            mainImage.setEnabled(false);
        } else {
            postPosition = Integer.parseInt(intent.getStringExtra("pos"));
        }
        // Coming from the user's own profile, the cached list is replaced by an empty one, so
        // showNextPost and showPreviousPost finish the activity.
        try {
            if (!fromMyProfile) {
                final String temp = prefs.getString(getString(R.string.posts), null);
                posts = new JSONArray(temp);
            } else
                posts = new JSONArray();
        } catch (JSONException e1) {
            e1.printStackTrace();
            posts = new JSONArray();
        }
        // Slot 0 of entries is the post itself; loadEdits appends its edits after it.
        HashMap<String, String> entry = new HashMap<>();
        entry.put("purl", url);
        entry.put("un", title);
        entry.put("pid", postId);
        entry.put("uid", userId);
        entry.put("img", imagePath);
        entry.put("prof", profUrl);
        entries.add(entry);
        // The hr preference holds every saved reaction as {"hearts": [...]}. A first run seeds it
        // with a one-entry document so that the parse below finds a hearts array, and a parse
        // failure writes that default again.
        try {
            if (prefs.getString(getString(R.string.hr), null) == null) {
                prefsEditor.putString(getString(R.string.hr), "{\"hearts\":[{\"pid\":\"vuser@mail.example1492183468305.mp4\",\"purl\":\"vuser@mail.example1492183468305.mp4\",\"hcount\":\"1\",\"scount\":\"1\"}]}");
                prefsEditor.apply();
            } else {
                heartsJson = new JSONObject(prefs.getString(getString(R.string.hr), null));
            }
            heartsJson = new JSONObject(prefs.getString(getString(R.string.hr), null));
            if (heartsJson != null) {
                heartsArray = heartsJson.getJSONArray("hearts");
            }
        } catch (Exception e) {
            e.printStackTrace();
            prefsEditor.putString(getString(R.string.hr), "{\"hearts\":[{\"pid\":\"vuser@mail.example1492183468305.mp4\",\"purl\":\"vuser@mail.example1492183468305.mp4\",\"hcount\":\"1\",\"scount\":\"1\"}]}");
            prefsEditor.apply();
        }
        // The dialog must exist before the first PictureLoader starts, since the loader's
        // onPreExecute shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        loadStreaks();
        titleView.setText(title);
        loaderTask = new PictureLoader(this).execute(url);
        updateButtons(url, userId, profUrl);
        updateStreak(userId);
        loadEdits();
        // Holding the heart button adds one to heartsCount on each heartTimer tick and pauses
        // playback; releasing it stops the count, resumes playback and saves the result. For
        // example, a hold of about one second saves an hcount of about 5 locally and adds the same
        // amount to the server's hrts count.
        heartsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        heartsCount = 0;
                        heartsButton.setBackgroundResource(R.mipmap.hearts);
                        heartTimer.start();
                        if (timer != null)
                            timer.cancel();
                        return true;

                    case MotionEvent.ACTION_UP:
                        heartTimer.cancel();
                        startMainTimer(time);
                        // heartsCount only ever holds whole numbers, so Math.ceil leaves it
                        // unchanged; the saved record also carries the current smileyCount.
                        heartsCountView.setText(Integer.toString((int) Math.ceil(heartsCount)));
                        heartsButton.setEnabled(false);
                        JSONObject heart = new JSONObject();
                        try {
                            heart.put("pid", postId);
                            heart.put("purl", url);
                            heart.put("hcount", "" + (int) Math.ceil(heartsCount));
                            heart.put("scount", "" + (int) Math.ceil(smileyCount));
                            heartsArray.put(heart);
                            // Reading each element as an object throws when any stored entry isn't
                            // one, and that skips the save below.
                            for (int x = 0; x < heartsArray.length(); ++x) {
                                heartsArray.getJSONObject(x);
                            }
                            String heartsText = "{\"hearts\":" + heartsArray.toString() + "}";
                            prefsEditor.putString(getString(R.string.hr), heartsText);
                            prefsEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The server count is updated even when the local save above failed.
                        incrementCount(postId, userId, "hrts", ((int) Math.ceil(heartsCount)));
                        return true;
                }
                return false;
            }
        });

        // heartTimer is assigned after its listener is set, which works because touches arrive
        // only after onCreate has returned. It runs for 20 s at 200 ms a tick, so one hold adds at
        // most about 100; when it ends, the count simply stops growing.
        heartTimer = new CountDownTimer(20000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                heartsCount = heartsCount + 1;
                heartsCountView.setText(Integer.toString((int) Math.ceil(heartsCount)));
            }

            @Override
            public void onFinish() {

            }
        };

        // Works like the heart button but for smileys: holding counts on smileyTimer, and
        // releasing saves a record with scount and the current hcount and adds the count to the
        // server's smiley node.
        smileyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        smileyCount = 0;
                        smileyButton.setBackgroundResource(R.mipmap.smiley);
                        smileyTimer.start();
                        if (timer != null)
                            timer.cancel();
                        return true;

                    case MotionEvent.ACTION_UP:
                        smileyTimer.cancel();
                        startMainTimer(time);
                        smileyCountView.setText(Integer.toString((int) Math.ceil(smileyCount)));
                        smileyButton.setEnabled(false);
                        JSONObject heart = new JSONObject();
                        try {
                            heart.put("pid", postId);
                            heart.put("purl", url);
                            heart.put("scount", "" + (int) Math.ceil(smileyCount));
                            heart.put("hcount", "" + (int) Math.ceil(heartsCount));
                            heartsArray.put(heart);
                            for (int x = 0; x < heartsArray.length(); ++x) {
                                heartsArray.getJSONObject(x);
                            }
                            String heartsText = "{\"hearts\":" + heartsArray.toString() + "}";
                            prefsEditor.putString(getString(R.string.hr), heartsText);
                            prefsEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        incrementCount(postId, userId, "smiley", (int) Math.ceil(smileyCount));
                        return true;
                }
                return false;
            }
        });

        smileyTimer = new CountDownTimer(20000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                smileyCount = smileyCount + 1;
                smileyCountView.setText(Integer.toString((int) Math.ceil(smileyCount)));
            }

            @Override
            public void onFinish() {

            }
        };

        timer = new CountDownTimer(7200, 18) {
            @Override
            public void onTick(long millisUntilFinished) {
                time = millisUntilFinished;
                progressBar.setProgress(7200 - (int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (entries != null) {
                    if (index + 1 >= entries.size()) {
                        if (posts != null && (postPosition + 1 < posts.length())) {
                            showNextPost();
                        } else {
                            Main2Activity.this.finish();
                        }
                    } else {
                        showNextEntry();
                    }
                }
            }
        };
    }

    /**
     * Hides the loading panel that edtclick or shareFile may have shown before the activity was
     * recreated.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loadingPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the loading panel shown while leaving for the editor or the share sheet, and restarts
     * the countdown from the time left when it was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (loadingPanel != null)
            loadingPanel.setVisibility(View.INVISIBLE);
        startMainTimer(time);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dismisses the dialog so it isn't left on a destroyed window, and cancels any picture load
     * still running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();
        if (loaderTask != null)
            loaderTask.cancel(true);
    }

    /**
     * Stopping also cancels the countdown, so it can't advance posts while the screen is hidden;
     * onResume resumes it from time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();
        if (loaderTask != null)
            loaderTask.cancel(true);
        if (timer != null)
            timer.cancel();
    }

    /**
     * Shortens a count to one optional decimal place: 1500 becomes 1.5K, 2,340,000 becomes 2.3M
     * and 1000 becomes 1K. Values up to 999, values above 9,999,999,999 and negative values are
     * returned as plain digits.
     */
    public String formatCount(Long number) {
        final DecimalFormat myFormatter = new DecimalFormat(".#");
        String output;
        if ((number > 999) && (number <= 999999)) {
            double temp = number / (double) 1000;
            output = myFormatter.format(temp) + "K";
        } else if ((number > 999999) && (number <= 999999999)) {
            double temp = number / (double) 1000000;
            output = myFormatter.format((float) temp) + "M";
        } else if ((number > 999999999) && (number <= 9999999999L)) {
            double temp = number / (double) 1000000000;
            output = myFormatter.format((float) temp) + "B";
        } else
            output = "" + number;
        return output;
    }

    /**
     * Builds a path to a file that is not yet created, under the app's private files directory in
     * <app name>/<app name>_temp, named fileName plus the current millis plus extension. Both
     * folders are made if they are missing.
     */
    private String createTempPath(String fileName, String extension) {
        File tempDir;
        File appDir = new File(this.getFilesDir(), getString(R.string.app_name));
        if (!appDir.exists())
            appDir.mkdirs();

        tempDir = new File(appDir, getString(R.string.app_name) + "_temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        try {
            File fileToShare = new File(tempDir, fileName + System.currentTimeMillis() + extension);
            return fileToShare.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses where saveBitmapToFile writes. On Android 10 and later with saveToGallery false, the
     * only form called here, it returns a timestamped path from createTempPath. With saveToGallery
     * true, a MediaStore row is inserted under Pictures/<app name> and its DATA column is read
     * back as the path, with createTempPath as the fallback. Before Android 10 the file goes under
     * external storage in <app name>/<app name>_temp.
     */
    private String getSavePath(boolean saveToGallery) {
        String path = "";
        File tempDir;
        String fileName = this.getString(R.string.app_name) + "_" + userId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (saveToGallery) {
                ContentResolver resolver = this.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + getString(R.string.app_name));
                contentValues.put(MediaStore.MediaColumns.TITLE, fileName + System.currentTimeMillis());
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + System.currentTimeMillis() + ".png");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // DATE_ADDED is stored in seconds while DATE_TAKEN is in milliseconds, hence the
                // division by 1000.
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (imageUri != null) {
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};

                    Cursor cursor = resolver.query(imageUri,
                            filePathColumn, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        path = cursor.getString(columnIndex);
                        cursor.close();
                    } else {
                        path = createTempPath(fileName, ".png");
                    }
                } else {
                    path = createTempPath(fileName, ".png");
                }
            } else {
                path = createTempPath(fileName, ".png");
            }
        } else {
            path = Environment.getExternalStorageDirectory().toString();
            final File appDir = new File(path, getString(R.string.app_name));
            if (!appDir.exists())
                appDir.mkdirs();

            tempDir = new File(appDir, getString(R.string.app_name) + "_temp");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File fileToShare = new File(tempDir, fileName + ".png");
            int i = 0;
            // The name tries <app name>_<userId>.png, then the same name ending 1.png, 2.png and
            // so on, so an earlier save is never overwritten and saveBitmapToFile always gets a
            // free name.
            while (fileToShare.exists()) {
                i++;
                fileToShare = new File(tempDir, fileName + i + ".png");
            }
            path = fileToShare.getPath();
        }
        return path;
    }

    /**
     * Builds a link to this post carrying the sharer's name and uid, the post id and the picture
     * url, shortens it with Firebase Dynamic Links, and then calls shareFile. If shortening fails,
     * the file is still shared, only without link text. The picture url is encoded on its own and
     * again inside the whole link, so it stays one query value within the link parameter.
     */
    private void shareWithDynamicLink(final String path) {
        String encodedPic = null;
        dynamicLink = null;
        String encodedLink = null;
        try {
            encodedPic = URLEncoder.encode(url, "utf-8");
            encodedLink = URLEncoder.encode("https://www.app.example/" + currentUser.getDisplayName() + "/?uid=" + currentUser.getUid() + "&poid=" + postId + "&pic=" + encodedPic, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (encodedLink != null) {
            // The long link names the app package in apn so that the link opens this app on
            // Android.
            com.google.firebase.dynamiclinks.DynamicLink.Builder builder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink();
            builder.setLongLink(Uri.parse("https://links.app.example/?link=" + encodedLink + "&apn=com.galtarel.pumpkin"));
            builder.buildShortDynamicLink().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.dynamiclinks.ShortDynamicLink> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    dynamicLink = task.getResult().getShortLink();
                                    shareFile(path, dynamicLink);
                                }
                            } else {
                                task.getException().printStackTrace();
                                dynamicLink = null;
                                shareFile(path, null);
                            }
                        }
                    }
            ).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    dynamicLink = null;
                    shareFile(path, null);
                }
            });
        }
    }

    /**
     * Wraps the saved file in a content URI from the app's FileProvider and opens a chooser with
     * read permission granted. A null path, or any failure, restarts the countdown instead; on
     * success the countdown stays paused and the loading panel shows until onResume hides it.
     */
    private void shareFile(String path, Uri dLink) {
        if (path != null) {
            final File fileToShare = new File(path);
            try {
                // The authority must match the provider declared as <package>.fileprovider, and
                // the file must sit in a folder that provider exposes; otherwise getUriForFile
                // throws and the outer catch reports a sharing problem.
                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", fileToShare);
                if (contentUri != null) {
                    try {
                        Intent shareIntent = new Intent();
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        shareIntent.setType("image/jpeg");
                        if (dLink != null) {
                            shareIntent.setType("*/*");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Edit this pic : " + dLink.toString());
                        }
                        loadingPanel.setVisibility(View.VISIBLE);
                        if (shareIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(shareIntent, "Share Image with ...."));
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "No app found for sharing", Toast.LENGTH_SHORT).show();
                        startMainTimer(time);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Problem occurred while sharing", Toast.LENGTH_SHORT).show();
                startMainTimer(time);
            }
        } else {
            startMainTimer(time);
        }
    }

    /**
     * Pauses playback and saves the bitmap; a null path, from no picture or a failed write, still
     * passes through to shareFile, which then just restarts the countdown.
     */
    public void shareClick(View v) {
        if (timer != null)
            timer.cancel();
        String path = saveBitmapToFile();
        shareWithDynamicLink(path);
    }

    /**
     * Adds increment to usersposts/<userID>posts/<postID>/<count> in a transaction, so reactions
     * from several devices at once are not lost. The handler can run more than once if the value
     * changes underneath it. A missing node starts at increment; otherwise the stored Long grows,
     * so 4 plus 3 gives 7. The postId and userId fields are overwritten with the arguments, and
     * nothing is sent when no user is signed in.
     */
    public void incrementCount(String postID, String userID, final String count, final int increment) {
        if (currentUser != null) {
            postId = postID;
            userId = userID;
            pendingCount = increment;
            DatabaseReference temp = databaseRef.child("usersposts").child(userId + "posts").child(postId).child(count);
            temp.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(increment);
                    } else {
                        mutableData.setValue((Long) mutableData.getValue() + increment);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                }
            });
        }
    }

    /**
     * Moves to the post before postPosition in the cached list, clears entries down to that post
     * and reloads its picture, buttons, streak and edits. At the first post, or with an empty or
     * missing list, the activity closes instead; postPosition is stepped back first so that it
     * still names a valid slot.
     */
    void showPreviousPost() {
        if (timer != null) {
            timer.cancel();
        }
        loadingPanel.setVisibility(View.INVISIBLE);
        if (posts != null && posts.length() > 0) {
            --postPosition;
            if (postPosition >= 0) {
                try {
                    entries.clear();
                    countText = "0";
                    index = 0;
                    JSONObject obj = posts.getJSONObject(postPosition);
                    // Each cached post needs un, title, purl, postid, uid and imagePath; a missing
                    // one throws JSONException, which stops the switch at that point and hides the
                    // counter.
                    titleView.setText(obj.getString("un") + " : " + obj.getString("title"));
                    url = obj.getString("purl");
                    loaderTask = new PictureLoader(Main2Activity.this).execute(url);
                    postKey = obj.getString("postid");
                    postId = obj.getString("postid");
                    // prof is optional and becomes null when absent.
                    try {
                        profUrl = obj.getString("prof");
                    } catch (JSONException e1) {
                        profUrl = null;
                    }
                    userId = Objects.requireNonNull(obj.getString("uid"));
                    counterView.setText("");
                    counterView.setVisibility(View.INVISIBLE);
                    imagePath = obj.getString("imagePath");
                    HashMap<String, String> entry = new HashMap<>();
                    entry.put("purl", url);
                    entry.put("un", obj.getString("un"));
                    entry.put("pid", postId);
                    entry.put("prof", profUrl);
                    entry.put("uid", obj.getString("uid"));
                    entries.add(entry);
                    isOwnPost = true;
                    updateButtons(url, userId, profUrl);
                    updateStreak(userId);
                    hideShareButton();
                    // loadEdits moves its listener to the new postId, so edits of the previous
                    // post stop arriving.
                    loadEdits();
                } catch (JSONException e) {
                    e.printStackTrace();
                    counterView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    counterView.setVisibility(View.INVISIBLE);
                }
            } else {
                ++postPosition;
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Mirrors showPreviousPost in the other direction: with 5 cached posts and postPosition 4, it
     * steps to 5, finds no such slot, steps back to 4 and finishes.
     */
    void showNextPost() {
        if (timer != null) {
            timer.cancel();
        }
        loadingPanel.setVisibility(View.INVISIBLE);
        if (posts != null && posts.length() > 0) {
            ++postPosition;
            if (postPosition < posts.length()) {
                try {
                    entries.clear();
                    index = 0;
                    JSONObject obj = posts.getJSONObject(postPosition);
                    titleView.setText(obj.getString("un") + " : " + obj.getString("title"));
                    url = obj.getString("purl");
                    loaderTask = new PictureLoader(Main2Activity.this).execute(url);
                    postKey = obj.getString("postid");
                    postId = obj.getString("postid");
                    try {
                        profUrl = obj.getString("prof");
                    } catch (JSONException e1) {
                        profUrl = null;
                    }
                    userId = Objects.requireNonNull(obj.getString("uid"));
                    counterView.setText("");
                    counterView.setVisibility(View.INVISIBLE);
                    imagePath = obj.getString("imagePath");
                    HashMap<String, String> entry = new HashMap<>();
                    entry.put("purl", url);
                    entry.put("un", obj.getString("un"));
                    entry.put("pid", postId);
                    entry.put("prof", profUrl);
                    entry.put("uid", obj.getString("uid"));
                    entries.add(entry);
                    isOwnPost = true;
                    updateButtons(url, userId, profUrl);
                    updateStreak(userId);
                    hideShareButton();
                    loadEdits();
                } catch (JSONException e) {
                    e.printStackTrace();
                    counterView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    counterView.setVisibility(View.INVISIBLE);
                }
            } else {
                --postPosition;
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Deletes the edit on screen from the server, drops it from entries and shows the entry before
     * it; removing index 2 shows slot 1 next. The button is enabled only on an edit, so index is
     * at least 1 here, and the edits listener also rebuilds entries once the server change
     * arrives.
     */
    public void rem(View v) {
        deleteEdit();
        entries.remove(index);
        showPreviousEntry();
    }

    /**
     * Both report choices thank the user and pass deletePost the storage folder that matches what
     * is shown: images/ for the post, edits/ for an edit. Choosing either one pauses playback, and
     * deletePost restarts it.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (timer != null)
                    timer.cancel();
                switch (item.getItemId()) {
                    case R.id.report_sexual:
                        Toast.makeText(Main2Activity.this, "Thank you for reporting", Toast.LENGTH_SHORT).show();
                        if (isOwnPost)
                            deletePost("images/");
                        else
                            deletePost("edits/");
                        break;
                    case R.id.report_abusive:
                        Toast.makeText(Main2Activity.this, "Thank you for reporting", Toast.LENGTH_SHORT).show();
                        if (isOwnPost)
                            deletePost("images/");
                        else
                            deletePost("edits/");
                        break;
                }
                popup.dismiss();
                return false;
            }
        });
    }

    /**
     * Replaces any earlier edits listener with one on edits/edit<postId>, ordered by priority.
     * Each update trims entries back to slot 0 and appends every edit that maps to EditPost, so
     * entries follows the server; with three edits, entries holds four maps and the counter shows
     * 3.
     */
    void loadEdits() {
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // Removing the old listener first keeps edits of a previous post from being appended to
        // the current post's list.
        if (myRef != null && editsListener != null)
            myRef.removeEventListener(editsListener);
        myRef = databaseRef.child("edits").child("edit" + postId).orderByPriority();
        editsListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Trimming from the end keeps slot 0, the post itself, which the snapshot of edits
                // does not include.
                while (entries.size() > 1)
                    entries.remove(entries.size() - 1);

                for (DataSnapshot temp : dataSnapshot.getChildren()) {
                    final EditPost pht = temp.getValue(EditPost.class);
                    if (pht != null) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("un", pht.getun());
                        map.put("purl", pht.getpurl());
                        map.put("uid", pht.getuid());
                        map.put("img", pht.getimg());
                        map.put("postid", pht.getpostid());
                        map.put("prof", pht.getprof());
                        map.put("time", String.valueOf(pht.getdattime()));
                        entries.add(map);
                    }
                }
                if (entries.size() > 0) {
                    countText = "" + (entries.size() - 1);
                    counterView.setText(countText);
                    counterView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Removes the edit record edits/edit<postId>/<postKey> and, only after that succeeds, its
     * image at edits/<imagePath> in storage. imagePath is copied first because rem moves to
     * another entry, which changes the field, before the callback runs.
     */
    void deleteEdit() {
        databaseRef = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference ref = databaseRef.child("edits").child("edit" + postId).child(postKey);
        final String editImage = imagePath;
        ref.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    System.err.println("There was an error removing from database " + databaseError);
                } else {
                    final StorageReference picRef = FirebaseStorage.getInstance().getReference().child("edits/" + editImage);
                    picRef.delete().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void res) {
                            Toast.makeText(Main2Activity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles a report of the entry on screen, where path is the storage folder, images/ or
     * edits/. num and reportedPost are copied because postPosition and isOwnPost can change before
     * the callbacks run.
     */
    void deletePost(String path) {
        final int num = postPosition;
        final boolean reportedPost = isOwnPost;
        // Only the post's owner deletes it or its edits; another viewer's report leaves them on the server
        // and drops the post from the cached list alone.
        if (!userId.equals(currentUser.getUid())) {
            if (posts != null && reportedPost) {
                posts.remove(num);
                prefsEditor.putString(getString(R.string.posts), posts.toString());
                prefsEditor.apply();
            }
            startMainTimer(time);
            return;
        }
        // For the owner, the image at path plus imagePath is removed from storage. Success and
        // failure alike drop the post from the cached list when the post itself was reported, and
        // both restart the countdown.
        final StorageReference picRef = FirebaseStorage.getInstance().getReference().child(path.concat(imagePath));
        picRef.delete().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void res) {
                mainImage.setImageBitmap(null);
                if (posts != null && reportedPost) {
                    posts.remove(num);
                    prefsEditor.putString(getString(R.string.posts), posts.toString());
                    prefsEditor.apply();
                }
                startMainTimer(time);
            }
        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (posts != null && reportedPost) {
                    posts.remove(num);
                    prefsEditor.putString(getString(R.string.posts), posts.toString());
                    prefsEditor.apply();
                }
                startMainTimer(time);
            }
        });
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // The database removal runs alongside the storage delete without waiting for it: a post is
        // removed from both usersposts/<userId>posts and posts, and an edit from
        // edits/edit<postId>/<postKey>.
        if (isOwnPost) {
            final DatabaseReference ref = databaseRef.child("usersposts").child(userId + "posts").child(postId);
            ref.removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                }
            });
            final DatabaseReference post = databaseRef.child("posts").child(postId);
            post.removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                }
            });
        } else {
            if ((postId != null) && (postKey != null)) {
                final DatabaseReference ref2 = databaseRef.child("edits").child("edit" + postId).child(postKey);
                ref2.removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            System.err.println("There was an error removing from database " + databaseError);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes the loaded picture as PNG to the path from getSavePath(false) and returns that path,
     * or null when no picture is loaded or the write fails. A file already at that path is
     * returned without writing; PNG is lossless, so the quality of 90 has no effect.
     */
    public String saveBitmapToFile() {
        if (picture == null)
            return null;
        File file;
        String path = getSavePath(false);
        file = new File(path);
        if (!file.exists()) {
            try {
                FileOutputStream ostream = new FileOutputStream(file);
                picture.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                ostream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }
        }
        return path;
    }

    /**
     * Fetches one picture off the main thread with Glide and hands it to the activity. The
     * WeakReference keeps a pending load from holding on to a closed activity. After a success it
     * starts the countdown; after a failure it retries once, then shows the placeholder and moves
     * on.
     */
    static class PictureLoader extends AsyncTask<String, String, Bitmap> {

        private WeakReference<Main2Activity> activityRef;

        PictureLoader(Main2Activity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap input = null;
            try {
                URL urlConnection = new URL(url[0]);
                RequestBuilder<Bitmap> temp = Glide.with(activityRef.get()).asBitmap();
                temp.load(urlConnection);
                temp = temp.placeholder(R.drawable.troll);
                temp = temp.error(R.drawable.troll);
                // Glide's timeout is in milliseconds, so this allows 3600 ms per request.
                temp = temp.timeout(60*60);
                // submit().get() blocks this background thread until the bitmap is ready; a failed
                // load surfaces as ExecutionException and gives a null result.
                input = temp.submit().get();
            } catch (IOException e1) {
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            } catch (ExecutionException e3) {
                e3.printStackTrace();
                input = null;
            }
            return input;
        }

        /**
         * Shows the shared progress dialog unless an earlier load is already showing it, so
         * overlapping loads share one dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get().progressDialog != null && !activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Bitmap input) {
            super.onPostExecute(input);
            if (activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
            // A new picture restarts the countdown at the full 7200 ms; slot 0 slides in from the
            // bottom and edits from the side.
            if (input != null) {
                activityRef.get().picture = input;
                activityRef.get().mainImage.setImageBitmap(input);
                activityRef.get().retried = false;
                if (activityRef.get().index == 0) {
                    activityRef.get().mainImage.startAnimation(AnimationUtils.makeInChildBottomAnimation(activityRef.get()));
                } else {
                    activityRef.get().mainImage.startAnimation(AnimationUtils.makeInAnimation(activityRef.get(), false));
                }
                activityRef.get().time = 7200;
                activityRef.get().startMainTimer(activityRef.get().time);
            } else {
                // The retry is a new task for the url current now. retried is set only after
                // execute, which is enough because the new task's onPostExecute runs later on this
                // same main thread.
                if (!activityRef.get().retried) {
                    try {
                        if (activityRef.get().url != null) {
                            cancel(true);
                            activityRef.get().loaderTask = new PictureLoader(activityRef.get()).execute(activityRef.get().url);
                        }
                    } catch (IllegalStateException e1) {
                        activityRef.get().mainImage.setImageResource(R.drawable.troll);
                        activityRef.get().retried = false;
                        activityRef.get().showNextEntry();
                    } catch (Exception e) {
                        activityRef.get().mainImage.setImageResource(R.drawable.troll);
                        activityRef.get().retried = false;
                        activityRef.get().showNextEntry();
                    }
                    activityRef.get().retried = true;
                } else {
                    // A second failure shows the placeholder, resets retried for the next picture
                    // and advances, which can move to the next post or close the screen.
                    activityRef.get().mainImage.setImageResource(R.drawable.troll);
                    activityRef.get().retried = false;
                    activityRef.get().showNextEntry();
                }
            }
        }
    }

    /**
     * Replaces the countdown with one of remTime ms that ticks every 18 ms. Progress counts the
     * elapsed part of 7200, so resuming with 3000 ms left starts the bar near 4200. When it runs
     * out, it shows the next edit, or the next post once the last edit is passed, or closes the
     * screen after the last post.
     */
    public void startMainTimer(long remTime) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(remTime, 18) {
            @Override
            public void onTick(long millisUntilFinished) {
                time = millisUntilFinished;
                progressBar.setProgress(7200 - (int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (entries != null) {
                    // For example, with entries of size 3, index 1 moves to index 2; at index 2
                    // with postPosition 3 of 5 posts the next post opens, and at postPosition 4
                    // the activity finishes.
                    if (index + 1 >= entries.size()) {
                        if (posts != null && (postPosition + 1 < posts.length())) {
                            showNextPost();
                        } else {
                            Main2Activity.this.finish();
                        }
                    } else {
                        showNextEntry();
                    }
                }
            }
        };
        if (timer != null)
            timer.start();
    }

    /**
     * Steps index forward and shows that edit, marking it as not the post and offering sharing.
     * Past the last edit, index is stepped back and the next post is shown instead, so index stays
     * within entries.
     */
    void showNextEntry() {
        if (timer != null)
            timer.cancel();
        loadingPanel.setVisibility(View.INVISIBLE);
        if (entries != null) {
            ++index;
            if (index < entries.size()) {
                final HashMap<String, String> entry = entries.get(index);
                titleView.setText(entry.get("un"));
                url = entry.get("purl");
                loaderTask = new PictureLoader(this).execute(url);
                postKey = entry.get("postid");
                profUrl = entry.get("prof");
                isOwnPost = false;
                imagePath = entry.get("img");
                updateButtons(url, Objects.requireNonNull(entry.get("uid")), profUrl);
                updateStreak(Objects.requireNonNull(entry.get("uid")));
                counterView.setText(countText);
                counterView.setVisibility(View.VISIBLE);
                showShareButton();
            } else {
                --index;
                showNextPost();
            }
        }
    }
}

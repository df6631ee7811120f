/*
 * Collects a star rating and optional text from the signed-in user and stores them as a Review
 * under rev/<uid> in the Firebase Realtime Database. onCreate wires the views and stops early with
 * a toast when offline; otherwise it sets up the rating listener and the send button. Sending
 * builds a timestamp, shows a progress dialog and writes the review. The activity closes only
 * after the write succeeds, while a failure dismisses the dialog and leaves the form open for
 * another try.
 */
package com.galtarel.pumpkin;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galtarel.pumpkin.model.Review;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Main7Activity extends AppCompatActivity {
    public ProgressDialog progressDialog;
    public FirebaseUser currentUser;
    public RatingBar ratingBar;
    public DatabaseReference dbRef;
    public Review review;
    public EditText reviewText;
    /**
     * Last value reported by the rating listener; the send handler re-reads the bar before each
     * write, so this never outlives a click.
     */
    public float rating;

    /**
     * Closes the form without writing anything to the database.
     */
    public void canrev(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Feedback");
        }
        Button button = findViewById(R.id.sendrev);
        this.ratingBar = findViewById(R.id.ratingBar);
        this.reviewText = findViewById(R.id.reviews);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        InternetCheckTask internetCheckTask = new InternetCheckTask(this);
        // When offline the method returns here, so neither the rating listener nor the send
        // button's click handler is attached.
        if (!internetCheckTask.isConnected()) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        internetCheckTask.execute();
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Main7Activity.this.rating = rating;
            }
        });
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the bar directly, so the value sent matches what is shown even if the
                // change listener never fired.
                Main7Activity.this.rating = Main7Activity.this.ratingBar.getRating();
                Main7Activity.this.currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // A signed-out user gets no feedback; the click is simply ignored.
                if (Main7Activity.this.currentUser != null) {
                    String dateStamp = "";
                    // The date and a 12-hour time with an AM/PM marker are joined by one space. If
                    // formatting throws, the stamp becomes the raw epoch milliseconds, because
                    // dateStamp is still empty when the catch runs.
                    try {
                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                        dateStamp = new SimpleDateFormat("dd-MM-yyyy").format(date) + " " + sdf.format(date);
                    } catch (Exception e) {
                        dateStamp = dateStamp + System.currentTimeMillis();
                    }
                    Main7Activity.this.dbRef = FirebaseDatabase.getInstance().getReference();
                    Main7Activity.this.review = new Review(Main7Activity.this.rating, Main7Activity.this.reviewText.getText().toString(), dateStamp);
                    Main7Activity.this.progressDialog = new ProgressDialog(Main7Activity.this);
                    Main7Activity.this.progressDialog.show();
                    // setValue replaces whatever is stored at rev/<uid>, so each user keeps only
                    // their latest review.
                    Main7Activity.this.dbRef.child("rev").child(Main7Activity.this.currentUser.getUid()).setValue(Main7Activity.this.review).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(Main7Activity.this, "Review Sent", Toast.LENGTH_SHORT).show();
                            // The dialog is dismissed before finish() so it is not left attached
                            // to a closing activity.
                            Main7Activity.this.progressDialog.dismiss();
                            Main7Activity.this.finish();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(Main7Activity.this, "Review not sent", Toast.LENGTH_SHORT).show();
                            Main7Activity.this.progressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }
}

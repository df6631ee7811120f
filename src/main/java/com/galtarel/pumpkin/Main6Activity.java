/*
 * Previews a local picture file and, once the user confirms, makes it their profile picture.
 * onCreate decodes the path in "prof" into picture and closes the screen if that fails; "Set"
 * calls upload, which uploads through Main3Activity.uploadJpeg, stores the download URL under the
 * user's record and returns to Main5Activity.
 */
package com.galtarel.pumpkin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Shows the picture at the path in "prof"; "Set" makes it the user's profile picture, "Cancel"
 * leaves everything as it was.
 */
public class Main6Activity extends AppCompatActivity {
    ImageView profImage;
    /**
     * Decoded in onCreate and uploaded unchanged by upload.
     */
    Bitmap picture;
    ProgressDialog progressDialog;
    FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main6);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Profile picture");
        }
        profImage = findViewById(R.id.profImage);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Sampled down toward 512 by 512 pixels, so a large photo is never decoded at full size
        // for an avatar.
        picture = Main3Activity.decodeSampledFile(getIntent().getStringExtra("prof"), 512, 512);
        if (picture == null) {
            Toast.makeText(this, "Could not open the picture", Toast.LENGTH_SHORT).show();
            finish();
            // Returning before the buttons are wired means upload is never reachable with a null
            // picture.
            return;
        }
        profImage.setImageBitmap(picture);

        findViewById(R.id.cancelProf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.setProf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    /**
     * Uploads the picture to profilepics/<uid>.jpg and stores its download URL as users/<uid>/prof;
     * a failed upload writes nothing.
     */
    void upload() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");
        progressDialog.show();
        // The object name is fixed per user, so a new profile picture replaces the previous one at
        // the same path.
        Main3Activity.uploadJpeg(picture, "profilepics/" + currentUser.getUid() + ".jpg").addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // Written only after the download URL is known; the write itself is not awaited
                // before leaving.
                FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid())
                        .child("prof").setValue(uri.toString());
                progressDialog.dismiss();
                Toast.makeText(Main6Activity.this, "Profile picture updated", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(Main6Activity.this, Main5Activity.class);
                // With CLEAR_TOP, an existing Main5Activity in the back stack is brought forward
                // and the activities above it are closed.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(Main6Activity.this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

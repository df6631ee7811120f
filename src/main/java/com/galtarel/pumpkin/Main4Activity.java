package com.galtarel.pumpkin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtarel.pumpkin.model.EditPost;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

/**
 * The editor on someone's post ("pid", owned by "uid"): shows the picture saved by the viewer
 * ("imgsvd") or else the post's own ("pic"), and saves the result as an edit of that post.
 */
public class Main4Activity extends Main3Activity {
    String postId;
    String ownerUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Edit");
        }
        postId = getIntent().getStringExtra("pid");
        ownerUid = getIntent().getStringExtra("uid");
        caption.setVisibility(View.GONE);
        saveButton.setText("Save");
    }

    @Override
    void loadPicture() {
        String saved = getIntent().getStringExtra("imgsvd");
        if (saved != null) {
            showPicture(decodeSampledFile(saved,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels));
        } else {
            Glide.with(this).asBitmap().load(getIntent().getStringExtra("pic")).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    showPicture(resource);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    showPicture(null);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
    }

    @Override
    String storagePath(String img) {
        return "edits/" + img;
    }

    /**
     * Adds the edit under the post's edits, raises the post's edit count and, on someone else's
     * post, the streak with its owner; then returns to the viewer.
     */
    @Override
    void publish(String img, String purl, DataSnapshot user) {
        String uid = currentUser.getUid();
        DatabaseReference editRef = database.child("edits").child("edit" + postId).push();
        editRef.setValue(new EditPost("", userName, uid, profUrl, purl, img, editRef.getKey(),
                -System.currentTimeMillis(), 0, 0));
        increment(database.child("usersposts").child(ownerUid + "posts").child(postId).child("ecount"));
        if (!uid.equals(ownerUid)) {
            DatabaseReference streak = database.child("streaks").child(uid + "streaks").child(ownerUid);
            streak.child("time").setValue(System.currentTimeMillis());
            increment(streak.child("count"));
        }
        progressDialog.dismiss();
        finish();
    }
}

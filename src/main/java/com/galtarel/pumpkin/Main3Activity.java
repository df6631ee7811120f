/*
 * Lets the user lay text bubbles and picked stickers over a picture in a pinch-zoomable layout,
 * then flattens it into one JPEG and publishes it. onCreate binds the views, wires the buttons and
 * calls loadPicture; addTextCell and addImageCell put cells into cellFrame. save hides the cells'
 * controls, draws zoomLayout into a bitmap and uploads it with uploadJpeg, then reads the user's
 * record and hands off to publish, which writes to the database and ends in showFeed. loadPicture,
 * storagePath and publish are the hooks Main4Activity overrides; selectedCell is shared between
 * each bubble's touch override and the Font button.
 */
package com.galtarel.pumpkin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galtarel.pumpkin.model.EditPost;
import com.galtarel.pumpkin.model.FontPicker;
import com.galtarel.pumpkin.utils.ZoomScaleListener;
import com.galtarel.pumpkin.utils.ZoomableRelativeLayout;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The editor: a picture with text bubbles and stickers on it, pinch-zoomed. Here it makes a new
 * post from the picture file in "data1"; Main4Activity reuses it for an edit of a post.
 */
public class Main3Activity extends AppCompatActivity {
    /**
     * Matched in onActivityResult so that only the sticker picker's result adds a sticker; results
     * with any other code are ignored there.
     */
    int stickerRequestCode = 114;
    ZoomableRelativeLayout zoomLayout;
    ImageView editImage;
    FrameLayout cellFrame;
    EditText bubbleText;
    EditText caption;
    Button saveButton;
    ScaleGestureDetector scaleDetector;
    FontPicker fontPicker;
    /**
     * The bubble "Font" restyles: the last one added or touched.
     */
    TextCell selectedCell;
    /**
     * Created in save, then dismissed by either failure listener, by showFeed, or by an overriding
     * publish, so these all assume save has already run.
     */
    ProgressDialog progressDialog;
    FirebaseUser currentUser;
    DatabaseReference database;
    /**
     * userName and profUrl are filled from the user's record in save just before publish copies
     * them into the post.
     */
    String userName;
    String profUrl;

    /**
     * Decodes the file at path, sampled down to about the given size; null if it can't be read.
     */
    static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        // A missing extra gives a null path, which returns null with no decode; showPicture then
        // closes the editor.
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ViewUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Null when the file is missing or not a decodable image.
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("New post");
        }
        zoomLayout = findViewById(R.id.zoomLayout);
        editImage = findViewById(R.id.editImage);
        cellFrame = findViewById(R.id.cellFrame);
        bubbleText = findViewById(R.id.bubbleText);
        caption = findViewById(R.id.caption);
        saveButton = findViewById(R.id.saveEdit);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance().getReference();
        fontPicker = new FontPicker();

        // Touches the cells don't take reach the layout and drive the pinch zoom.
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener(zoomLayout));
        // Returning true claims the ACTION_DOWN, so the later MOVE and UP events of the gesture
        // keep arriving and the detector can see the whole pinch.
        zoomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });

        findViewById(R.id.addText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextCell(bubbleText.getText().toString());
            }
        });
        findViewById(R.id.addFont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until the first bubble is added, since only addTextCell and a touch on a
                // bubble set it.
                if (selectedCell != null) {
                    selectedCell.setstyleNew(fontPicker.getNextfont());
                } else {
                    Toast.makeText(Main3Activity.this, "Add a text first", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.addSticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker over the device's images; the chosen item comes back in
                // onActivityResult under stickerRequestCode.
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pick, stickerRequestCode);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Called last because showPicture writes editImage, which must already be bound. In
        // Main4Activity the override also runs here, before its own onCreate sets postId.
        loadPicture();
    }

    /**
     * Shows the picture file from "data1".
     */
    void loadPicture() {
        // The target size is the screen in pixels, so a large photo is sampled down instead of
        // being decoded at full size.
        showPicture(decodeSampledFile(getIntent().getStringExtra("data1"),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels));
    }

    /**
     * A picture that could not be read closes the editor.
     */
    void showPicture(Bitmap picture) {
        if (picture == null) {
            Toast.makeText(this, "Could not open the picture", Toast.LENGTH_SHORT).show();
            // Closing the editor and returning keeps editImage from being given a null bitmap.
            finish();
            return;
        }
        editImage.setImageBitmap(picture);
    }

    /**
     * Adds a speech bubble with the text and selects it; an empty text adds nothing.
     */
    void addTextCell(String text) {
        // Trimming makes a text of only spaces count as empty, so no blank bubble is added.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, "Type some text first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any ACTION_DOWN inside the bubble, including on its handles, selects it before the touch
        // is passed on, so Font restyles the bubble touched last.
        final TextCell cell = new TextCell(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    selectedCell = this;
                return super.dispatchTouchEvent(event);
            }
        };
        cell.setStyledText(text, null);
        cell.setBackground(R.drawable.rbubble);
        cell.setupFlipToggle();
        cellFrame.addView(cell);
        cell.applyDefaultLayout();
        // A new bubble becomes the selection even if another was touched earlier.
        selectedCell = cell;
        // Clears the input and hides the keyboard so the next bubble starts from an empty box.
        bubbleText.setText("");
        ViewUtils.hideKeyboard(this);
    }

    /**
     * Adds the picture as a sticker, softened at its edges by ImageMaskHelper.
     */
    void addImageCell(Bitmap sticker) {
        Bitmap masked = new ImageMaskHelper(this, sticker).buildMaskedImage();
        ImageCell cell = new ImageCell(this);
        cell.getMainView();
        // When masking gives no bitmap, the unmasked sticker is used instead.
        cell.setImageBitmap(masked != null ? masked : sticker);
        cellFrame.addView(cell);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data URI, adds nothing.
        if (requestCode == stickerRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap sticker = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // decodeStream gives null for content that is not an image, which falls through to
                // the toast below.
                sticker = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (sticker != null) {
                addImageCell(sticker);
            } else {
                Toast.makeText(this, "Could not open the picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the picture as a JPEG to Storage at path; the task gives its download URL.
     */
    static Task<Uri> uploadJpeg(Bitmap picture, String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes at quality 90 into memory; putBytes then uploads the whole byte array in one
        // request.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        return ref.putBytes(out.toByteArray()).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing makes the returned task fail with the upload's own exception, so
                // getDownloadUrl is only asked for after a successful upload.
                if (!task.isSuccessful())
                    throw task.getException();
                return ref.getDownloadUrl();
            }
        });
    }

    /**
     * Storage path of the saved picture: a post's goes under images/.
     */
    String storagePath(String img) {
        // Main4Activity overrides this to put edits under edits/ instead.
        return "images/" + img;
    }

    /**
     * Draws the picture with its cells, controls hidden, into one JPEG and uploads it; once its
     * download URL is known the user's record is read and publish writes the rest.
     */
    void save() {
        for (int i = 0; i < cellFrame.getChildCount(); i++) {
            View child = cellFrame.getChildAt(i);
            // Hiding each cell's controls first keeps the handles out of the flattened picture.
            if (child instanceof CellView)
                ((CellView) child).setControlItemsHidden(true);
        }
        // The bitmap matches zoomLayout's current size in pixels; draw renders the layout and all
        // its children, picture and cells alike, into it.
        Bitmap picture = Bitmap.createBitmap(zoomLayout.getWidth(), zoomLayout.getHeight(), Bitmap.Config.ARGB_8888);
        zoomLayout.draw(new Canvas(picture));

        // The uid followed by the current time in milliseconds, e.g. uid "abc" at 1234 gives
        // "abc1234.jpg", so one user's saves get distinct names.
        final String img = currentUser.getUid() + System.currentTimeMillis() + ".jpg";
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");
        progressDialog.show();
        uploadJpeg(picture, storagePath(img)).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(final Uri uri) {
                // Read once, after the upload, because the post needs the user's name, profile
                // picture and privacy.
                database.child("users").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot user) {
                        userName = user.child("name").getValue(String.class);
                        // A record with no name falls back to the account's display name.
                        if (userName == null)
                            userName = currentUser.getDisplayName();
                        profUrl = user.child("prof").getValue(String.class);
                        // The whole snapshot is passed so publish can read the privacy field from
                        // it.
                        publish(img, uri.toString(), user);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(Main3Activity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(Main3Activity.this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the post to the user's posts, to the public posts unless the user is private, else to
     * each friend's feed; raises each friend's feed count and the user's post count, then shows
     * the feed.
     */
    void publish(String img, String purl, DataSnapshot user) {
        final String uid = currentUser.getUid();
        // push() only makes a new unique key on the client; the same key is used in every location
        // below, so all copies of the post share one id.
        final String postid = database.child("usersposts").child(uid + "posts").push().getKey();
        final EditPost post = new EditPost(caption.getText().toString(), userName, uid, profUrl, purl, img, postid,
                -System.currentTimeMillis(), 0, 0);
        database.child("usersposts").child(uid + "posts").child(postid).setValue(post);
        Object privacy = user.child("privacy").getValue();
        // A missing privacy value, or one whose text is "0" (the number 0 or the string "0"),
        // counts as public; e.g. privacy 1 gives "1" and the post is private.
        final boolean isPublic = privacy == null || privacy.toString().equals("0");
        // A public post goes to the shared posts list only; a private one reaches friends through
        // the per-friend feed copies written below.
        if (isPublic)
            database.child("posts").child(postid).setValue(post);
        increment(database.child("users").child(uid).child("myp"));
        database.child("friends").child(uid + "friends").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot friends) {
                for (DataSnapshot friend : friends.getChildren()) {
                    // Only friends whose status text is "9" get a feed copy or a raised count; all
                    // others are skipped.
                    if ("9".equals(friend.child("status").getValue(String.class))) {
                        if (!isPublic)
                            database.child("feed").child(friend.getKey() + "feed").child(postid).setValue(post);
                        // The friend's count is raised whether the post is public or private.
                        increment(database.child("users").child(friend.getKey()).child("fc"));
                    }
                }
                // The writes and transactions above are not awaited, so the feed opens as soon as
                // the friends list has been walked.
                showFeed();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // If the friends list can't be read, the fan-out is skipped but the post already
                // written stays and the feed still opens.
                showFeed();
            }
        });
    }

    void showFeed() {
        progressDialog.dismiss();
        Intent i = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the back stack is brought forward and the
        // activities above it are closed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Raises the whole number at ref by one; a missing value counts as 0.
     */
    void increment(DatabaseReference ref) {
        // A transaction keeps increments from other clients from being lost; the database may call
        // doTransaction more than once with fresh data.
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Object value = currentData.getValue();
                // Anything that is not a number counts as 0, so null becomes 1 and 4 becomes 5.
                long count = value instanceof Number ? ((Number) value).longValue() : 0;
                currentData.setValue(count + 1);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });
    }
}

/*
 * Posts system notifications for the signed-in user's unread entries under noti/<uid>noti in the
 * Firebase Realtime Database. doWork and startNotifications both call listenForNotifications,
 * which attaches a child listener and returns at once. doWork therefore reports success
 * immediately while the listener keeps receiving events. Each added or changed entry whose read
 * field is unread goes to postNotification and is then marked read in the database. That change
 * event is skipped by the same unread check. Tapping any notification opens Notif.
 */
package com.galtarel.pumpkin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galtarel.pumpkin.model.Message;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class NotificationEventReceiver extends Worker {
    public static String CLASS_NAME = "com.galtarel.pumpkin.NotificationEventReceiver";
    Context context;

    public NotificationEventReceiver(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Each call attaches a new listener with its own id counter starting at 0; nothing is attached
     * when no user is signed in.
     */
    private static void listenForNotifications(final Context context) {
        Intent intent = new Intent(context, Notif.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, so older versions get FLAG_ONE_SHOT instead. Every
        // notification uses request code 0 and the same intent, so they all resolve to one
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        }
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference writeRef = FirebaseDatabase.getInstance().getReference();
        final PendingIntent finalPendingIntent = pendingIntent;
        if (user != null) {
            dbRef.child("noti").child(user.getUid() + "noti").addChildEventListener(new ChildEventListener() {
                // Advances once per handled unread message so each gets its own id and does not
                // replace the last; since every listener starts at 0, notifications from different
                // listeners can share ids.
                int notificationId = 0;

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Added events fire for every existing child when the listener attaches, so
                    // entries still unread from earlier are posted at that point too.
                    Message message = dataSnapshot.getValue(Message.class);
                    if (message != null && message.getRead() != null && message.getRead().equals("unread")) {
                        String key = dataSnapshot.getKey();
                        try {
                            // A failure while posting is swallowed; the entry is still marked read
                            // and the counter still advances.
                            postNotification(message, context, finalPendingIntent, this.notificationId);
                        } catch (Exception e) {
                        }
                        if (key != null) {
                            // Marking read changes the child and triggers onChildChanged for it,
                            // but the unread check there filters it out, so it is not posted
                            // twice.
                            writeRef.child("noti").child(user.getUid() + "noti").child(key).child("read").setValue("read").addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            });
                        }
                        this.notificationId++;
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Catches entries that become unread again, such as a new message written with
                    // setValue under an existing key.
                    Message message = dataSnapshot.getValue(Message.class);
                    if (message != null && message.getRead() != null && message.getRead().equals("unread")) {
                        String key = dataSnapshot.getKey();
                        postNotification(message, context, finalPendingIntent, this.notificationId);
                        if (key != null) {
                            writeRef.child("noti").child(user.getUid() + "noti").child(key).child("read").setValue("read").addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            });
                        }
                        this.notificationId++;
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }
            });
        }
    }

    /**
     * The title is the sender name, or the app name when that is null or empty, and the text is
     * the message's display text. Before Q a tinted drawable icon is used; from Q on, the mipmap
     * icon. On O and later the app-named channel is created on every call, and recreating a
     * channel with the same id does not add a second one.
     */
    private static void postNotification(Message message, Context context, PendingIntent pendingIntent, int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
        builder.setContentText(message.getDistext());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (message.getName() == null || message.getName().isEmpty()) {
            builder.setContentTitle(context.getString(R.string.app_name));
        } else {
            builder.setContentTitle(message.getName());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setSmallIcon(R.mipmap.pumpkin);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(context, R.color.lighterPurple));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = context.getString(R.string.app_name) + "_id";

            String CHANNEL_NAME = context.getString(R.string.app_name);

            // Replaces the channel id given to the builder constructor so it matches the channel
            // created next.
            builder.setChannelId(CHANNEL_ID);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        try {
            // Any exception from notify is swallowed, so a failed post leaves no trace.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
        }
    }

    public static void startNotifications(Context context) {
        listenForNotifications(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        listenForNotifications(this.context);
        return ListenableWorker.Result.success();
    }
}

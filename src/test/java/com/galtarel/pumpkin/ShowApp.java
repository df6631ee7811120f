package com.galtarel.pumpkin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its users do, under Robolectric as the host: `mvn -q test -Dtest=ShowApp` runs the launcher
 * (splash), waits as a user would, answers the screens a first-time user meets (permissions, intro, sign-in) and
 * goes on to each screen it leads to, printing what each shows and saving a PNG of it under target/screenshots/.
 * `-Dactivity=Main5Activity` (a class of com.galtarel.pumpkin, or a full name) opens that screen instead, for a
 * signed-in user. Plain `mvn test` leaves this class out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    private int shots;

    @Test
    public void show() throws Exception {
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            FirebaseAuth.getInstance().signIn("Pat Example", "pat@example.com");
            Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.galtarel.pumpkin." + name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
            idle(Duration.ofSeconds(2));
            show(activity);
            return;
        }

        // The launcher: on a first launch the video plays and after 12 s the logo and name show, with the
        // permission dialog; the user says yes and grants them.
        Activity splash = Robolectric.buildActivity(splash.class).setup().get();
        idle(Duration.ofSeconds(12));
        show(splash);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        splash.onRequestPermissionsResult(77, PERMISSIONS, new int[]{0, 0, 0});
        idle(Duration.ZERO);

        // The intro: its pages one by one, then "start".
        Activity intro = start(shadowOf(splash).getNextStartedActivity());
        Button next = intro.findViewById(R.id.next);
        for (int page = 0; page < 3; page++) {
            show(intro);
            next.performClick();
            idle(Duration.ofSeconds(1));
        }

        // MainActivity with no user opens the sign-in screen; the user types a name and an email.
        Activity main = start(shadowOf(intro).getNextStartedActivity());
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity signIn = start(signInIntent);
        show(signIn);
        setTexts(signIn.getWindow().getDecorView(), new String[]{"Pat Example", "pat@example.com"}, new int[]{0});
        clickButton(signIn.getWindow().getDecorView(), "Sign in");
        idle(Duration.ZERO);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Screens already shown above.
        }
        shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle(Duration.ofSeconds(2));
        show(main);

        // The screens the signed-in main screen went on to.
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().startsWith("com.google.ar.core.")) {
                // ARCore's own install screen, which needs the Play Store of a device.
                System.out.println("== " + started.getComponent().getClassName() + " (ARCore's, not shown here)");
                continue;
            }
            show(start(started));
        }
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(Duration.ofSeconds(1));
        return activity;
    }

    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity) throws Exception {
        String title = activity.getClass().getSimpleName();
        System.out.println("== " + title + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, title));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private int setTexts(View view, String[] texts, int[] next) {
        if (view instanceof EditText && next[0] < texts.length) {
            ((EditText) view).setText(texts[next[0]++]);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTexts(((ViewGroup) view).getChildAt(i), texts, next);
            }
        }
        return next[0];
    }

    private boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

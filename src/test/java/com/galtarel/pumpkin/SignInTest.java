/*
 * Drives MainActivity's sign-in result handling and the profile form Main8Activity. The sign-in
 * tests take the intent MainActivity started for a result, fill in or cancel that screen, and hand
 * its result back with receiveResult. They then check the users record, the oldguy preference and
 * which screens were started. The form tests pick a birth date through the real date picker dialog
 * and press save inside exits, because both a refused age and a successful save are expected to
 * end the process through System.exit. Preferences are read back from the default shared
 * preferences by resource key.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 3 and 4: signing in from MainActivity, and the new user's profile form (Main8Activity). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppFixture {

    @Test
    public void newUserIsStoredAndSentToTheProfileForm() throws Exception {
        MainActivity main = mainScreen();
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity signIn = follow(signInIntent);
        ((EditText) view(signIn, "Name")).setText("Pat Example");
        ((EditText) view(signIn, "Email")).setText("pat@example.com");
        view(signIn, "Sign in").performClick();
        // Robolectric does not deliver a finished activity's result, so the sign-in screen's code
        // and data are passed back to MainActivity by hand.
        shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Numbers are expected as Long, the type they are read back as. Every counter starts at
        // zero, and the picture name is the uid plus .jpg.
        assertEquals(Map.of("name", "Pat Example", "email", "pat@example.com", "prof", uid + ".jpg", "uid", uid,
                "frnds", 0L, "fc", 0L, "nc", 0L, "myp", 0L, "privacy", 0L), read("users/" + uid));
        assertEquals("NewGuy", pref(R.string.oldguy));
        // startedBy drains the started-activity queue, so it gives a full answer only once per
        // activity.
        assertTrue(startedBy(main).contains(Main8Activity.class.getName()));
    }

    @Test
    public void returningUserIsKeptAsStored() {
        MainActivity main = mainScreen();
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        String uid = signIn("Pat Example", "pat@example.com").getUid();
        // The record exists before the result arrives, so the handler must treat this as a
        // returning user and leave the record alone: frnds stays 3 and no email field is added.
        db("users/" + uid).setValue(Map.of("name", "Pat", "frnds", 3, "nc", 1, "fc", 0));
        // RESULT_OK with no data intent must be enough for a returning user.
        shadowOf(main).receiveResult(signInIntent, Activity.RESULT_OK, null);
        idle();

        assertEquals(3L, read("users/" + uid + "/frnds"));
        assertNull(read("users/" + uid + "/email"));
        assertFalse(startedBy(main).contains(Main8Activity.class.getName()));
    }

    @Test
    public void cancelledSignInClosesTheApp() throws Exception {
        MainActivity main = mainScreen();
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity signIn = follow(signInIntent);
        // Backing out leaves the sign-in screen with a cancelled result, which must make
        // MainActivity finish without writing any users node.
        signIn.onBackPressed();
        shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
        assertTrue(main.isFinishing());
        assertNull(read("users"));
    }

    @Test
    public void profileFormRefusesUnderSixteenAndFromHundred() {
        LocalDate today = LocalDate.now();
        // Two edge dates are tried. One is 10 days short of a 16th birthday, so the age is 15. The
        // other is 10 days past a 100th birthday, so the age is 100. Both must be refused.
        for (LocalDate born : new LocalDate[]{today.minusYears(16).plusDays(10), today.minusYears(100).minusDays(10)}) {
            FirebaseUser user = signIn("Kid", "kid@example.com");
            // A users record is stored first so the test can check that the refusal removes it.
            db("users/" + user.getUid()).setValue(Map.of("name", "Kid", "nc", 0));
            Main8Activity form = start(Main8Activity.class, new Intent(app, Main8Activity.class));
            pickBirthDate(form, born);

            assertTrue(born + " must end the app", exits(() -> {
                form.findViewById(R.id.floatingActionButton).performClick();
                idle();
            }));
            // A refusal must delete the record, sign the user out and store no age.
            assertNull(born.toString(), read("users/" + user.getUid()));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertNull(pref(R.string.age));
        }
    }

    @Test
    public void profileFormSavesBirthDateGenderAndCountry() {
        FirebaseUser user = signIn("Pat Example", "pat@example.com");
        Main8Activity form = start(Main8Activity.class, new Intent(app, Main8Activity.class));
        Spinner countries = form.findViewById(R.id.spinner);
        // The country is selected by its label through the spinner's adapter, so the test does not
        // depend on where Germany sits in the list.
        countries.setSelection(((android.widget.ArrayAdapter) countries.getAdapter()).getPosition("Germany"));
        // radioButton2 is expected to be the Female choice.
        form.findViewById(R.id.radioButton2).performClick();
        pickBirthDate(form, LocalDate.of(1990, 1, 15));
        // The field shows day/month/year without zero padding, so 15 January 1990 reads 15/1/1990.
        assertEquals("15/1/1990", ((TextView) form.findViewById(R.id.editText)).getText().toString());

        assertTrue(exits(() -> {
            form.findViewById(R.id.floatingActionButton).performClick();
            idle();
        }));
        // Age is the whole number of years from the birth date to today.
        String age = String.valueOf(java.time.Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).getYears());
        assertEquals("Female", pref(R.string.gender));
        assertEquals("Germany", pref(R.string.country));
        assertEquals("15/1/1990", pref(R.string.dob));
        assertEquals(age, pref(R.string.age));
        // The profile is stored at a top-level node named by the uid, not under users.
        assertEquals(Map.of("uid", user.getUid(), "cont", "Germany", "gen", "Female", "dob", "15/1/1990", "age", age),
                read(user.getUid()));
    }

    @Test
    public void aCompletedFormGoesToTheMainScreenInAFreshTask() {
        signIn("Pat Example", "pat@example.com");
        // An age already saved in preferences marks the form as done, so starting the form must go
        // straight on to MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.age), "30").apply();
        Main8Activity form = start(Main8Activity.class, new Intent(app, Main8Activity.class));
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY;
        // Masking checks that all three flags are set while still allowing other flags.
        assertEquals(flags, main.getFlags() & flags);
    }

    /** Opens the date picker from the birth date field and sets the date as a user would. */
    private static void pickBirthDate(Main8Activity form, LocalDate date) {
        form.findViewById(R.id.editText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 to 11, while LocalDate months run from 1 to 12.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the action with System.exit stopped; tells whether it was called. */
    private static boolean exits(Runnable action) {
        final boolean[] exited = {false};
        SecurityManager previous = System.getSecurityManager();
        // The replacement manager only stops exit. The empty permission checks let every other
        // call through, including the later call that puts the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                // Throwing here stops System.exit from ending the test JVM, and the exception
                // unwinds out of the action.
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            if (!exited[0]) {
                throw e;
            }
        } finally {
            // The previous manager is restored whether the action returns, exits or fails.
            System.setSecurityManager(previous);
        }
        return exited[0];
    }

    private String pref(int key) {
        // Returns null when the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
    }

    private static List<String> startedBy(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /** The sign-in form's field or button whose hint or text is the given one. */
    private static View view(Activity signIn, String text) {
        // Only the direct children of the first view inside the content frame are searched, so the
        // fields and button must sit flat in that group.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            // String.valueOf turns a missing hint into the text null, which matches none of the
            // labels the tests look for.
            if (v instanceof TextView && (text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(((TextView) v).getHint())))) {
                return v;
            }
        }
        throw new AssertionError("no field or button " + text);
    }
}

/*
 * First-run profile form: it asks for birth date, gender and country, stores them in the default
 * SharedPreferences and the Firebase Realtime Database, and then ends the process. If an age is
 * already stored in preferences, onCreate only starts MainActivity and skips building the form.
 * Picking a date fills the text field and computes the age. The floating button then takes one of
 * two paths. Users outside 16 to 99 lose their users entry and their auth account. Everyone else
 * gets the profile committed to preferences and written as a Profile keyed by uid. On a later
 * start, the stored age sends the user past this screen.
 */
package com.galtarel.pumpkin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtarel.pumpkin.model.Profile;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Main8Activity extends AppCompatActivity {
    /**
     * Age in whole years from the last picked date; it stays 0 until a date is picked, which the
     * submit handler treats as too young.
     */
    int age;
    DatabaseReference dbRef;
    DatePickerDialog datePicker;
    EditText dobEdit;
    SharedPreferences.Editor editor;
    RadioGroup genderGroup;
    Intent intent;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    FirebaseUser currentUser;

    /**
     * Subtracts the birth year from the current year, then takes one more off when this year's
     * birthday has not come yet (earlier month, or same month and earlier day). Example: born on
     * the 20th, today the 10th of the same month 30 years later, gives 30 - 1 = 29. The month is
     * zero-based, as DatePickerDialog delivers it and Calendar expects.
     */
    private int calculateAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main8);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.prefs.edit();
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Loading ...");
        // The explanation dialog appears only when neither storage permission is granted; if
        // either one already is, nothing is requested here. Choosing no just closes it, while yes
        // requests both storage permissions and the camera with request code 99.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setTitle("Need for Permissions").setMessage("1. " + getString(R.string.app_name) + " needs access to your camera for clicking pics.\n2. Also provide access to device storage for saving those pics.\n3. And Internet access to have fun on " + getString(R.string.app_name) + " ;)").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Main8Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 99);
                }
            }).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_menu_info_details).show();
        }
        this.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        this.dbRef = FirebaseDatabase.getInstance().getReference();
        // Target for users who already completed this form; the extra flags keep MainActivity out
        // of recents and history.
        this.intent = new Intent(this, MainActivity.class);
        this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // A stored age marks the form as done, so this activity starts MainActivity and returns
        // without building the form or calling finish().
        if (this.prefs.getString(getString(R.string.age), null) != null) {
            startActivity(this.intent);
            return;
        }
        // Country names come from the device's locales: empty display names are dropped, a country
        // shared by several locales is kept once, and the rest are sorted ignoring case.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        final Spinner countrySpinner = findViewById(R.id.spinner);
        countrySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries));
        countrySpinner.setPrompt("Select your Country ");
        this.dobEdit = findViewById(R.id.editText);
        this.genderGroup = findViewById(R.id.rgroup);
        this.datePicker = new DatePickerDialog(this);
        // Caps the picker at the current moment so no future birth date can be chosen.
        this.datePicker.getDatePicker().setMaxDate(new Date().getTime());
        this.dobEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main8Activity.this.datePicker.show();
            }
        });
        this.datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker reports months from 0, so the display adds 1 while calculateAge gets
                // the raw value; day 7 with month 2 shows as 7/3/ followed by the year.
                Main8Activity.this.dobEdit.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
                Main8Activity.this.age = Main8Activity.this.calculateAge(year, month, dayOfMonth);
            }
        });

        findViewById(R.id.floatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ages 16 through 99 pass. For a rejected user, users/<uid> is removed. Only
                // if that removal succeeds does a toast appear, the signed-in account get deleted,
                // and the process exit once the deletion completes, whether or not it worked. If
                // the removal fails, the dialog just closes and the form stays. The return below
                // leaves preferences untouched on this path.
                if (Main8Activity.this.age <= 15 || Main8Activity.this.age >= 100) {
                    Main8Activity.this.progressDialog.show();
                    Main8Activity.this.dbRef.child("users").child(Main8Activity.this.currentUser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            Main8Activity.this.progressDialog.dismiss();
                            if (databaseError == null) {
                                Toast.makeText(Main8Activity.this, "You are not allowed to use " + Main8Activity.this.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                                Main8Activity.this.currentUser.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        System.exit(0);
                                    }
                                });
                            }
                        }
                    });
                    return;
                }
                // Any checked id other than the first radio button, including none checked, is
                // saved as Female.
                if (Main8Activity.this.genderGroup.getCheckedRadioButtonId() == R.id.radioButton) {
                    Main8Activity.this.editor.putString(Main8Activity.this.getString(R.string.gender), "Male");
                } else {
                    Main8Activity.this.editor.putString(Main8Activity.this.getString(R.string.gender), "Female");
                }
                Main8Activity.this.editor.putString(Main8Activity.this.getString(R.string.country), countrySpinner.getSelectedItem().toString());
                Main8Activity.this.editor.putString(Main8Activity.this.getString(R.string.dob), Main8Activity.this.dobEdit.getText().toString());
                Main8Activity.this.editor.putString(Main8Activity.this.getString(R.string.age), String.valueOf(Main8Activity.this.age));
                // commit() writes the preferences to disk before the process ends below, and the
                // age read below is already non-null.
                Main8Activity.this.editor.commit();
                // With no signed-in user the answers are only kept in preferences and the process
                // exits at the end without a database write.
                if (Main8Activity.this.currentUser != null && (Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.age), null) != null || Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.age), "").equals(""))) {
                    // The profile fields are read back from the preferences just committed, so the
                    // database and local copies hold the same strings, the age included as text.
                    Profile profile = new Profile(
                            Main8Activity.this.currentUser.getUid(),
                            Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.country), ""),
                            Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.gender), ""),
                            Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.dob), ""),
                            Main8Activity.this.prefs.getString(Main8Activity.this.getString(R.string.age), "")
                    );
                    // The profile is written at the database root under the uid, not under users.
                    // The process ends once the profile write finished.
                    Main8Activity.this.dbRef.child(Main8Activity.this.currentUser.getUid()).setValue(profile).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Exit runs on completion whether the write succeeded or failed.
                            System.exit(0);
                        }
                    });
                    return;
                }
                System.exit(0);
            }
        });
    }
}

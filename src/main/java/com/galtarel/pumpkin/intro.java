/*
 * Shows a three-page intro pager with dot indicators and Next and Skip buttons, then opens
 * MainActivity. onCreate reads the firstLaunchSplash flag from the default shared preferences.
 * Once next or skip has stored false, later launches go straight to MainActivity. The uid, poid
 * and p extras are passed on only when all three are present. On the first run the activity also
 * asks for camera and storage permissions behind a dialog that explains them.
 */
package com.galtarel.pumpkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

public class intro extends AppCompatActivity {
    ViewPager viewPager;
    LinearLayout dotsLayout;
    TextView[] dots;
    Button skipButton;
    Button nextButton;
    String photoUrl;
    String uid;
    String poid;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Page layouts in display order; the array's length sets the page count, the number of dots
     * and the last-page test.
     */
    int[] layouts;
    IntroPagerAdapter pagerAdapter;
    /**
     * On the last page the Next button reads "start" and Skip is hidden; any other page restores
     * both.
     */
    ViewPager.OnPageChangeListener pageListener =new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            if(position == layouts.length - 1) {
                nextButton.setText("start");
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText("Next");
                skipButton.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state){}

    };
    /**
     * Rebuilds one bullet TextView per page on every call. All dots take the inactive colour at
     * index position, then the current dot takes the active colour at that index. Both colour
     * arrays must therefore have at least as many entries as layouts.
     */
    private void updateDots(int position) {
        int[] inactiveColors=getResources().getIntArray(R.array.array_dot_inactive);
        int[] activeColors=getResources().getIntArray(R.array.array_dot_active);
        dots=new TextView[layouts.length];
        dotsLayout.removeAllViews();
        for (int i=0;i<dots.length;i++){
            dots[i]=new TextView(this);
            dots[i].setTextSize(36);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dotsLayout.addView(dots[i]);
            dots[i].setTextColor(inactiveColors[position]);
        }
        if (dots.length>0)
            dots[position].setTextColor(activeColors[position]);


    }
    /**
     * The dialog appears only when camera or write-storage permission is missing. Its yes button
     * checks again and then requests write storage, read storage and camera together with request
     * code 70.
     */
    private void requestPermissions(){
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
               ){

            new AlertDialog.Builder(this)
                    .setTitle("Need for Permissions")
                    .setMessage("1. "+ getString(R.string.app_name)+" needs access to your camera for clicking pics." +
                            "\n2. Also provide access to device storage for saving those pics.\n3. And Internet access to have " +
                            "fun on "+getString(R.string.app_name)+" ;)")

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(intro.this, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED ||
                                    androidx.core.content.ContextCompat.checkSelfPermission(intro.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(intro.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 70);
                            }

                        }})

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            //do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .show();
        }
    }

    /**
     * Runs only on API 21 and later, where Window.setStatusBarColor is available.
     */
    private void setTransparentStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    /**
     * Being a non-static inner class lets it read layouts and call the activity's
     * getSystemService. instantiateItem returns the inflated view itself as the page key. That is
     * why isViewFromObject compares by identity and destroyItem casts the key back to a View.
     */
    public class IntroPagerAdapter extends androidx.viewpager.widget.PagerAdapter{
        private LayoutInflater lInflater;
        @Override
        public int getCount(){
            return layouts.length;
        }
        @Override
        public Object instantiateItem(ViewGroup container,int position){
            lInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = lInflater.inflate(layouts[position], container, false);
            container.addView(v);
            return v;
        }
        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            View v = (View)object;
            container.removeView(v);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content lay out behind the status bar; on first runs setTransparentStatusBar then
        // makes the bar transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        setContentView(R.layout.activity_intro);
        Intent intent=getIntent();
        photoUrl=intent.getStringExtra("p");
        poid=intent.getStringExtra("poid");
        uid=intent.getStringExtra("uid");
        layouts = new int[]{
                R.layout.intro_screen1,
                R.layout.intro_screen3,
                R.layout.intro_screen2};
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutBars);
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);
        pagerAdapter = new IntroPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        prefs=PreferenceManager.getDefaultSharedPreferences(intro.this);
        prefsEditor=prefs.edit();
        viewPager.addOnPageChangeListener(pageListener);

        // firstLaunchSplash defaults to true, so the intro shows until next or skip stores false.
        // The return skips the permission dialog and the dot setup.
        if (!prefs.getBoolean("firstLaunchSplash",true)){
            openMain();
            finish();
            return;
        }
        requestPermissions();
        setTransparentStatusBar();
        // Draws the dots for page 0 directly, since the page-change listener does not fire for the
        // initial page.
        updateDots(0);


    }
    /**
     * Does not check against the page count; next does that test.
     */
    private int offsetFromCurrent(int i){
        return viewPager.getCurrentItem()+i;
    }
    /**
     * MainActivity gets either all three extras or none. finish removes the intro from the back
     * stack.
     */
    private void openMain(){
        Intent intent=new Intent(this,MainActivity.class);
        if( (uid!=null)&&(poid!=null)&&(photoUrl!=null)) {

            intent.putExtra("uid",uid);
            intent.putExtra("poid",poid);
            intent.putExtra("p",photoUrl);

        }
        startActivity(intent);
        finish();
    }

    /**
     * With three layouts, pressing Next on page 2 gives nextPage 3, which is not below 3, so the
     * flag is cleared and MainActivity opens.
     */
    public void next(View v){
        int nextPage=offsetFromCurrent(1);
        if (nextPage<layouts.length) {
            viewPager.setCurrentItem(nextPage);
        } else {
            prefsEditor.putBoolean("firstLaunchSplash",false).apply();
            openMain();

        }
    }
    /**
     * Takes the same exit as the last page, storing false first so the next launch bypasses the
     * intro.
     */
    public void skip(View v){
        prefsEditor.putBoolean("firstLaunchSplash",false).apply();
        openMain();
    }



}

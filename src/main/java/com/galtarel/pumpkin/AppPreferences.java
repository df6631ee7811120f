/*
 * Stores a first-launch flag in a private preferences file: isFirstLaunch reads true until
 * setFirstLaunch writes false, and every write goes through the one editor created in the
 * constructor.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int launchCount=0;
    public AppPreferences(Context ctx){
        prefs=ctx.getSharedPreferences("KitKat",Context.MODE_PRIVATE);
        editor=prefs.edit();
    }
    public boolean isFirstLaunch(){
        return   prefs.getBoolean("firstLaunch",true);
    }

    public  void setFirstLaunch(boolean firstLaunch){
        editor.putBoolean("firstLaunch",firstLaunch).apply();
        editor.commit();
    }

}

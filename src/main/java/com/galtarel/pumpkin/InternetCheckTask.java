package com.galtarel.pumpkin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Checks the active network. execute() runs the check off the main thread and tells the user when
 * there is no connection.
 */
public class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;

    public InternetCheckTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isOnline() {
        return isConnected();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return isConnected();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (!connected) {
            Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }
}

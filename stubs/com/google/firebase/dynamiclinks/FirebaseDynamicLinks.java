// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks, written for this project: short links
// are made and resolved in memory.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes short links and reads the link an app was opened with.
 */
public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private final Map<String, Uri> longLinks = new HashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * The intent's data is a short link made here or a long link; the result's link is the long
     * link's "link" parameter. With no data or no such parameter the result is null.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri longLink;
        synchronized (longLinks) {
            longLink = longLinks.containsKey(data.toString()) ? longLinks.get(data.toString()) : data;
        }
        String link = longLink.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }

    /**
     * https://<long link's host>/<code>, the code being the long link's hash in base 36.
     */
    Uri shorten(Uri longLink) {
        String code = Integer.toString(longLink.toString().hashCode() & Integer.MAX_VALUE, 36);
        Uri shortLink = new Uri.Builder().scheme("https").authority(longLink.getAuthority()).path(code).build();
        synchronized (longLinks) {
            longLinks.put(shortLink.toString(), longLink);
        }
        return shortLink;
    }
}

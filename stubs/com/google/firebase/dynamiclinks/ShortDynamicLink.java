// Stand-in for Firebase Dynamic Links' ShortDynamicLink, written for this project.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * A short link and its preview page (the short link with d=1).
 */
public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }

    public Uri getPreviewLink() {
        return shortLink.buildUpon().appendQueryParameter("d", "1").build();
    }
}

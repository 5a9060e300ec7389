// Stand-in for Appnext's install tracking (not served, an ad service): tracks nothing.
package com.appnext.appnextsdk;

import android.content.Context;

public final class AppnextTrack {
    private AppnextTrack() {
    }

    public static void track(Context context) {
    }
}

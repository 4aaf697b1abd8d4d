/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, for use as a
 * Runnable on the given activity.
 */
package com.evletix.mixalbum.adellabaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio600842 activity;

    TrackInfoErrorRunnable(Audio600842 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

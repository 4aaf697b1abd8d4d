/*
 * Ends a failed track-info lookup: it removes dialog 3, as the ready and fallback paths do, and
 * shows a long toast instead of dialog 2.
 */
package com.evletix.mixalbum.adellabaru;

import android.widget.Toast;

final class Audio600841_TrackInfoErrorRunnable implements Runnable {
    final Audio600841 activity;
    
    Audio600841_TrackInfoErrorRunnable(Audio600841 audio) {
        this.activity = audio;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

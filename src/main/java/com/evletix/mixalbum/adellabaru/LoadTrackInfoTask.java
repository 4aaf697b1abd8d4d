package com.evletix.mixalbum.adellabaru;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so that a screen keeps the one in flight in a single field
 * and cancels it. Params differ per task: a stream or file url, or an asset's file descriptor.
 */
public abstract class LoadTrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

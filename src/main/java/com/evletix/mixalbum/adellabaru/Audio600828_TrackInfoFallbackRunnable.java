/*
 * Closes dialog 3, clears the pending task and item, fills the track-info fields from the item,
 * resets the scroll and opens dialog 2.
 */
package com.evletix.mixalbum.adellabaru;

/**
 * Fallback that opens the info dialog with only the title and description filled in.
 */
final class Audio600828_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828_TrackInfoFallbackRunnable(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // These fields are blanked so that values left from an earlier track are not shown.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

package com.evletix.mixalbum.adellabaru;

/**
 * Fills the track-info fields when lookup finishes, then shows dialog 2 in place of dialog 3.
 */
final class Audio600828_TrackInfoReadyListener
  implements TrackInfoCallback
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828_TrackInfoReadyListener(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens.
    audio.removeDialog(3);
    // The finished task is dropped.
    audio.pendingTask = null;
    audio.trackInfoTitle = item.title;

    // A null result still opens the info dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    // Only artist, album and year come from the details. The shoutcast text is always emptied so
    // an earlier item's text cannot show.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The description opens scrolled to the top.
    audio.trackInfoScrollY = 0;
    // Set before pendingItem is cleared and before the dialog opens.
    // Audio600828_TrackInfoFallbackRunnable clears it before setting this flag instead.
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}

package com.evletix.mixalbum.adellabaru;

/**
 * Fills the track-info fields when lookup finishes, then shows dialog 2 in place of dialog 3.
 */
final class Audio600828$17
  implements TrackInfoCallback
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828$17(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio600828.access$4500(audio);
    audio.infoTitle = item.title;

    // A null result still opens the info dialog, with artist, album and genre left empty.
    if (trackInfo != null)
    {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoGenre = trackInfo.genre;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }

    audio.infoComment = "";
    audio.infoSource = item.source;
    Audio600828.access$4300(audio);
    // Set before the call that follows and before the dialog opens. Runnable $18 makes that call
    // before setting this flag instead.
    audio.trackInfoReady = true;
    Audio600828.access$4700(audio);
    audio.showDialog(2);
  }
}

package com.evletix.mixalbum.adellabaru;

/**
 * Fallback that opens the info dialog with only the title and source filled in.
 */
final class Audio600828$18
  implements Runnable
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828$18(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    audio.removeDialog(3);
    Audio600828.access$4500(audio);
    Audio600828.access$4700(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoSource = item.source;
    Audio600828.access$4300(audio);
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}

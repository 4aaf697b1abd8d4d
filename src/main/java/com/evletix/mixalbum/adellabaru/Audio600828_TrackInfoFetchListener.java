package com.evletix.mixalbum.adellabaru;

/**
 * Metadata fetch callback bound to one player instance and the item being fetched.
 */
final class Audio600828_TrackInfoFetchListener
  implements ShoutcastMetadataTask.FetchCallback
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828_TrackInfoFetchListener(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(FetchResult result)
  {
    // Passes on the item this listener was made with, not whichever item is pending now.
    audio.onTrackInfoFetched(item, result);
  }

  @Override
  public final void onBadHtml(String url, int code)
  {
    // Only statuses -3 and -1 keep the stream's url. Any other status leaves it unchanged.
    if ((code == -3) || (code == -1))
    {
      audio.lastBadHtml = url;
    }
  }
}

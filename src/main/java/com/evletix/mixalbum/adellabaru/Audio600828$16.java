package com.evletix.mixalbum.adellabaru;

/**
 * Metadata fetch callback bound to one player instance and the item being fetched.
 */
final class Audio600828$16
  implements ShoutcastMetadataTask.FetchCallback
{
  final Audio600828 audio;
  final AudioItem item;

  Audio600828$16(Audio600828 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(FetchResult result)
  {
    audio.onTrackInfoFetched(item, result);
  }

  @Override
  public final void onBadHtml(String result, int status)
  {
    // Only statuses -3 and -1 keep the stream's url. Any other status leaves it unchanged.
    if ((status == -3) || (status == -1))
    {
      audio.lastBadHtml = result;
    }
  }
}

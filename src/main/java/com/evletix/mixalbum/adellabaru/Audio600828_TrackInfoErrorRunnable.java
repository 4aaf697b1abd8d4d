/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.evletix.mixalbum.adellabaru;

import android.widget.Toast;

final class Audio600828_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio600828 audio;

  Audio600828_TrackInfoErrorRunnable(Audio600828 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

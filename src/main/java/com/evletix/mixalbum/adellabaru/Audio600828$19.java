package com.evletix.mixalbum.adellabaru;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
 */
final class Audio600828$19
  implements Runnable
{
  final Audio600828 audio;

  Audio600828$19(Audio600828 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.evletix.mixalbum.adellabaru;

import android.widget.Toast;

final class Audio600840$19 implements Runnable {
    final Audio600840 this$0;
    
    Audio600840$19(Audio600840 audio_600840) {
        this.this$0 = audio_600840;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast, and no info dialog opens on this path.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180648$19 implements Runnable {
    final Audio180648 this$0;

    Audio180648$19(Audio180648 audio) {
        this.this$0 = audio;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180626$19
implements Runnable {
 final /* synthetic */ Audio180626 this$0;

 Audio180626$19(Audio180626 audio) {
  this.this$0 = audio;
 }

 @Override
 public final void run() {

  this.this$0.removeDialog(3);

  Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}

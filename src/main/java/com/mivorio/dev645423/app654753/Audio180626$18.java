package com.mivorio.dev645423.app654753;

final class Audio180626$18
implements Runnable {
 final /* synthetic */ Audio180626 this$0;
 final /* synthetic */ AudioItem val$item;

 Audio180626$18(Audio180626 audio, AudioItem audioItem) {
  this.this$0 = audio;
  this.val$item = audioItem;
 }

 @Override
 public final void run() {

  this.this$0.removeDialog(3);

  this.this$0.resetTrackInfo();

  this.this$0.prepareTrackInfoDialog();

  this.this$0.trackInfoTitle = this.val$item.title;
  this.this$0.trackInfoArtist = "";
  this.this$0.trackInfoAlbum = "";
  this.this$0.trackInfoYear = "";
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.val$item.description;
  this.this$0.refreshTrackInfoViews();
  this.this$0.showingTrackInfo = true;
  this.this$0.showDialog(2);
 }
}

package com.mivorio.dev645423.app654753;

final class Audio180626$17
implements TrackInfoListener {
 final /* synthetic */ Audio180626 this$0;
 final /* synthetic */ AudioItem val$item;

 Audio180626$17(Audio180626 audio, AudioItem audioItem) {
  this.this$0 = audio;
  this.val$item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo info) {

  this.this$0.removeDialog(3);

  this.this$0.resetTrackInfo();

  this.this$0.trackInfoTitle = this.val$item.title;
  // A null info blanks artist, album and year, so values from an earlier track do not linger.
  if (info != null) {
   this.this$0.trackInfoArtist = info.artist;
   this.this$0.trackInfoAlbum = info.album;
   this.this$0.trackInfoYear = info.year;
  } else {
   this.this$0.trackInfoArtist = "";
   this.this$0.trackInfoAlbum = "";
   this.this$0.trackInfoYear = "";
  }
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.val$item.description;
  this.this$0.refreshTrackInfoViews();
  // The flag is set before showDialog(2), and the shoutcast field is always blanked for this path.
  this.this$0.showingTrackInfo = true;

  this.this$0.prepareTrackInfoDialog();
  this.this$0.showDialog(2);
 }
}

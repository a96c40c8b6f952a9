/*
 * Opens the track-info dialog for an Audio180626 item from the item's own title and description,
 * after closing the getting-track-info dialog; artist, album, year and shoutcast are set blank.
 */
package com.mivorio.dev645423.app654753;

final class Audio180626ShowTask
implements Runnable {
 private final Audio180626 activity;
 private final AudioItem item;

 Audio180626ShowTask(Audio180626 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public final void run() {

  activity.removeDialog(Audio180626.DIALOG_GETTING_TRACK_INFO);

  activity.resetTrackInfo();

  // Here prepareTrackInfoDialog runs before the fields are filled, whereas
  // Audio180626TrackInfoListener calls it after them.
  activity.prepareTrackInfoDialog();

  activity.trackInfoTitle = item.title;
  activity.trackInfoArtist = "";
  activity.trackInfoAlbum = "";
  activity.trackInfoYear = "";
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;
  activity.resetTrackInfoScroll();
  activity.showingTrackInfo = true;
  activity.showDialog(Audio180626.DIALOG_TRACK_INFO);
 }
}

/*
 * Runs when a track-info lookup for one AudioItem finishes. It fills the activity's trackInfo*
 * fields and shows DIALOG_TRACK_INFO. The title and description always come from the item, so they
 * appear even when no tags were read.
 */
package com.mivorio.dev645423.app654753;

final class Audio180626TrackInfoListener
implements TrackInfoListener {
 private final Audio180626 activity;
 private final AudioItem item;

 Audio180626TrackInfoListener(Audio180626 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info) {

  activity.removeDialog(Audio180626.DIALOG_GETTING_TRACK_INFO);

  activity.resetTrackInfo();

  activity.trackInfoTitle = item.title;
  // A null TrackInfo sets artist, album and year to empty strings, so no earlier track's tags stay
  // in them.
  if (info != null) {
   activity.trackInfoArtist = info.artist;
   activity.trackInfoAlbum = info.album;
   activity.trackInfoYear = info.year;
  } else {
   activity.trackInfoArtist = "";
   activity.trackInfoAlbum = "";
   activity.trackInfoYear = "";
  }
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;
  activity.resetTrackInfoScroll();
  // The flag is set before the track-info dialog is shown, and the shoutcast field is always blanked for this path.
  activity.showingTrackInfo = true;

  activity.prepareTrackInfoDialog();
  activity.showDialog(Audio180626.DIALOG_TRACK_INFO);
 }
}

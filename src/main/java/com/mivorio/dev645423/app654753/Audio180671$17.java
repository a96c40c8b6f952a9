package com.mivorio.dev645423.app654753;

final class Audio180671$17 implements TrackInfoListener {
    final Audio180671 this$0;
    final AudioItem val$a;

    Audio180671$17(Audio180671 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null info still opens the dialog, with artist, album and year blank.
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // This is prepared only after the fields are filled and the views refreshed.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}

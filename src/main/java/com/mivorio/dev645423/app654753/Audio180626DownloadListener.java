package com.mivorio.dev645423.app654753;

final class Audio180626DownloadListener
implements Downloader.DownloadListener {
 private final Audio180626 activity;
 private final AudioItem item;

 Audio180626DownloadListener(Audio180626 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public final void onDownloaded(FetchResult fetchResult) {
  
  // Forwards the fetched result together with this item to the outer Audio180626.
  activity.showTrackInfo(item, fetchResult);
 }

 @Override
 public final void onDownloadStatus(String uri, int status) {
  // Only STATUS_NO_PAGE and STATUS_BAD_PAGE record the stream's uri in lastBadStream; every other status is ignored.
  switch (status) {
   case Downloader.STATUS_NO_PAGE: 
   case Downloader.STATUS_BAD_PAGE: {
    
    activity.lastBadStream = uri;
    break;
   }
  }
 }
}

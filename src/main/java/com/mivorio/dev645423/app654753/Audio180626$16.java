package com.mivorio.dev645423.app654753;

final class Audio180626$16
implements Downloader.DownloadListener {
 final /* synthetic */ Audio180626 this$0;
 final /* synthetic */ AudioItem val$item;

 Audio180626$16(Audio180626 audio, AudioItem audioItem) {
  this.this$0 = audio;
  this.val$item = audioItem;
 }

 @Override
 public final void onDownloaded(FetchResult fetchResult) {
  
  // Forwards the fetched result together with this item to the outer Audio180626.
  this.this$0.showTrackInfo(this.val$item, fetchResult);
 }

 @Override
 public final void onDownloadStatus(String html, int statusCode) {
  // Only codes -1 and -3 keep the returned html in lastBad7Html; every other code is ignored.
  switch (statusCode) {
   case -1: 
   case -3: {
    
    this.this$0.lastBad7Html = html;
    break;
   }
  }
 }
}

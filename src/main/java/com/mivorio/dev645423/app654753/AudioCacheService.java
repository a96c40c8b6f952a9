/*
 * Keeps a map of audio URIs to cache entries inside a long-lived service and exposes it through
 * CacheStore, handing every call to the map stored in the cache field. Loading and saving that
 * map, and downloading files, are done by starting the AudioCacheLoader, AudioCacheSaver and
 * FileDownloader services; their results come back as broadcasts to three inner receivers
 * registered in onCreate. Those receivers update the map and re-send each result as an AudioCache
 * broadcast for the rest of the app. Load and save results are matched to the request by file
 * name, and requestCache chains "save the current file, then load the new one" through
 * pendingFileName. onDestroy unregisters the receivers, saves the map under the name it was loaded
 * from and drops it, so every CacheStore method checks for a null map.
 */
package com.mivorio.dev645423.app654753;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev645423.app654753.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method is null-guarded and falls back to a neutral value (empty item, empty
 * string, false or NONE), because onDestroy sets cache to null while bound clients may still call
 * in.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Replaced wholesale when a load finishes, so no reference to the map should be kept across a
     * load; the state-change listener has to be set again on every new map.
     */
    private CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    /**
     * Name of the file whose load result is awaited; LOADED, CANCELLED and ERROR broadcasts for
     * any other name are ignored, and it is reset to empty when one arrives.
     */
    private String loadingFileName;
    private boolean saving;
    /**
     * Same role as loadingFileName for the save in progress; it also stops saveCache from starting
     * a second save of the same file.
     */
    private String savingFileName;
    private final Handler handler = new Handler();
    private CacheListener listener;
    /**
     * File the current map was loaded from; empty until the first LOADED broadcast, and onDestroy
     * saves the map back under this name.
     */
    private String cacheFileName = "";
    /**
     * File requested through requestCache that must wait until the current map has been saved; the
     * saver receiver loads it once the save ends in any way.
     */
    private String pendingFileName = "";

    private void saveCache(String fileName) {
        // Skips empty names, a destroyed service and a repeat request for the file already being
        // saved; the result arrives later at AudioCacheSaverReceiver.
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast is needed because the map travels as an intent extra of its concrete type.
            intent.putExtra("com.mivorio.dev645423.app654753.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    @Override
    public CacheItem getItem(String uriString) {
        if (cache != null)
            return cache.getItem(uriString);
        // With no map, callers get CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uriString, int progress) {
        if (cache != null)
            cache.setProgress(uriString, progress);
    }

    @Override
    public void setState(String uriString, int progress, CacheState cacheState) {
        if (cache != null)
            cache.setState(uriString, progress, cacheState);
    }

    @Override
    public void setState(String uriString, CacheState cacheState) {
        if (cache != null)
            cache.setState(uriString, cacheState);
    }

    @Override
    public void setPath(String uriString, String path) {
        if (cache != null)
            cache.setPath(uriString, path);
    }

    @Override
    public void setCached(String uriString, boolean cached) {
        if (cache != null)
            cache.setCached(uriString, cached);
    }

    @Override
    public void setPosition(String uriString, int position) {
        if (cache != null)
            cache.setPosition(uriString, position);
    }

    @Override
    public boolean contains(String uriString) {
        return cache != null ? cache.contains(uriString) : false;
    }

    @Override
    public boolean isCached(String uriString) {
        return cache != null ? cache.isCached(uriString) : false;
    }

    @Override
    public CacheState getState(String uriString) {
        return cache != null ? cache.getState(uriString) : CacheState.NONE;
    }

    @Override
    public String getPath(String uriString) {
        return cache != null ? cache.getPath(uriString) : "";
    }

    @Override
    public String getFileName(String uriString) {
        return cache != null ? cache.getFileName(uriString) : "";
    }

    @Override
    public String createPath(String uriString) {
        return cache != null ? cache.createPath(uriString) : "";
    }

    /**
     * Finishes a load started by loadCache; only a broadcast whose FILENAME equals loadingFileName
     * is used, so the result of an older, superseded request is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    cacheFileName = fileName;
                    // The loaded map replaces the current one completely, including any entries
                    // added since the service started.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev645423.app654753.extra.AUDIO_CACHE");
                    // A load that satisfies the pending request clears it, so the saver receiver
                    // does not load the same file again.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The listener set in onCreate belongs to the old map object, so the new map
                    // needs its own to keep STATUS_CHANGE broadcasts and the client listener
                    // working.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStateChanged(String uriString, CacheState cacheState) {
                            broadcastStatusChange(uriString, cacheState);
                            if (listener != null)
                                listener.onStateChanged(uriString, cacheState);
                        }
                    });
                    // Broadcast the cache loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // Flags are cleared only after the LOADED broadcast, so a receiver of that
                    // broadcast that calls loadCache for the same name is still treated as a
                    // duplicate.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache; only a broadcast whose FILENAME equals savingFileName is
     * used.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast the cache was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // Whether the save succeeded, was cancelled or failed, a file waiting in
                    // pendingFileName is loaded now. For example, requestCache("b.dat") while
                    // "a.dat" is current saves "a.dat"; its SAVED broadcast lands here and starts
                    // loading "b.dat".
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Cleared even when loadCache skipped the request, such as when that file
                        // is already loading, so it is not retried on the next save.
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts; empty URIs and
     * URIs that the map does not contain are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This test stands apart from the chain below, but an action can match only one of the
            // strings, so at most one branch runs.
            if ("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        cache.contains(uriString)) {
                    final String path = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.TO_PATH");
                    cache.setState(uriString, CacheState.DOWNLOADING);
                    // Broadcast the file is downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", uriString);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        cache.contains(uriString)) {
                    final String path = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.TO_PATH");
                    // After this, download() without overwrite answers from the cache for this URI
                    // for as long as the file at its path exists.
                    cache.setCached(uriString, true);
                    cache.setState(uriString, CacheState.DOWNLOADED);
                    // The autoplay flag comes back from FileDownloader with the download and is
                    // passed on unchanged to the DOWNLOADED broadcast.
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false);
                    // Broadcast the file has downloaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", uriString);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", path);
                    broadcast.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev645423.app654753.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        cache.contains(uriString)) {
                    // Only the entry state changes here; no AudioCache broadcast is sent for a
                    // cancelled download.
                    cache.setState(uriString, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev645423.app654753.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        cache.contains(uriString)) {
                    cache.setState(uriString, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in ERROR_MESSAGE with the URI in FILE. Without
                    // one, the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast the error message
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FILE", uriString);
                        sendBroadcast(broadcast);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Shared by the loader and saver receivers, so FILENAME holds a cache file name, not a
     * download URI.
     */
    void broadcastCancelled(String fileName) {
        // Broadcast the cancellation
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE; the two-argument overload below sends a
     * message and a URI under the same action.
     */
    void broadcastError() {
        // Broadcast the error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, so receivers must compare the STATUS extra as a string
     * against CacheState names.
     */
    void broadcastStatusChange(String uriString, CacheState cacheState) {
        // Broadcast the status change
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILE", uriString);
        sendBroadcast(intent);
    }

    /**
     * Skips empty names, a destroyed service and the file already being loaded; the loaded map
     * arrives later at AudioCacheLoaderReceiver.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Starting the pending file directly also settles the pending request.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download request was sent, and false when
     * the service is destroyed, the URI is empty or CachePolicy reports storage as not writable.
     */
    public boolean download(String fromUriString, boolean overwriteCache, boolean autoPlay) {
        if (cache != null) {
            if (fromUriString != null && fromUriString.length() > 0) {
                // A cached entry is trusted only if its file is still on disk; if the file was
                // removed, or overwriteCache is true, this falls through to a fresh download.
                if (!overwriteCache && cache.isCached(fromUriString)) {
                    final String path = cache.getPath(fromUriString);
                    final File file = new File(path);
                    if (file.exists()) {
                        // An entry found on disk goes straight to READY and ALREADY_IN_CACHE is
                        // sent instead of DOWNLOADED, carrying the same URI, path and autoplay
                        // extras.
                        cache.setState(fromUriString, CacheState.READY);
                        // Broadcast the file was already downloaded
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", fromUriString);
                        broadcast.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", path);
                        broadcast.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcast);
                        return true;
                    }
                }
                // Not cached, overwrite requested, or the cached file is missing
                if (CachePolicy.isStorageWritable()) {
                    cache.setState(fromUriString, CacheState.QUEUED);
                    // The cache directory may not exist yet, and the target path below lies in it.
                    new File(cache.getCacheDirectory()).mkdirs();
                    // A new path is created on every download, replacing whatever path the entry
                    // had, and the same path is then sent to FileDownloader as TO_PATH.
                    cache.setPath(fromUriString, cache.createPath(fromUriString));
                    // Send the download request
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", fromUriString);
                    intent.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", cache.getPath(fromUriString));
                    // Asks for any audio type and lists text/html as unacceptable, so
                    // FileDownloader is told not to accept an HTML response for this file.
                    intent.putExtra("com.mivorio.dev645423.app654753.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.mivorio.dev645423.app654753.extra.OVERWRITE", overwriteCache);
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev645423.app654753.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the checks pass, even if the path is empty or the deletion is still
     * running; the outcome is reported later by a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String fromUriString) {
        if (cache != null && fromUriString != null && fromUriString.length() > 0 &&
                CachePolicy.isStorageWritable() && cache.isCached(fromUriString)) {
            final String localPath = cache.getPath(fromUriString);
            // An entry marked cached with an empty path is left unchanged.
            if (localPath != null && localPath.length() > 0) {
                File file = new File(localPath);
                if (file.exists()) {
                    // The callback uses the service's own null-checked setters rather than the
                    // map, so a deletion that ends after onDestroy changes nothing.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean fileDeleted) {
                            if (fileDeleted) {
                                setCached(fromUriString, false);
                                setState(fromUriString, CacheState.READY);
                                broadcastDeleted(fromUriString, localPath);
                            } else {
                                // On failure the entry stays cached and an ERROR broadcast carries
                                // the message and the URI.
                                broadcastError(fromUriString, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    });
                    task.execute(localPath);
                } else {
                    // When the file is already gone, the entry is marked uncached and READY
                    // straight away, without a DELETED broadcast.
                    cache.setCached(fromUriString, false);
                    cache.setState(fromUriString, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A cancel request is sent for QUEUED and DOWNLOADING, since a queued download has already been
     * handed to FileDownloader. All other states are left as they are.
     */
    public void cancelDownload(String fromUriString) {
        if (cache != null && fromUriString != null && fromUriString.length() > 0) {
            CacheState cacheState = cache.getState(fromUriString);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                // No state changes here; the entry becomes CANCELLED only when FileDownloader
                // reports back and FileDownloaderReceiver handles it.
                Intent intent = new Intent("com.mivorio.dev645423.app654753.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", fromUriString);
                startService(intent);
            }
        }

    }

    /**
     * Sent only after the file was removed, with the URI and the path it had.
     */
    private void broadcastDeleted(String fromUriString, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", fromUriString);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Used when a deletion fails; unlike the no-argument broadcastError, it fills both
     * ERROR_MESSAGE and FILE.
     */
    private void broadcastError(String fromUriString, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILE", fromUriString);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder holding this instance and call methods such as download and
        // requestCache on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced with a new map, so the
        // setters never write into that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The listener sends a STATUS_CHANGE broadcast before calling the client listener, if one
        // is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStateChanged(String uriString, CacheState cacheState) {
                broadcastStatusChange(uriString, cacheState);
                if (listener != null)
                    listener.onStateChanged(uriString, cacheState);
            }
        });
        // Each receiver is registered only when its field is null, and the matching in-progress
        // flags are reset together with it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev645423.app654753.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev645423.app654753.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerReceiver(saverReceiver, filter);
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no broadcast handler runs
        // against a null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just reset to empty, so the duplicate check cannot skip this save;
        // the saver receiver is already unregistered, so its result is not handled here. An empty
        // cacheFileName saves nothing.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the listener so the map no longer calls back into the destroyed service.
            cache.setListener(null);
        }
        // From here the CacheStore methods return their defaults and loadCache and saveCache do
        // nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only makes sure the service is created; any other action is handled below and
        // unknown actions are ignored.
        if (!action.equals("com.mivorio.dev645423.app654753.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev645423.app654753.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.mivorio.dev645423.app654753_cache.dat";
                saveCache(fileName);
            } else if (action.equals("com.mivorio.dev645423.app654753.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.mivorio.dev645423.app654753_cache.dat";
                loadCache(fileName);
            } else if (action.equals("com.mivorio.dev645423.app654753.AudioCache.action.SET_ITEM")) {
                // Nothing is done for SET_ITEM
            } else if (action.equals("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev645423.app654753.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false));
            } else if (action.equals("com.mivorio.dev645423.app654753.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // it has pending start requests.
        return START_NOT_STICKY;
    }

    /**
     * Switches the service to another cache file. With none loaded yet, the file is loaded at
     * once; with the same file already current, only the pending request is cleared. Otherwise,
     * with "a.dat" current and "b.dat" requested, "b.dat" becomes pending and "a.dat" is saved;
     * the saver receiver then loads "b.dat".
     */
    public void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheFileName != null && cacheFileName.length() != 0) {
                if (!fileName.equals(cacheFileName)) {
                    pendingFileName = fileName;
                    saveCache(cacheFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

}

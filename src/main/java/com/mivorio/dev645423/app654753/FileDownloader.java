/*
 * Keeps one DownloadTask per source URI in tasks, so a request for a URI that is already there is
 * ignored and a cancel can find its task. Every task runs in turn on the single background thread.
 * Each task reports back through the broadcasts it sends. When a task ends, whether finished,
 * failed or cancelled, finish() removes it, and the service stops itself once tasks is empty.
 * onStartCommand, onDestroy and the AsyncTask callbacks all run on the main thread, so the map
 * needs no locking.
 */
package com.mivorio.dev645423.app654753;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET that sends ACCEPT_HEADER as its Accept header,
 * one download at a time. An answer whose MIME type is in UNACCEPTABLE_MIME_TYPES, or that is not
 * 200 OK, is refused. With OVERWRITE false an existing TO_PATH is kept and reported as downloaded.
 * Broadcasts FileDownloader.broadcast.DOWNLOADING (FROM_URI, TO_PATH) when the download starts,
 * DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY as requested), CANCELLED (FROM_URI) and ERROR (FROM_URI,
 * ERROR_MESSAGE). FileDownloader.action.CANCEL with FROM_URI stops that download, queued or running.
 */
public class FileDownloader extends Service {

    // A daemon thread, so a host JVM that ran downloads can still exit.
    private static final Executor DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FileDownloader");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Keyed by FROM_URI. An entry lives from the request until that task's onPostExecute or
     * onCancelled.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FROM_URI");
        if ("com.mivorio.dev645423.app654753.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = tasks.get(fromUri);
            // cancel(true) also interrupts a running copy. A task still waiting in the queue never
            // starts, but its onCancelled still runs, so it is broadcast as CANCELLED and removed.
            if (task != null)
                task.cancel(true);
        } else if (fromUri != null && !tasks.containsKey(fromUri)) {
            // A request for a URI that is already queued or downloading joins that download.
            DownloadTask task = new DownloadTask(fromUri,
                    intent.getStringExtra("com.mivorio.dev645423.app654753.extra.TO_PATH"),
                    intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.mivorio.dev645423.app654753.extra.UNACCEPTABLE_MIME_TYPES"),
                    intent.getBooleanExtra("com.mivorio.dev645423.app654753.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false));
            tasks.put(fromUri, task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }
        // Covers a cancel for an unknown URI, or a request with no FROM_URI, so an idle service
        // does not linger.
        if (tasks.isEmpty())
            stopSelf();
        // After the process is killed the service is not restarted with a null intent, which
        // onStartCommand could not read.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each cancelled task's onCancelled then broadcasts CANCELLED and leaves tasks.
        for (DownloadTask task : tasks.values())
            task.cancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final String fromUri;
        private final String toPath;
        private final String acceptHeader;
        private final ArrayList<String> unacceptableMimeTypes;
        private final boolean overwrite;
        private final boolean autoPlay;

        DownloadTask(String fromUri, String toPath, String acceptHeader,
                     ArrayList<String> unacceptableMimeTypes, boolean overwrite, boolean autoPlay) {
            this.fromUri = fromUri;
            this.toPath = toPath;
            this.acceptHeader = acceptHeader;
            this.unacceptableMimeTypes = unacceptableMimeTypes;
            this.overwrite = overwrite;
            this.autoPlay = autoPlay;
        }

        /** Returns null when the file is at toPath, else the error message. */
        @Override
        protected String doInBackground(Void... params) {
            // Sends DOWNLOADING through onProgressUpdate on the main thread. This happens even
            // when an existing file is kept below.
            publishProgress();
            final File file = new File(toPath);
            // A kept file counts as success, so DOWNLOADED follows without any network access.
            if (!overwrite && file.exists())
                return null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (acceptHeader != null)
                    connection.setRequestProperty("Accept", acceptHeader);
                // Sends the request. A 404, for example, returns "HTTP 404 Not Found: " plus the
                // URI.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                String mimeType = connection.getContentType();
                // Drops parameters and case, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg". A missing content type stays null and is refused only if the list
                // holds null.
                if (mimeType != null)
                    mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                    return "Unacceptable MIME type " + mimeType + ": " + fromUri;
                // The copy goes to a part file first, so toPath only ever holds a whole download.
                final File partFile = new File(toPath + ".part");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked once per buffer of up to 8192 bytes.
                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                        out.write(buffer, 0, count);
                }
                // A cancelled task returns null here, but AsyncTask then calls onCancelled instead
                // of onPostExecute, so no DOWNLOADED is sent. A failed rename leaves the part file
                // in place.
                if (isCancelled())
                    partFile.delete();
                else if (!partFile.renameTo(file))
                    return "Unable to write " + toPath;
                return null;
            } catch (IOException | RuntimeException e) {
                // The exception text becomes the ERROR_MESSAGE, as in
                // "java.net.UnknownHostException: host".
                return e.toString();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Intent intent = newBroadcast("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADING");
            intent.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", toPath);
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            Intent intent;
            // null is the success value returned by doInBackground.
            if (errorMessage == null) {
                intent = newBroadcast("com.mivorio.dev645423.app654753.FileDownloader.broadcast.DOWNLOADED");
                intent.putExtra("com.mivorio.dev645423.app654753.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", autoPlay);
            } else {
                intent = newBroadcast("com.mivorio.dev645423.app654753.FileDownloader.broadcast.ERROR");
                intent.putExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE", errorMessage);
            }
            sendBroadcast(intent);
            finish();
        }

        @Override
        protected void onCancelled() {
            sendBroadcast(newBroadcast("com.mivorio.dev645423.app654753.FileDownloader.broadcast.CANCELLED"));
            finish();
        }

        /**
         * Every broadcast carries FROM_URI, so receivers can tell concurrent requests apart.
         */
        private Intent newBroadcast(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", fromUri);
            return intent;
        }

        /**
         * Must run exactly once per task, on the main thread; it is the only place entries leave
         * tasks.
         */
        private void finish() {
            tasks.remove(fromUri);
            if (tasks.isEmpty())
                stopSelf();
        }
    }
}

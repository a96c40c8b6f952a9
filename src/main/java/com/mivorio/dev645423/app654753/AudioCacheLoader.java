/*
 * Each start request gets its own LoadTask, kept in a shared list. The task reads the file in the
 * background, broadcasts its result, then removes itself and stops the service once no task
 * remains. Destroying the service cancels every listed task, and a cancelled task sends the
 * CANCELLED broadcast from onCancelled instead of onPostExecute.
 */
package com.mivorio.dev645423.app654753;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an AudioCacheMap from the named file in the app's private files, off the UI thread, and
 * answers with AudioCacheLoader.broadcast.LOADED (FILENAME, AUDIO_CACHE), or ERROR (FILENAME) when
 * the file cannot be read, or CANCELLED (FILENAME) when the service is destroyed first. A file that
 * does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    /**
     * Touched only on the main thread: in onStartCommand, in onDestroy and in the tasks'
     * onPostExecute and onCancelled.
     */
    private final List<LoadTask> tasks = new ArrayList<LoadTask>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One task per request, so several files can load at once; START_NOT_STICKY keeps the
        // system from restarting a killed service just to redo them.
        LoadTask task = new LoadTask(intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME"));
        tasks.add(task);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks)
            task.cancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void broadcast(String action, String fileName, AudioCacheMap map) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
        // ERROR and CANCELLED pass null, so only LOADED carries AUDIO_CACHE.
        if (map != null)
            intent.putExtra("com.mivorio.dev645423.app654753.extra.AUDIO_CACHE", map);
        sendBroadcast(intent);
    }

    final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String fileName;

        LoadTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            // try-with-resources closes the reader, and with it the file stream, on every path out
            // of this block.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    openFileInput(fileName), StandardCharsets.UTF_8))) {
                return AudioCacheMap.read(reader);
            } catch (FileNotFoundException e) {
                // A missing file gives an empty map and therefore a LOADED broadcast, not ERROR.
                return new AudioCacheMap();
            } catch (IOException | RuntimeException e) {
                // The RuntimeException case covers malformed lines in AudioCacheMap.read, such as
                // a line with too few fields, a bad number or an unknown state name; any of these
                // ends in ERROR.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            if (map != null)
                broadcast("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.LOADED", fileName, map);
            else
                broadcast("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.ERROR", fileName, null);
            finish();
        }

        @Override
        protected void onCancelled() {
            broadcast("com.mivorio.dev645423.app654753.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
            finish();
        }

        private void finish() {
            // The service stops only when the last outstanding task ends; e.g. with two files
            // loading, the first finish leaves one task and the service keeps running.
            tasks.remove(this);
            if (tasks.isEmpty())
                stopSelf();
        }
    }
}

/*
 * Saves an AudioCacheMap from each start intent to a private file on a background task, then
 * reports the outcome by broadcast. onStartCommand builds a SaveTask, records it in tasks and runs
 * it. When the task ends, onPostExecute or onCancelled on the main thread broadcasts with the file
 * name and calls finish. finish drops the task and stops the service once no save is pending.
 * onDestroy cancels every pending task.
 */
package com.mivorio.dev645423.app654753;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the file named by FILENAME in the app's
 * private files, off the UI thread, and answers with AudioCacheSaver.broadcast.SAVED, or ERROR
 * when it cannot be written, or CANCELLED when the service is destroyed first (each with FILENAME).
 */
public class AudioCacheSaver extends Service {

    /**
     * Read and changed only from onStartCommand, onDestroy and the task callbacks on the main
     * thread, never from doInBackground.
     */
    private final List<SaveTask> tasks = new ArrayList<SaveTask>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SaveTask task = new SaveTask(intent.getStringExtra("com.mivorio.dev645423.app654753.extra.FILENAME"),
                intent.getParcelableExtra("com.mivorio.dev645423.app654753.extra.AUDIO_CACHE"));
        tasks.add(task);
        task.execute();
        // The system does not restart the service after its process dies, so an unfinished save is
        // not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks)
            task.cancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final String fileName;
        private final AudioCacheMap map;

        SaveTask(String fileName, AudioCacheMap map) {
            this.fileName = fileName;
            this.map = map;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    openFileOutput(fileName, MODE_PRIVATE), StandardCharsets.UTF_8))) {
                map.write(writer);
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            broadcast(saved ? "com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.SAVED"
                    : "com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.ERROR", fileName);
            finish();
        }

        @Override
        protected void onCancelled() {
            broadcast("com.mivorio.dev645423.app654753.AudioCacheSaver.broadcast.CANCELLED", fileName);
            finish();
        }

        private void finish() {
            // The service stops only after the last pending task, so a save started meanwhile is
            // not cut short.
            tasks.remove(this);
            if (tasks.isEmpty())
                stopSelf();
        }
    }
}

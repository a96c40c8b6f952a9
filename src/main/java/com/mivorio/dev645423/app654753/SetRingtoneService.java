/*
 * Handles one request per intent. onHandleIntent reads the track, its asset folder and the sound
 * type from extras. setAsDefault picks the public directory, fills the MediaStore columns, streams
 * the bytes from openTrack through copy and registers the result. RingtoneManager then points the
 * chosen default at the new MediaStore URI. Any IOException or RuntimeException on that path turns
 * into the error broadcast and message instead of ending the worker.
 */
package com.mivorio.dev645423.app654753;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track into the
 * public folder for that kind of sound (through MediaStore from Android 10 on, as a file with a
 * MediaStore row before), and sets it as the default with RingtoneManager. The work runs on IntentService's worker thread; the result goes
 * out as a RINGTONE_SET or ERROR broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: the item is read as a Parcelable, the folder as a String, and the type as an
     * int that defaults to a ringtone.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions; exactly one of them is sent for each non-null intent.
     */
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev645423.app654753.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without a broadcast or a toast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The label in the message prefers a non-empty title and falls back to the URI. With no
        // item it is null, and the message still goes out.
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : null;

        Intent result;
        String message;
        try {
            setAsDefault(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            message = getString(R.string.audio_service_ringtone_set, name);
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.audio_service_unable_to_set_sound, name);
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage confines the broadcast to receivers in this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
        showToast(message);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // Thrown as an IOException so a missing track takes the same error path as a failed copy.
        if (item == null || item.uri == null)
            throw new IOException("no track");

        String directory;
        // Any type other than notification or alarm, including an unexpected value, is filed under
        // ringtones. For such a value all three IS_ flags below are false.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            directory = Environment.DIRECTORY_RINGTONES;

        // The stored file is named after the URI's last path segment; for example,
        // "sounds/bell.mp3" gives "bell.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0)
            throw new IOException("no file name in " + item.uri);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        // The MIME type comes from the file extension, and an unknown extension falls back to a
        // generic audio type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For each of the three known types exactly one of these flags is true, and IS_MUSIC is
        // set false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // opened first, so a track that can't be read leaves nothing behind
        InputStream in = openTrack(item, folder);
        try {
            // From API 29 the file is created through MediaStore columns instead of a File path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: MediaStore makes the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A pending row stays hidden from other apps while its bytes are written. The
                // update below clears the flag to publish it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + fileName);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy deletes the pending row, so no empty entry is left in the
                    // folder.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the directory is missing; failing both checks aborts
                // before anything is written.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot create " + dir);
                File file = new File(dir, fileName);
                // The file is written before its row is inserted, so DATA points at complete
                // bytes. An existing file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + file);
            }
        } finally {
            // The input is closed on every path, while copy closes the output itself.
            in.close();
        }

        // Reached only after a successful insert, so uri is never null here.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null stream from openOutputStream becomes an IOException instead of a
        // NullPointerException.
        if (out == null)
            throw new IOException("no output");
        try {
            // Bytes move in 8192-byte chunks until read returns -1, and the output is closed even
            // when a read or write fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /** An asset from folder + "/" + uri (the screens' rule), a file, or an http URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and uri "bell.mp3" the asset path is "sounds/bell.mp3". A null
            // or empty folder uses the uri alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A file: URI is opened by its decoded path and a bare absolute path as it is. Anything
        // else goes to URL, which throws MalformedURLException, an IOException, for a string it
        // cannot parse.
        if (item.uri.startsWith("file:"))
            return new FileInputStream(Uri.parse(item.uri).getPath());
        if (item.uri.startsWith("/"))
            return new FileInputStream(item.uri);
        return new URL(item.uri).openStream();
    }

    private void showToast(final String message) {
        // The toast is made on the main thread through its looper, not on the worker thread that
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * Runs on IntentService's single worker thread, one intent at a time. onHandleIntent maps the
 * requested type to a public folder, a MediaStore flag and a label. addToMediaStore then opens the
 * source through open, copies it with copy and inserts the row, and the content uri it returns
 * becomes the default for that type. Any IOException or RuntimeException on that path ends in the
 * ERROR broadcast and the failure toast rather than stopping the service.
 */
package com.quavero.ringtonesipongebob.mp3offline;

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
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the track (an
 * asset under AUDIO_FOLDER, or a file or web address) into the public Ringtones, Notifications or
 * Alarms folder, adds the copy to MediaStore with the matching flag and makes it the default for
 * the type. It broadcasts RINGTONE_SET or ERROR, and tells the user the outcome in a toast, since
 * the screens' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action below is built from this prefix, so senders and receivers
     * must use these constants rather than bare strings.
     */
    private static final String PREFIX = "com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.";
    /**
     * Holds the parcelable AudioItem whose title and uri are used. onHandleIntent reads item.title
     * for the toast, so the extra has to be present.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * The playlist's asset folder, which an ASSET item's uri is relative to.
     */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * onHandleIntent runs on a worker thread that has no looper, so the toast is posted to the
     * main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the default ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                typeName = R.string.alarm_sound;
                break;
            // Any value other than notification or alarm takes the ringtone folder, flag and
            // label.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                typeName = R.string.ringtone;
                break;
        }
        boolean set = false;
        try {
            Uri uri = addToMediaStore(item, folder, directory, flag);
            // A null uri means MediaStore refused the row; the default is then left unchanged and
            // ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            // No such track, no room, or no permission to write the file or the settings
            e.printStackTrace();
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // LocalBroadcastManager delivers an intent only to filters that hold all of its
        // categories, so receivers must add CATEGORY_DEFAULT to their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The format string takes the track title and then the label of the type, for example the
        // title followed by the ringtone string.
        final String message = getString(set ? R.string.sound_was_set : R.string.unable_to_set_sound,
                item.title, getString(typeName));
        // The service may be gone when the toast shows, so it uses the application
        handler.post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The stream is read in 8192-byte blocks until read returns -1. The caller still owns in
        // and must close it.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "a.mp3" the asset opened is "audio/a.mp3"; with a null
            // or empty folder the uri is used on its own.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A uri that starts with "/" is read as an absolute file path.
        if (item.uri.startsWith("/")) return new FileInputStream(item.uri);
        // A file: or http address
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the public folder, under the last part of its uri, adds the copy to
     * MediaStore's audio with the given flag set, and returns its content uri (null when it was not
     * added). From Android 10 apps may not write that folder themselves and MediaStore refuses a
     * path, so MediaStore makes the file and the track is written through its uri. Before, the file
     * is written and its path added, replacing the row of an earlier copy at the same path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, String directory, String flag) throws IOException {
        // The file name comes from the uri's last segment, so "/x/Song.MP3" is stored as
        // "Song.MP3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Everything after the last dot is lower-cased, so "Song.MP3" gives "mp3". With no dot,
        // lastIndexOf gives -1 and the whole name becomes the extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension returns null for an extension it does not know, and the column
        // is then stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        // The source is opened before anything is written, so a missing track throws before any
        // file or row exists.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes the stream from openOutputStream, which completes the file behind
                // the new row.
                if (uri != null) copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The folder is created when it is missing. A failed mkdirs on a folder that still
            // does not exist ends the call with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            String path = new File(dir, name).getAbsolutePath();
            // Writing to an existing path overwrites the earlier copy of the same name.
            copy(in, new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            // The old row for this path is removed first, so the insert below does not leave two
            // rows for one file.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } finally {
            // in is closed whichever branch ran, including when insert or copy throws.
            in.close();
        }
    }
}

/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type, then calls setAsSound. setAsSound copies the bundled file
 * into public storage, registers it in MediaStore and makes it the default sound of that type. A
 * local broadcast then reports either success with the new uri or an error. copyAsset does the
 * byte copy on both paths: from Android 10 on it writes through a new MediaStore row, and before
 * that it writes a file and then records it.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type (RingtoneManager's TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2, TYPE_ALARM 4).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by every extra and broadcast action, so the names cannot clash with those of
     * other components.
     */
    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PFX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PFX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PFX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PFX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PFX + "ERROR";
    /** The new sound's content uri, on RINGTONE_SET. */
    static final String EXTRA_URI = PFX + "URI";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * result starts as the ERROR broadcast and is replaced only once setAsSound returns. Any
     * IOException or RuntimeException, including an item that is missing from the intent, leaves
     * ERROR in place.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent with no type is treated as a ringtone request.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            Uri uri = setAsSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers must list CATEGORY_DEFAULT in their filter: an intent that carries a category
        // matches only a filter that names it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes echo the item and the type, so a receiver can tell which request this
        // answers.
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        // Only a bundled asset can be copied, because copyAsset reads through getAssets().
        if (item == null || !item.isAsset()) {
            throw new IOException("Only a bundled track can be set as a sound");
        }
        // For example, folder "tones" and uri "beep.mp3" give "tones/beep.mp3". A null or empty
        // folder uses the uri as it is.
        String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
        String directory;
        String flag;
        // Only the three single types are accepted. A combined value such as 3 (ringtone plus
        // notification) falls to the default branch and throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IOException("Invalid type: " + type);
        }
        String name = Uri.parse(assetPath).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // All four flags are cleared before the chosen one is set, so the row is listed under
        // exactly one sound type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        values.put(flag, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 MediaStore refuses a file path: it places the file in the folder
            // itself, and the copy is written through the new row.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when MediaStore rejects the row, and nothing has been copied at
            // that point.
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            // The asset's bytes go into the file behind the new row through the resolver's stream.
            copyAsset(assetPath, getContentResolver().openOutputStream(uri));
        } else {
            File folderFile = Environment.getExternalStoragePublicDirectory(directory);
            // The public folder is created when it is missing, and a folder that cannot be created
            // ends the request.
            if (!folderFile.isDirectory() && !folderFile.mkdirs()) {
                throw new IOException("Cannot create " + folderFile);
            }
            File file = new File(folderFile, name);
            // A file of the same name in that folder is overwritten.
            copyAsset(assetPath, new FileOutputStream(file));
            // Before Android 10 MediaStore locates the file by its absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before replaces its old row, so the folder and MediaStore stay one to one.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + file);
            }
        }
        // The default is set only after the file and its row both exist, so the default always
        // points at a complete copy.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** Copies the asset into out, and closes both. */
    private void copyAsset(String assetPath, OutputStream out) throws IOException {
        // The outer finally closes out even when opening the asset throws, so the caller's stream
        // is never left open.
        try {
            InputStream in = getAssets().open(assetPath);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}

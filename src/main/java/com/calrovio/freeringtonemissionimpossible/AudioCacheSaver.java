/*
 * Saves the map that AudioCacheService holds under the FILENAME extra to the file of that name,
 * and reports SAVED, CANCELLED or ERROR as a local broadcast carrying the file name. It enters the
 * foreground with a notification before any work and leaves it after the broadcast.
 * AudioCacheUpdater borrows its startForeground helper.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under a cache file's name to that file; runs in the foreground. */
public class AudioCacheSaver extends IntentService {
    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.";
    static final String EXTRA_FILENAME = PFX + "extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set by onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows this while it writes the cache. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first on each intent, before any file work.
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays ERROR when no map is registered under the name or when saving throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // The check comes after the write, so the file is saved even when cancelled;
                // CANCELLED only reports that the service was destroyed meanwhile.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PFX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification as well.
        stopForeground(true);
    }
}

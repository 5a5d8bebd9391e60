/*
 * Marks one address as downloaded in a named cache file. It uses the map AudioCacheService holds
 * under that name when there is one, otherwise the file's content, or a fresh map when the file is
 * missing. It sets the record's file name, cached flag and DOWNLOADED state, then saves the whole
 * map back. The result broadcast carries all of the starting intent's extras, so a receiver learns
 * which file, address and path it was about.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one; its broadcasts carry
 * the extras it was started with. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.";
    static final String ACTION_SET_DOWNLOADED = PFX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PFX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PFX + "extra.KEY";
    static final String EXTRA_PATH = PFX + "extra.PATH";
    /**
     * Set by onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        // Any other action leaves the foreground again and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // When a map is registered under the name, the change goes into it as well as into the
            // file.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means no records yet, so the first download creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is kept; getPath rebuilds the full path from getDirectory.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.save(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PFX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the same FILENAME, KEY and PATH extras it sent.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}

/*
 * Runs on the IntentService worker thread. It loads the cache file named by the FILENAME extra and
 * registers the map with AudioCacheService under that name, unless the service was destroyed
 * meanwhile. It reports the outcome as a local broadcast whose action ends in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file into a map registered under the file's name, for AudioCacheService. */
public class AudioCacheLoader extends IntentService {
    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.";
    static final String EXTRA_FILENAME = PFX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PFX + "extra.MERGE_AND_DELETE";
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; a load
     * that ends after destruction is reported but not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PFX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed back unchanged, false when absent; the loader itself does nothing
        // with it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

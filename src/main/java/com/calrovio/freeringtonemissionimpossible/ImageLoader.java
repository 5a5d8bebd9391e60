/*
 * Keeps one loader per application context. loadThumbnail answers from a 64-entry memory cache, or
 * else queues a decode of the asset on a single background thread. The decoded drawable is stored
 * and handed to the callback on the main thread, so the cache is filled only there.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes asset thumbnails off the main thread and keeps the recent ones in memory. */
final class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    /**
     * With no size function given, LruCache counts entries rather than bytes: the 65th thumbnail
     * evicts the least recently used one.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<>(64);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        this.context = context;
    }

    static synchronized ImageLoader getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the loader, and with it the cache and the
        // executor.
        if (instance == null || instance.context != application) {
            instance = new ImageLoader(application);
        }
        return instance;
    }

    /** A thumbnail already in memory at once; otherwise null, and the callback gets it later. */
    BitmapDrawable loadThumbnail(final String assetPath, final ThumbnailLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Decodes run one at a time in request order. Two requests for the same path made before
        // the first result lands each decode, and the later result replaces the earlier one.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable thumbnail = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failures are not cached, so a path that failed is decoded again on the
                        // next request; the callback still receives the null.
                        if (thumbnail != null) {
                            cache.put(assetPath, thumbnail);
                        }
                        callback.onThumbnailLoaded(thumbnail);
                    }
                });
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.calrovio.freeringtonemissionimpossible;

/** What the audio cache tells about the records it keeps. */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}

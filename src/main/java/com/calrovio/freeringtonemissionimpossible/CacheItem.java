package com.calrovio.freeringtonemissionimpossible;

/** The cache's record of one address: its file, whether that file is complete, and its state. */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    /** Where playback of this address was left, in milliseconds. */
    public int playbackPosition;

    /** The shared record that stands for no record. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

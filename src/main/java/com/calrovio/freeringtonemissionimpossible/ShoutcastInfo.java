package com.calrovio.freeringtonemissionimpossible;

/** The status line of a stream server: whether it is on, its listeners, bitrate and song. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String currentSong = "";

    /** The one shared instance that marks a stream known to give no status. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}

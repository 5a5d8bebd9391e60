/*
 * Reads the playback mode, which is stored by its enum name in a private SharedPreferences file.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;

final class PodcastPreferences {
    private static final String NAME = "com.calrovio.freeringtonemissionimpossible.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /** The stored playback mode, STREAM when none was stored. */
    static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // A stored name that matches no PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}

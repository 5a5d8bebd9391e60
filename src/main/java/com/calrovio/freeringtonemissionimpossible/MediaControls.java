package com.calrovio.freeringtonemissionimpossible;

import android.media.MediaPlayer;

/** The commands a prepared player takes. */
class MediaControls {
    enum MediaCommand { SEEK_TO }

    private final MediaPlayer player;

    MediaControls(MediaPlayer player) {
        this.player = player;
    }

    /** Seeking needs a known length, which a live stream does not have. */
    boolean isCommandSupported(MediaCommand command) {
        return command == MediaCommand.SEEK_TO && player.getDuration() > 0;
    }

    void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }
}

package com.calrovio.freeringtonemissionimpossible;

/** How audio is played: STREAM plays a web file straight from its address. */
enum PlaybackMode {
    STREAM
}

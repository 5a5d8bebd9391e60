package com.calrovio.freeringtonemissionimpossible;

/** Holds the task that a timer would run; nothing in the app starts it yet. */
final class RunnableTimer {
    final Runnable task;

    RunnableTimer(Runnable task) {
        this.task = task;
    }
}

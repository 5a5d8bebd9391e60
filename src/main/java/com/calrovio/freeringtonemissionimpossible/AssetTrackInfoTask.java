/*
 * Reads the metadata tags of a bundled asset with a MediaMetadataRetriever in the task's load
 * step, then passes the tag array to the listener given at construction through deliver when the
 * task posts its result.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    String[] load(AssetFileDescriptor fd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // The descriptor is closed whether the read succeeds or throws, so this task owns it
            // once load is called.
            fd.close();
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}

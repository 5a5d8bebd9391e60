package com.calrovio.freeringtonemissionimpossible;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks a track's details up off the main thread; the screen cancels it when the user does. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Reads the details of one source, or throws when it cannot. */
    abstract R load(P source) throws Exception;

    @Override
    protected final R doInBackground(P... sources) {
        try {
            return load(sources[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Title, album, artist and year from the tags the retriever found, then releases it. */
    static String[] readTags(MediaMetadataRetriever retriever) throws Exception {
        try {
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)};
        } finally {
            retriever.release();
        }
    }

    /** Hands the tags to the listener; a failed lookup gives no details. */
    static void deliver(Listener listener, String[] tags) {
        String[] t = tags != null ? tags : new String[4];
        listener.onTrackInfoLoaded(t[0], t[1], t[2], t[3]);
    }
}

/*
 * Reads the tags of a track at a URL on an AsyncTask thread. load points a MediaMetadataRetriever
 * at the address and readTags extracts and releases it. onPostExecute passes the tags, or null
 * after a failure, to deliver on the main thread.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a web file through its address. */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    String[] load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An empty header map makes the retriever fetch the address without extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}

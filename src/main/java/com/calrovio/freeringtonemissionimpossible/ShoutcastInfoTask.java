/*
 * Runs on an AsyncTask thread. load builds the status address from the stream's own scheme, host
 * and port, fetches it with 10 second timeouts and reads at most about 64 KB of the body. parse
 * splits the text between the body tags into seven comma-separated fields. onPostExecute then
 * hands the result, or null, to the listener on the main thread; TrackInfoTask turns any exception
 * from load into null.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (/7.html on the stream's host and port), whose body
 * holds: current listeners, status, peak listeners, max listeners, unique listeners, bitrate,
 * current song. The listener gets null when the page cannot be had or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    ShoutcastInfo load(String streamUrl) throws IOException {
        Uri stream = Uri.parse(streamUrl);
        URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The server answers with its status page, not the stream, only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Both the connect and read timeouts are 10 seconds, so an unresponsive server ends in an
        // exception rather than blocking the task.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any response other than 200 means no info.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size check runs before each write, so the page can go past 65536 bytes by at
            // most one 4096-byte chunk before reading stops.
            while ((n = in.read(buffer)) != -1 && page.size() < 65536) {
                page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails whatever the
            // page's real charset is.
            return parse(page.toString("ISO-8859-1"));
        } finally {
            connection.disconnect();
        }
    }

    private static ShoutcastInfo parse(String html) {
        // Tags are searched in a lower-cased copy so "<BODY>" also matches; the offsets are then
        // used on the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The +6 skips "<body>". The limit of 7 keeps any further commas inside the song:
        // "12,1,30,100,9,128,Artist - Song, Live" gives the song "Artist - Song, Live".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onInfoLoaded(info);
    }
}

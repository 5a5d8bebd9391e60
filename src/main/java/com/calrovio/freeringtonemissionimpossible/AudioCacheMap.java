/*
 * Holds a CacheItem per address in a concurrent map and reads and writes them through setters that
 * create a record on first use. getters never return null: an unknown address yields the empty
 * record. Records are saved to, and loaded from, an app-private JSON file keyed by address, where
 * each value holds cached, fileName, state and playbackPosition. Only setStatus notifies the
 * status listener; the other setters change the record silently.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache records, keyed by address, and the folder their files are downloaded to. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * A map with no delete listener, for callers that need some map when none is loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Concurrent, so a service worker thread and the main thread can touch records at once.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a blank record on first use, so every setter works on an unknown address;
     * get-then-put is not atomic, so two threads setting a new key at once can each create a
     * record.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The record, or the shared empty one when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Readers get a non-null record even for a null or unknown key, so state, cached and
        // fileName can be read without checks.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The folder downloads go to, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.calrovio.freeringtonemissionimpossible/files/audio_cache").getPath();
    }

    /** The full path of the address's file, or "" when it has none. */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Joins the stored name with getDirectory; an address with no name yields "" instead of a
        // path to the folder itself.
        return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /** A file name for the address: its last path segment, made unique by the address's hash. */
    public String createFilename(String key) {
        // Example: an address ending in "my song!.mp3" keeps that segment as "my_song_.mp3" and
        // gets the key's hash in hex in front; a negative hash such as -1 becomes "ffffffff", and
        // an address with no path segment gets "audio".
        String segment = Uri.parse(key).getLastPathSegment();
        String name = segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public void setFilename(String key, String fileName) {
        record(key).fileName = fileName;
    }

    /**
     * Only this setter calls the status listener, and it calls it even when the state is
     * unchanged.
     */
    public void setStatus(String key, CacheItem.CacheItemState state) {
        record(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setCached(String key, boolean cached) {
        record(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    void setPlaybackPosition(String key, int milliseconds) {
        record(key).playbackPosition = milliseconds;
    }

    /** Takes over the other map's records; where both hold an address, the other's record wins. */
    public void merge(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps, so later changes through either map show
        // in both.
        items.putAll(other.items);
    }

    /** Writes the records to the app's private file of that name. */
    void save(Context context, String filename) throws IOException {
        byte[] bytes;
        try {
            // A JSONException is wrapped so that callers deal with one exception type.
            bytes = toJson().toString().getBytes(Charset.forName("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** Reads the app's private file of that name; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The loaded map has no delete listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.readJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown state name; it is wrapped
            // like a parse error, so a bad state fails the whole load.
            throw new IOException(e);
        }
        return map;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // progress is not written, so a loaded record never has its progress set; org.json
            // drops a null fileName, which load reads back as null.
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("playbackPosition", item.playbackPosition));
        }
        return json;
    }

    private void readJson(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.optJSONObject(key);
            CacheItem item = record(key);
            item.cached = o.optBoolean("cached");
            // The null fallback keeps an absent name null instead of "", which getPath treats the
            // same way.
            item.fileName = o.optString("fileName", null);
            item.state = CacheItem.CacheItemState.valueOf(o.optString("state", CacheItem.CacheItemState.NONE.name()));
            item.playbackPosition = o.optInt("playbackPosition");
        }
    }
}

/*
 * Holds one screen's track list with the current track, its position and the repeat and shuffle
 * modes. previous and next move between tracks through setCurrentIndex, which zeroes the position
 * whenever the track changes. A playlist comes from PlaylistExpander.build, from an Expander that
 * builds items from parallel resource arrays, or from JSON that a Serializer loaded. toJson writes
 * the same keys the loading constructor reads. The shuffle order draws from one static Random,
 * created on first use.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The tracks of one screen, with the current track and the repeat and shuffle modes. */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /** Why the playlist moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created lazily by initialize and shared by every playlist; next calls initialize before
     * drawing from it.
     */
    private static Random random;

    public String id;
    public String title;
    public String path;
    public String folder = "";
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long expandedTime;
    public PlaylistExpander.ExpanderState status;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The current track, -1 while there is none. */
    public int trackIndex = -1;
    /**
     * Reset to 0 by setCurrentIndex whenever the track changes, and by next when ONE_TRACK replays
     * the track.
     */
    public int trackPosition;

    /**
     * Used only by create, which both builders call.
     */
    private Playlist() {
    }

    /** Rebuilds a playlist from what the serializer loaded. */
    public Playlist(Serializer serializer, Context context) {
        // A serializer that has not loaded, failed or was cancelled leaves json null, which gives
        // a playlist of defaults with no items.
        JSONObject json = serializer.json != null ? serializer.json : new JSONObject();
        // toJson puts null fields, and JSONObject.put with a null value removes the key, so a
        // missing key reads back as null here.
        id = json.optString("id", null);
        title = json.optString("title", null);
        path = json.optString("path", null);
        folder = json.optString("folder", "");
        // These valueOf calls throw IllegalArgumentException for a stored name the enum lacks, and
        // that exception escapes the constructor.
        ordering = Ordering.valueOf(json.optString("ordering", Ordering.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        expandedTime = json.optLong("expandedTime");
        status = PlaylistExpander.ExpanderState.valueOf(
                json.optString("status", PlaylistExpander.ExpanderState.EXPANDED.name()));
        trackIndex = json.optInt("trackIndex", -1);
        trackPosition = json.optInt("trackPosition");
        JSONArray array = json.optJSONArray("items");
        // The array != null test in the loop condition covers a file with no items key.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null),
                    AudioItem.TrackType.valueOf(o.optString("type", AudioItem.TrackType.AUDIO.name())));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
    }

    /** Sets up the shared random source that the shuffle order draws from. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether this screen's playlist goes through the manager service (load, expand, save). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getItemCount() {
        // items is public and may be set to null, so a null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getItemCount();
    }

    /** The item at the index, or null off the end. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // A stored index that no longer fits the list reads as -1 here while trackIndex keeps its
        // value. Example: index 5 after the list shrank to 3 items.
        return isValidIndex(trackIndex) ? trackIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // Selecting the track that is already current keeps its position; any other index starts
        // at 0.
        if (index != trackIndex) {
            trackPosition = 0;
        }
        trackIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == trackIndex;
    }

    /** Two playlists are the same playlist when they have the same id, whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same one.
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /** Steps back one track; from the first track it wraps only when repeating all tracks. */
    public boolean previous() {
        int count = getItemCount();
        if (count == 0) {
            return false;
        }
        // With no current track (-1) this gives -2, which takes the same path as stepping back
        // from the first track. Example: with 3 tracks and current 0, OFF and ONE_TRACK return
        // false and change nothing, while ALL_TRACKS moves to 2.
        int index = getCurrentIndex() - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = count - 1;
        }
        setCurrentIndex(index);
        return true;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * ALL_TRACKS wraps to the first and OFF stops, returning false.
     */
    public boolean next(AdvanceReason reason) {
        int count = getItemCount();
        if (count == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // A manual advance moves on even in ONE_TRACK. Only a completed track repeats, and only
        // when one is current: its position is rewound while the index stays.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            trackPosition = 0;
            return true;
        }
        int index;
        // An offset of 1..count-1 from the current index never lands on the current track.
        // Example: with 5 tracks and current 2, random values 0..3 give 3, 4, 0 and 1. With no
        // current track (-1) the range is 0..count-2. This path never reaches the end of the list,
        // so it never returns false, whatever the repeat mode.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            initialize();
            index = (current + 1 + random.nextInt(count - 1)) % count;
        } else {
            index = current + 1;
            // Past the last track, OFF returns false and keeps the current track; ALL_TRACKS wraps
            // to 0.
            if (index >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                index = 0;
            }
        }
        setCurrentIndex(index);
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("path", path).put("folder", folder)
                .put("ordering", ordering.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("expandedTime", expandedTime)
                .put("trackIndex", trackIndex).put("trackPosition", trackPosition);
        // Only a non-null status is written; the loading constructor supplies EXPANDED when the
        // key is absent.
        if (status != null) {
            json.put("status", status.name());
        }
        JSONArray array = new JSONArray();
        // Each item is written with the keys the constructor reads back; null fields drop out of
        // the object in the same way.
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        return json.put("items", array);
    }

    private static Playlist create(String id, String title, List<AudioItem> items) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = title;
        // A null list becomes an empty one, so getItemCount and toJson always have a list to work
        // on.
        playlist.items = items != null ? items : new ArrayList<AudioItem>();
        return playlist;
    }

    /** Builds AudioItems from the parallel resource arrays; null when their lengths differ. */
    static List<AudioItem> buildItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The arrays line up by index: entry i of each describes the same track. A null array or a
        // length mismatch, such as 4 files with 3 titles, gives null instead of a partial list.
        if (files == null || titles == null || descriptions == null || types == null
                || files.length != titles.length || files.length != descriptions.length
                || files.length != types.length) {
            return null;
        }
        List<AudioItem> items = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; ++i) {
            // A type name not in TrackType throws IllegalArgumentException.
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
        }
        return items;
    }

    /** What a screen fills in to build its playlist. */
    public static class PlaylistExpander {
        public enum ExpanderState { EXPANDING, EXPANDED, CANCELLED }

        private final String title;
        public String path;
        public ExpanderState state = ExpanderState.EXPANDING;
        public List<AudioItem> items;
        public long expandedTime;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;

        public PlaylistExpander(Context context) {
            // The title is always the app name from ThemeResolver; callers cannot set it.
            title = ThemeResolver.getAppName(context, ThemeResolver.getAppNameId(context));
        }

        /**
         * Copies the filled-in fields onto a new playlist. The current track stays -1 and the
         * position stays 0.
         */
        public Playlist build() {
            Playlist playlist = create(id, title, items);
            playlist.path = path;
            playlist.status = state;
            playlist.expandedTime = expandedTime;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Fills a playlist from the resource arrays on the manager's worker thread; it can be cancelled. */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        private List<AudioItem> items;
        /**
         * Volatile so that a cancel from another thread is seen by the thread running expand and
         * build.
         */
        public volatile State state = State.PENDING;
        public int trackIndex = -1;
        public int trackPosition;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Skips the work when already cancelled, and skips marking DONE when a cancel is seen
         * after the items are built.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
                items = buildItems(files, titles, descriptions, types);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when it was cancelled or the arrays did not match. */
        public Playlist build() {
            // expandedTime becomes the current time. The track index, position and modes come from
            // this expander's public fields.
            if (isCancelled() || items == null) {
                return null;
            }
            Playlist playlist = create(id, title, items);
            playlist.status = PlaylistExpander.ExpanderState.EXPANDED;
            playlist.expandedTime = System.currentTimeMillis();
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Writes a playlist to, and reads one from, the app's private JSON file. */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final Playlist playlist;
        /**
         * Filled by load and read by the Playlist constructor; it stays null until a load
         * succeeds.
         */
        JSONObject json;
        public volatile State state = State.PENDING;
        /** When the file was written. */
        public long timestamp;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stamps the time first, then writes one UTF-8 JSON object holding that time under
         * "timestamp" and the playlist's toJson under "playlist". The state field is left
         * unchanged, and JSON errors come out as IOException.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(file.toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable JSON leaves FAILED. */
        public void load(Context context, String filename) throws IOException {
            // The state is RUNNING from the start, so a FileNotFoundException from openFileInput
            // leaves it RUNNING.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The whole file is gathered in memory. A cancel stops reading after the current
                // chunk, and the method then returns with json unset and the state still
                // CANCELLED.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject file = new JSONObject(new String(bytes.toByteArray(), UTF8));
                // A file without a numeric timestamp or a playlist object also throws
                // JSONException here and ends FAILED.
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }
    }
}

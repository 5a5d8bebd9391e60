/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. The playlist being worked on sits in a static
 * field: a load or expand replaces it, and a save writes it out, so a caller loads before it
 * expands or saves. Each step records its status both in a volatile field and in
 * SharedPreferences, which lets the static query methods read it without a service instance. A
 * CANCEL intent is handled on the main thread in onStartCommand, so it can flag and stop a loader
 * or expander while the worker is still busy.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio373083_PlaylistManager extends IntentService {
    /**
     * Action prefix for both request and broadcast actions; getActionPrefix exposes it so
     * receivers can build the broadcast action names.
     */
    private static final String ACT_PFX = "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.";
    // Extras use a prefix of their own, without the "Audio373083" part
    private static final String EXTRA_PFX = "com.calrovio.freeringtonemissionimpossible.PlaylistManager.";
    /**
     * Set in onCreate, so it is ready before onHandleIntent runs; local broadcasts reach only
     * receivers in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACT_CANCEL = ACT_PFX + "action.CANCEL";
    private static final String ACT_LOAD = ACT_PFX + "action.LOAD";
    private static final String ACT_EXPAND = ACT_PFX + "action.EXPAND";
    private static final String ACT_SAVE = ACT_PFX + "action.SAVE";

    private static final String ACT_PLAYLIST_LOADED = ACT_PFX+"broadcast.PLAYLIST_LOADED";
    private static final String ACT_PLAYLIST_NOT_LOADED = ACT_PFX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACT_PLAYLIST_EXPANDED = ACT_PFX +"broadcast.PLAYLIST_EXPANDED";
    private static final String ACT_PLAYLIST_SAVED = ACT_PFX +"broadcast.PLAYLIST_SAVED";
    private static final String ACT_ERROR = ACT_PFX+"broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PFX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PFX + "extra.STATUS";

    /**
     * These four fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Serializer loader;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent(ACT_LOAD, null, ctxt, Audio373083_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives the service instance that loaded or expanded it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String STATUS_SHARED_PREF_NAME = "com.sampledev.freeringtonemissionimpossible.Audio373083.PlaylistManager";
    private static final String STATUS_SHARED_PREF_KEY = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf parses the stored
     * name, which only setStatus writes.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPref =
                cw.getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_SHARED_PREF_KEY))
            status = PlaylistManagerStatus.valueOf(sharedPref.getString(STATUS_SHARED_PREF_KEY, PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistManagerStatus storedStatus = getStatus(cw);
        return storedStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so the answer is the last status written; nothing here clears it
     * when the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus storedStatus = getStatus(cw);
        return storedStatus == PlaylistManagerStatus.LOADING
                || storedStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus storedStatus = getStatus(cw);
        return storedStatus == PlaylistManagerStatus.SAVING
                || storedStatus == PlaylistManagerStatus.EXPANDING;
    }

    public Audio373083_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audio373083_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is under way, so a serializer writing a
        // file is left alone; a pending or running expander is cancelled.
        if (status != PlaylistManagerStatus.SAVING &&
                loader != null && (
                loader.state == Playlist.Serializer.State.PENDING ||
                loader.state == Playlist.Serializer.State.RUNNING
        ))
            loader.state = Playlist.Serializer.State.CANCELLED;
        if (expander != null && (
                expander.state == Playlist.Expander.State.PENDING ||
                expander.state == Playlist.Expander.State.RUNNING
        ))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACT_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACT_PFX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACT_LOAD.equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding reports it during the load.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation seen after the load wins over a loaded result and yields
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction(ACT_PLAYLIST_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            intentOut.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(intentOut);
                        } else {
                            Intent intentOut = new Intent();
                            intentOut.setAction(ACT_PLAYLIST_NOT_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            intentOut.putExtra(EXTRA_STATUS, status.name());
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intentOut);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACT_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlistToBeExpanded = Audio373083_PlaylistManager.getCurrentPlaylist();
                if (playlistToBeExpanded != null) {
                    String initialPlaylistId = playlistToBeExpanded.id;
                    Playlist resultingPlaylist = null;
                    // All four ids are needed: getStringArray is called on each one, and 0, the
                    // default here, is not a valid resource id.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not empty; a
                    // null filename still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean saveAfterExpanding =
                            ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent ran skips the expansion entirely.
                    if (cancelled) {
                        resultingPlaylist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                    } else if (playlistToBeExpanded != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it;
                            // the local copy keeps using this instance even if the field is
                            // replaced.
                            expander = new Playlist.Expander(
                                    playlistToBeExpanded.id, playlistToBeExpanded.title);
                            Playlist.Expander pe = expander;
                            if (pe != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Playback state is copied from the current playlist into the
                                // expander before build, so build can carry it into the result.
                                pe.trackIndex = playlistToBeExpanded.trackIndex;
                                pe.shuffleMode = playlistToBeExpanded.shuffleMode;
                                pe.trackPosition = playlistToBeExpanded.trackPosition;
                                pe.repeatMode = playlistToBeExpanded.repeatMode;
                                resultingPlaylist = pe.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over a built result; the error
                    // reports the id captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (resultingPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and the
                        // broadcast sent.
                        AudioService.onPlaylistExpanded(resultingPlaylist);
                        Intent intentOut = new Intent();
                        intentOut.setAction(ACT_PLAYLIST_EXPANDED);
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(resultingPlaylist);
                        intentOut.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                        broadcaster.sendBroadcast(intentOut);
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(resultingPlaylist, filename);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACT_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever the static current playlist holds; a null playlist or a missing
                // filename gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Reuses the loader field for the serializer; because status is SAVING, onDestroy leaves it
     * running. openFileOutput with mode 0, which is MODE_PRIVATE, replaces any existing file of
     * that name.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.Serializer(playlistToSave);
            if (loader != null) {
                try {
                    loader.state = Playlist.Serializer.State.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, 0)));
                        loader.write(out);
                        loader.state = Playlist.Serializer.State.DONE;
                    } catch (IOException e) {
                        // The state is marked FAILED and the exception is rethrown, so the outer
                        // catch records ERROR_SAVING and broadcasts the error.
                        loader.state = Playlist.Serializer.State.FAILED;
                        throw e;
                    } finally {
                        if (out != null) {
                            // Close sits in a finally, so the stream is closed even if flush
                            // throws; an IOException from either one reaches the outer catch.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only when the write, flush and close all succeed.
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACT_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the static query methods see the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = this.getSharedPreferences(
                STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status always goes with the error, so callers set it first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String initialPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (initialPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, initialPlaylistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The time is taken before the load, and age is that time minus the stored timestamp. With a
     * limit of one day (86,400,000 ms) and a file saved two days earlier, age is 172,800,000,
     * which is above the limit, so STALE is set and null returned. A negative age, from a
     * timestamp after now, counts as stale too.
     */
    private Playlist loadPlaylist(String filename,
                                  long skipLoadingIfYoungerThanMs) {
        loader = new Playlist.Serializer();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        loader.state != Playlist.Serializer.State.FAILED) {
                    long age = now - loader.timestamp;
                    if (skipLoadingIfYoungerThanMs > 0L &&
                            (age < 0L || age > skipLoadingIfYoungerThanMs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                    // A fresh load builds the Playlist, records FRESH and passes it to
                    // AudioService before returning.
                    Playlist result = new Playlist(loader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else if (loader.state == Playlist.Serializer.State.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        // For a cancelled load, status is not changed here; the caller sets CANCELLED_LOADING.
        return null;
    }

}

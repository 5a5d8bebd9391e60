package com.calrovio.freeringtonemissionimpossible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio373083 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background reconcile task; onStop cancels it and drops the reference so a stopped activity
     * never gets its onPostExecute refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Title shown in the track-info dialog (dialog 2); onPrepareDialog falls back to a "no title"
     * string when this is null or empty.
     */
    String trackTitle;

    /**
     * Album row for dialog 2; an empty value hides the album heading, divider and text.
     */
    String trackAlbum;

    /**
     * Artist row for dialog 2; streams always set it to "" so the row is hidden for them.
     */
    String trackArtist;

    /**
     * Year row for dialog 2, hidden when empty.
     */
    String trackYear;

    /**
     * Multi-line stream status summary built by showTrackInfo; empty for file tracks, which hides
     * the stream section.
     */
    String trackShoutcast;

    /**
     * Item description shown last in dialog 2; when it is present the dialog restores scrollY on
     * its scroll view.
     */
    String trackDescription;

    /**
     * Item whose info is being fetched while the progress dialog (3) is up. onPrepareDialog for
     * dialog 3 starts a fetch only when this is non-null. It is saved under "GettingTrackInfo" so
     * a recreated activity reloads the playlist at once and can resume.
     */
    AudioItem pendingItem;

    /**
     * Running info task; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose metadata fetch returned null. differsFromLastHtml compares
     * against it so the same failing stream is not fetched again. It is volatile so a write from
     * the fetch callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable. It decides whether onCreate asks the manager to load from
     * file or builds the list in place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready.
     * onServiceConnected and refreshAdapter clear it after acting, and onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
     * and onUserLeaveHint leave playback running because the activity is only being recreated for
     * a configuration change.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; null until the menu is created, or when
     * the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * onSaveInstanceState saves it, and onCreate uses it to force an immediate playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * of the same playlist so both share the current index and state.
     */
    private Playlist playlist;

    /**
     * onServiceDisconnected for the cache service clears this reference.
     */
    private AudioCacheLoader cacheLoader;

    /**
     * Null-checked before each use; onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText and the position broadcast, then reused.
     */
    private TextView currentTimeView;

    /**
     * Lazily found view used by setStatusText; playTrack and onStop reset it to null so the next
     * status update looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Last toolbar colour reported through onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last status or error text. It is saved in the bundle and reapplied by onCreate so the
     * message survives recreation.
     */
    private String statusText;

    /**
     * String resource id of the app name, resolved once in onCreate when still -1. Share messages
     * fall back to it when nothing better is available.
     */
    int sourceLabelId = -1;

    /**
     * Which sound to set while permission requests are outstanding: 1 ringtone, 2 notification, 3
     * alarm, -1 none. The same number doubles as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index of the track to set as a sound, or -1. Always set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Prevents a second bindService while a bind from onStart or playTrack is still pending;
     * onStop clears it after unbinding.
     */
    private boolean serviceStartRequested = false;

    /**
     * Refreshed from the stored preference on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Reused so repeated repeat-mode changes replace the visible message instead of queuing one
     * toast after another.
     */
    private Toast toast = null;

    private int seekPositionUnused = -536870913;

    private int playbackPositionUnused = -536870913;

    /**
     * This and the three flags below control which context-menu entries onCreateItemContextMenu
     * adds, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows share as an always-visible action with an icon;
     * otherwise the share item is removed.
     */
    private boolean shareAsAction = true;

    /**
     * Phase of the blink timer: the next run shows the time view when this is true and hides it
     * when false.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on its thread, so runnables posted from background callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Bound audio service, or null before connection and after onDestroy. onServiceDisconnected
     * only clears serviceBound, so this reference can outlive a lost connection.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound = false;

    /**
     * Cache service used for download, delete and state calls; when null, the same requests go out
     * as intents instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * This receiver and the two below are registered in onStart only when null and unregistered
     * and nulled in onStop, so each start registers a fresh receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View infoDialogView;

    /**
     * Vertical scroll offset of the track-info text. It is saved from the scroll view in
     * onSaveInstanceState and restored by a posted scrollTo once the dialog has laid out.
     */
    int scrollY;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    // Toggles the visibility of the current time view.
    private RunnableTimer blinkTimer = new RunnableTimer(new Runnable() {
            // Each run applies the current phase and then flips it. With timeVisible false the
            // view becomes INVISIBLE and the next run makes it VISIBLE, so successive runs blink
            // the time.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // The flip happens only when the view exists, so the phase does not advance
                    // while there is nothing to blink.
                    timeVisible = !timeVisible;
                }
            }
        });

    // Updates the seek bar once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
            // Polls the service for the playback position and mirrors it on the seek bar and the
            // time label.
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position;
                        position = audioService.getPosition();

                        // A position of -1 means the service has no position, so the label shows
                        // "0:00" instead of formatting -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // Reschedules itself one second later only while the service reports
                        // playing, so the loop stops by itself on pause or stop.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Audio373083.this.seekBarUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Builds a share message of the form "title (album, artist, year) uri" and passes it through
     * the listening_to string. Empty or null parts are left out along with their separating
     * commas. For example, a title "Theme" with no album, artist "Band" and year "1996" gives
     * "Theme (Band, 1996)". If the item is shareable, a space and its uri are appended.
     */
    private String describeItem(AudioItem item) {
        String label;
        String itemTitle;
        itemTitle = "";

        if (item != null) {
            boolean hasAlbum, hasArtist, hasYear;
            String itemAlbum, itemArtist, itemYear;

            itemAlbum = null;
            itemArtist = null;
            itemYear = null;
            label = item.title;

            if ((label != null) && (label.length() > 0)) {
                itemAlbum = item.album;
                itemArtist = item.artist;
                itemYear = item.year;
                hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                hasYear = (itemYear != null) && (itemYear.length() > 0);

                // The parentheses appear only when at least one of album, artist or year has text;
                // a bare title gets no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";

                    if (hasAlbum) {
                        label += itemAlbum;

                        if (hasArtist) {
                            label += ", " + itemArtist;
                        }

                        if (hasYear) {
                            label += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        label += itemArtist;

                        if (hasYear) {
                            label += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        label += itemYear;
                    }

                    label += ")";
                }

                // Only shareable items expose their uri in the message.
                if (item.isShareable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                }

                itemTitle = label;
            } else {
                label = item.uri;

                if ((label != null) && (label.length() > 0)) {
                    itemTitle = item.uri;
                }
            }
        }

        // The final text always goes through the listening_to format, even when itemTitle is
        // empty.
        label = getString(R.string.listening_to, itemTitle);

        return label;
    }

    /**
     * Makes sure storage write permission is held before setting a sound. It records which sound
     * and track first, because a permission grant arrives later in onRequestPermissionsResult with
     * only the request code. When permission is already held it calls setAsSound at once and
     * clears the pending pair.
     */
    private void requestWritePermissionAndSet(
    final int which, final int trackIndex) {
        pendingPermissionRequest = which;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first. Only its OK button goes on to request the permission, with the
            // recorded value as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                   getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // The listener serves both buttons of showConfirmDialog, so this switch
                          // on the button id decides. OK requests the permission; Cancel, or
                          // anything else, drops the pending choice.
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio373083.this,
                                  new String[] {
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                              },  pendingPermissionRequest);
                              break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              // Resetting to -1 makes onActivityResult and
                              // onRequestPermissionsResult act as if nothing is pending.
                              pendingPermissionRequest = -1;
                              pendingTrackIndex = -1;
                          }
                      }
                  }, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingPermissionRequest = -1;
                          pendingTrackIndex = -1;
                      }
                  });
            } else {
                // The request code is which (1, 2 or 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                   Audio373083.this, new String[] {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, which);
            }
        } else {
            // 1, 2 and 3 map to ringtone, notification and alarm, the same numbering as the
            // context-menu groups that call this method.
            switch (which) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver. onCreate passes 0 while track info is showing and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.action.LOAD",
                null, this, Audio373083_PlaylistManager.class);

        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.FILENAME",
            "Audio373083_playlist.json");
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.calrovio.freeringtonemissionimpossible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calrovio.freeringtonemissionimpossible.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Turns a stream metadata result into dialog 2's fields. It can be called from a background
     * callback, so the UI work is posted to the handler. It first clears pendingTask and
     * pendingItem so a later cancel of the progress dialog finds no task to cancel.
     */
    private void showTrackInfo(final AudioItem item,
    final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the progress dialog (3) before showing the info dialog (2) so
                        // they never stack.
                        removeDialog(3);

                        String shoutcast, title;
                        shoutcast = "";

                        if (info != null) {
                            // ShoutcastInfo.empty() is compared by identity. That instance marks a
                            // stream already known to fail, so only the title is shown and no
                            // status lines.
                            if (info != ShoutcastInfo.empty()) {
                                String line;
                                line = System.getProperty(
                                    "line.separator");

                                title = info.getCurrentSong();

                                // When the stream reports a current song, the title becomes the
                                // item title, a blank line, then the song name. An empty current
                                // song leaves just the item title.
                                if (title.length() > 0) {
                                    title = item.title + line + line +
                                        info.getCurrentSong();
                                } else {
                                    title = item.title;
                                }

                                // Five lines separated by the platform line separator: online or
                                // offline (a non-zero status counts as online), current and unique
                                // listeners, peak, maximum, and bitrate.
                                shoutcast = getString(
                                        (info.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                    line + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                    line + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) + line +
                                    getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + line +
                                    getString(R.string.metadata_bitrate,
                                            info.bitrate);
                            } else {
                                title = item.title;
                            }
                        } else {
                            title = item.title;
                        }

                        trackTitle = title;
                        trackShoutcast = shoutcast;
                        // Streams carry no album, artist or year, so those rows are blanked and
                        // onPrepareDialog hides them.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        // A fresh info dialog starts scrolled to the top.
                        scrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        differsFromLastHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service if bound, the activity playlist, and
     * the "REPEAT_MODE" preference that getRepeatMode reads. It then shows msg in the shared
     * toast. A null or empty msg updates silently, which the options-menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
    String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getSharedPreferences(
                "com.calrovio.freeringtonemissionimpossible.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows a message with OK and Cancel that both report to positiveListener, so that listener
     * must switch on the button id. A back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg,
    final DialogInterface.OnClickListener positiveListener,
    final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(msg)
       .setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
       .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the audio service is playing, and reports whether any record changed. It reads
     * through the activity field, so that field must be set before execute. The loop checks
     * isCancelled on each item so a cancel from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio373083 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) &&
            (activity.audioCacheService != null)) {
                String state;
                boolean canAccessRootCache, canAccessCache;

                state = Environment.getExternalStorageState();
                // The cache folder counts as reachable when external storage is mounted, either
                // read-write or read-only.
                canAccessRootCache = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                canAccessCache = ConnectivityUtil.canDownload();

                if (activity.audioService != null) {
                    boolean cachedPlaylistIsCurrent;
                    AudioItem currentAudioItem;

                    // Playing states are only trusted when the service holds the same playlist as
                    // the activity. Otherwise an empty item stands in, so no entry matches the
                    // current item.
                    cachedPlaylistIsCurrent =
                        activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    if (cachedPlaylistIsCurrent) {
                        currentAudioItem =
                            activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    final int count;
                    count = activity.playlist.getItemCount();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url;
                            boolean playingCurrentItem;

                            url = item.uri;
                            // Uris are compared after normalizing and ignoring case, so two
                            // spellings of the same address count as the current item.
                            playingCurrentItem = (currentAudioItem != null) &&
                                    (item.uri != null) &&
                                    (currentAudioItem.uri != null) &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(
                                            currentAudioItem.uri));

                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked cached is demoted when storage is unreachable,
                                // it has no file name, or the named file is gone.
                                if (cacheItem.cached) {
                                    if (!canAccessRootCache ||
                                    (activity.audioCacheService == null) ||
                                    (cacheItem.fileName == null) ||
                                    (cacheItem.fileName.length() <= 0) ||
                                    !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download not yet marked cached is promoted when
                                    // its file exists, or reset to NONE when it does not. For
                                    // example, a DOWNLOADED entry whose file was deleted ends as
                                    // NONE and can be downloaded again.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        final boolean cachedFileExists;

                                        if (!canAccessRootCache ||
                                        (activity.audioCacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0)) {
                                            cachedFileExists = false;
                                        } else {
                                            final File file;
                                            file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }

                                        if (cachedFileExists) {
                                            activity.audioCacheService.setCached(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheItemState cacheState;
                                cacheState = cacheItem.state;

                                // A queued item is handed to the downloader only when downloading
                                // is allowed, the item is cacheable and it is not a live stream.
                                if (canAccessCache &&
                                (cacheState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else {
                                    switch (cacheState) {
                                    case PLAYING:
                                    case STREAMING:
                                        // Any item still marked PLAYING or STREAMING that is not
                                        // the service's current item is set to STOPPED, clearing
                                        // leftover state from earlier playback.
                                        if (!cachedPlaylistIsCurrent ||
                                        !playingCurrentItem) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }

                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (cachedPlaylistIsCurrent && playingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playing states are
                    // left as they are.
                    final int count;
                    count = activity.playlist.getItemCount();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url;

                            url = item.uri;

                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!canAccessRootCache ||
                                    (activity.audioCacheService == null) ||
                                    (cacheItem.fileName == null) ||
                                    (cacheItem.fileName.length() <= 0) ||
                                    !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean cachedFileExists;

                                        if (!canAccessRootCache ||
                                        (activity.audioCacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0)) {
                                            cachedFileExists = false;
                                        } else {
                                            final File file;
                                            file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }

                                        if (cachedFileExists) {
                                            activity.audioCacheService.setCached(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult;
            boolResult = (Boolean) result;

            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && boolResult) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True when html is non-null and differs from the last failed stream uri. With lastBadHtml
     * null, any non-null uri passes. A null uri always gives false.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current;
            current = audioService.getPlaylist();

            if (current != null) {
                Playlist.initialize();

                final Playlist existing;
                existing = playlist;

                boolean same;

                // The service's playlist counts as the activity's when it is the same instance or
                // every listed field matches, including the items.
                if (existing == current) {
                    same = true;
                } else {
                    same = (existing != null) &&
                        ObjectUtil.equal(current.title, existing.title) &&
                        ObjectUtil.equal(current.id, existing.id) &&
                        ObjectUtil.equal(current.ordering, existing.ordering) &&
                        ObjectUtil.equal(current.folder, existing.folder) &&
                        ObjectUtil.equal(current.shuffleMode, existing.shuffleMode) &&
                        ObjectUtil.equal(current.expandedTime, existing.expandedTime) &&
                        ObjectUtil.equal(current.repeatMode, existing.repeatMode) &&
                        ObjectUtil.equal(current.status, existing.status) &&
                        ObjectUtil.equal(current.items, existing.items) &&
                        ObjectUtil.equal(current.path, existing.path);
                }

                if (!same) {
                    // When the service is on a different playlist, this returns without touching
                    // the service, so its playback is not replaced.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index;
                    index = current.getCurrentIndex();

                    // The service's current item has to be found again in the new playlist when
                    // its own index is -1 or no longer points at that item. The search tries item
                    // equality first, then the uri ignoring case. For example, if "a.mp3" was at
                    // index 2 and sits at index 4 after a reload, the new playlist's current index
                    // becomes 4.
                    if ((index == -1) ||
                    !AudioItem.isSameItem(current.getItem(index),
                        audioService.getCurrentItem())) {
                        final AudioItem item;
                        item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                final String url;
                                url = item.uri;

                                if ((newPlaylist.items != null) && (url != null)) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index not found stays -1 and fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state so the list shows the
                // right play or pause state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it in the title view if the layout has
     * one.
     */
    private void setStatusText(final String msg) {
        statusText = msg;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Explains why system-settings write access is needed, then opens this app's page in the
     * platform's write-settings screen with request code 50. onActivityResult for 50 re-checks
     * access and continues with requestWritePermissionAndSet using the recorded pending pair.
     */
    private void requestWriteSettingsAndSet(
    final int which, final int trackIndex) {
        pendingPermissionRequest = which;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This inner which is the button id and hides the method's parameter; the
                    // pending fields already hold the sound choice.
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:" +
                                "com.calrovio.freeringtonemissionimpossible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Makes index current in the activity playlist and, if the service is bound and the adapter
     * has an item there, asks the service to play it. The item is read from the adapter's
     * playlist, which can differ from the activity's after a reload, so no item means nothing is
     * sent.
     */
    private void playTrack(int index) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item;
        item = (adapter == null) ? null
            : ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null);

        if ((item != null) && (audioService != null)) {
            final Intent intent;
            final String action;

            // The activity playlist is given to the service before the PLAY intent, so TRACK_INDEX
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            action = audioService.getActionPlay();
            intent = new Intent(action, null, this,
                    audioService.getClass());

            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TRACK_INDEX",
                index);
            startService(intent);

            // Forces setStatusText to look up the title view again.
            trackTitleView = null;

            // If the connection was lost while audioService was still set, this binds again with
            // the same intent.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the chosen track to the set-ringtone service after several checks, each of which shows
     * a toast and stops. The checks are: external storage mounted, a playlist present, a valid
     * index with an item, not a live stream, and, for ringtones only, a device with phone
     * capability. type must be one of the three RingtoneManager constants, because getTypeLabel
     * throws for anything else.
     */
    private void setAsSound(int index, int type) {
        String state;

        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG)
                           .show();
                        return;
                    }

                    if ((!hasPhoneFeature()) &&
                    (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this,
                            SetRingtoneService.class);

                    // The service gets the item, the playlist's asset folder and the sound type.
                    // The folder is needed because item uris are relative to it.
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the service connects, the activity and the service agree on one playlist. An empty or
     * missing service playlist receives the activity's. The same playlist makes the activity adopt
     * the service's instance, so index and state are shared, and the adapter is pointed at it. A
     * different non-empty playlist is left alone. After that, any pending auto-play is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
            IBinder binder) {
                // The binder wraps a reference to the service, which is read here and cast to the
                // audio service type.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                if ((playlist != null) && (audioService != null)) {
                    Playlist current;
                    current = audioService.getPlaylist();

                    if ((current == null) ||
                    (current.getItemCount() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }

                    // An index from the launching intent wins over the generic auto-play. Both
                    // flags are cleared so refreshAdapter does not start playback a second time.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
            IBinder binder) {
                // Makes "audio_cache.dat" the cache service's active file, then merges this
                // activity's own cache file into it in the background.
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;

                AudioCacheService cache;
                cache = audioCacheService;

                if ("audio_cache.dat".length() > 0) {
                    // When a different file is loaded under a non-empty name, its map is
                    // registered and saved under that name before switching. With no name, or no
                    // map at all, the service switches directly.
                    if (cache.currentMap != null) {
                        if (!"audio_cache.dat".equals(cache.currentFilename)) {
                            if ((cache.currentFilename == null) ||
                            (cache.currentFilename.length() <= 0)) {
                                cache.switchToFile("audio_cache.dat", true);
                            } else {
                                AudioCacheService.registerMap(cache.currentFilename,
                                    cache.currentMap);
                                cache.saveCache(cache.currentFilename);
                                cache.switchToFile("audio_cache.dat", false);
                            }
                        }
                    } else {
                        cache.switchToFile("audio_cache.dat", false);
                    }
                }

                cache = audioCacheService;
                String filename;
                filename = "Audio373083_cache.dat";

                // The per-activity file is merged only when it has not been recorded as missing
                // and is not already the active file. MERGE_AND_DELETE is passed to the loader.
                if ((filename.length() > 0) &&
                !AudioCacheService.wasNotFound(cache,
                    filename) &&
                !filename.equals(cache.currentFilename)) {
                    Intent intent = new Intent(
                            cache, AudioCacheLoader.class);

                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME",
                        filename);
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.MERGE_AND_DELETE",
                        true);
                    cache.startService(intent);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheLoader = null;
            }
    };

    /**
     * Reacts to audio service broadcasts, but only while the service plays this activity's
     * playlist, so updates about another list never redraw this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change only redraws the list; the rows read play state from the playlist
            // themselves.
            if ("com.calrovio.freeringtonemissionimpossible.broadcast.STATE_CHANGED".equals(action)) {
                final String state;
                final int playerType;
                state = intent.getStringExtra(
                        "com.calrovio.freeringtonemissionimpossible.extra.STATE");
                playerType = intent.getIntExtra(
                        "com.calrovio.freeringtonemissionimpossible.extra.PLAYER_TYPE",
                        0);

                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calrovio.freeringtonemissionimpossible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown both on the seek bar and as
                // formatted time.
                if (seekBar != null) {
                    final int position;
                    position = intent.getIntExtra(
                            "com.calrovio.freeringtonemissionimpossible.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(
                                R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.calrovio.freeringtonemissionimpossible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                /* don't care */
            } else if ("com.calrovio.freeringtonemissionimpossible.broadcast.TRACK_CHANGED".equals(action)) {
                /* don't care */
            } else if ("com.calrovio.freeringtonemissionimpossible.broadcast.ERROR".equals(action)) {
                String msg;
                msg = intent.getStringExtra(
                        "com.calrovio.freeringtonemissionimpossible.extra.ERROR_MESSAGE");

                // Only errors that carry a message change the status text.
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of the load, expand, save and error requests sent to the playlist
     * manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean currentPlayer;
                // Decided before the playlist field is replaced. It is true when the service has
                // no playlist or holds the activity's previous one, and only then does the loaded
                // list take over playback.
                currentPlayer = (audioService != null) &&
                          ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager hands over the playlist through a static holder rather than through
                // the intent.
                final Playlist playlist =
                   Audio373083_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio373083.this.playlist = playlist;
                    // The user's stored repeat and shuffle modes replace whatever the file
                    // contained.
                    Audio373083.this.playlist.repeatMode = repeatMode;
                    Audio373083.this.playlist.shuffleMode =
                        shuffleMode;

                    syncServicePlaylist(Audio373083.this.playlist);
                    refreshAdapter();
                    // Saving right after a load writes the playlist with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    if (currentPlayer) {
                        audioService.setPlaylist(Audio373083.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean currentPlayer;
                currentPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                final Playlist playlist;
                playlist = Audio373083_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio373083.this.playlist = playlist;
                    Audio373083.this.playlist.repeatMode = repeatMode;
                    Audio373083.this.playlist.shuffleMode =
                        shuffleMode;

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    syncServicePlaylist(Audio373083.this.playlist);
                    refreshAdapter();

                    if (currentPlayer) {
                        audioService.setPlaylist(Audio373083.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                // Ends the refresh progress started by expandPlaylist.
                hideRefreshItem();
            } else if ("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                /* don't care */
            } else if ("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName;
                statusName = intent.getStringExtra(
                        "com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    final PlaylistManagerStatus status;
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    status = PlaylistManagerStatus.valueOf(statusName);

                    // Only an expansion error affects the screen, by ending the refresh progress;
                    // load and save errors are ignored.
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row taps play the tapped track. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item;
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without phone capability are not offered the ringtone entry; setAsSound
            // blocks that case again.
            if (ringtoneEnabled && hasPhoneFeature()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int type) {
        int id;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;

            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;

            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;

            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        String eventName;
        eventName = "Soundboard";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Rebuilds the playlist from the track resources through the manager service. An
     * expander-built playlist with this activity's path, manual ordering, the stored modes and the
     * class name as id is installed first, and the manager works against it. The intent names the
     * four parallel resource arrays and asks for a save afterwards. Completion arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio373083_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio373083/playlist_841288_731979_373083";
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio373083_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio373083_track_files);
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio373083_track_titles);
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio373083_track_descriptions);
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio373083_track_types);
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.FILENAME",
            "Audio373083_playlist.json");
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        // Shows refresh progress now, or remembers to once the menu exists.
        updateRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use. It restores the
     * last saved scroll row, then starts any pending auto-play. Auto-play happens only when the
     * service is bound and either stopped or paused on another playlist, so it never interrupts
     * playback of this list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, // context
                        this, // recycler view item click listener
                        this, // recycler view item context menu listener
                        playlist);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref;
            int listIndex;
            pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                // Reads the first fully visible row that saveListIndex stored; 0 when nothing has
                // been saved yet.
                listIndex = pref.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrackIndex >= 0) {
                    boolean cachedPlaylistIsCurrent;
                    cachedPlaylistIsCurrent =
                        playlist.isSamePlaylist(
                            audioService.getPlaylist());

                    if (audioService.isStopped() ||
                    (audioService.isPaused() && !cachedPlaylistIsCurrent)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // The intent's track index is used only once, whether or not playback actually
                    // started.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean cachedPlaylistIsCurrent;
                    cachedPlaylistIsCurrent =
                        playlist.isSamePlaylist(
                            audioService.getPlaylist());

                    if (audioService.isStopped() ||
                    (audioService.isPaused() && !cachedPlaylistIsCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so autoPlayPending needs no reset.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the stored "REPEAT_MODE" preference, defaulting to OFF. The stored name must match a
     * RepeatMode constant, because valueOf throws IllegalArgumentException otherwise. The
     * playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getSharedPreferences(
                "com.calrovio.freeringtonemissionimpossible.SoundBoardActivity",
                MODE_PRIVATE);

        Playlist.RepeatMode value = null;

        if (pref != null) {
            value = Playlist.RepeatMode.valueOf(pref.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                    )
                );
        }

        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * Returns SEQUENTIAL, the value it starts with.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's preferences for
     * refreshAdapter to scroll back to. When no row is fully visible, for example in an empty
     * list, NO_POSITION is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref;
            pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor;

                editor = pref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as the activity. Transport
     * buttons and service broadcasts use this to decide whether they concern this list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs an explicit user grant checked here; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        final boolean rc;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * A missing telephony service counts as having a phone, so only a reported phone type of NONE
     * blocks ringtones.
     */
    private boolean hasPhoneFeature() {
        final TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
          (telephonyManager.getPhoneType() !=
              TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it only
     * records the request in startProgressWhenReady.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and drops any deferred request, so a later menu
     * creation does not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Publishes the activity's playlist to the manager's static holder before starting the SAVE
     * request, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent;
        intent = new Intent(
                "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.action.SAVE",
                null, this, Audio373083_PlaylistManager.class);
        intent.putExtra("com.calrovio.freeringtonemissionimpossible.PlaylistManager.extra.FILENAME",
            "Audio373083_playlist.json");
        Audio373083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, using the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        switch (requestCode) {
        case 50:

            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                (pendingTrackIndex != -1)) {
                    requestWritePermissionAndSet(pendingPermissionRequest,
                        pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only when it is playing this playlist, and
     * otherwise move the activity's own current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity playlist is installed first so the TRACK_INDEX sent next refers
                    // to it; the index is the playlist's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    String action;
                    action = audioService.getActionPlay();

                    Intent intent;

                    intent = new Intent(action, null, this,
                            audioService.getClass());
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYER_TYPE",
                        1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action;
                    action = audioService.getActionPause();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action;
                    action = audioService.getActionStop();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    String action;
                    action = audioService.getActionRewind();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action;
                    action = audioService.getActionSkip();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                mode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in the
                // shared toast.
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                        getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                        getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,
                        getString(R.string.repeat_is_off));

                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice. The item id is the row position and the group id is the
     * action. Groups 11 to 19 and 6 are download and playback actions; 1 to 4 come from
     * onCreateItemContextMenu. A handled group returns true, and NO_POSITION or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index;
        index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 11:
            // Download Now

            if (playlist != null) {
                final AudioItem audioItem;
                audioItem = playlist.getItem(index);

                if ((audioItem != null) && audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent distinct, because the platform can match
                        // PendingIntents that share a request code and an equal intent.
                        final int requestCode;
                        requestCode = RequestCodes.next();

                        final Playlist playlist;
                        playlist = this.playlist;

                        final String title;
                        title = audioItem.title;

                        final Intent intent;
                        // This intent is fired when the download finishes. It plays the track at
                        // this index, names the playlist and the manager's action prefix, and
                        // includes a load intent so the service can reload the saved playlist.
                        intent = new Intent("com.calrovio.freeringtonemissionimpossible.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TRACK_INDEX",
                            index);
                        intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYER_TYPE",
                            1);

                        if (playlist != null) {
                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio373083_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TITLE",
                                title);
                        }

                        final Intent loadIntent;
                        loadIntent = Audio373083_PlaylistManager.createLoadIntent(
                                this, "Audio373083_playlist.json");

                        final int flags = 0;

                        intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, flags));

                        final PendingIntent pendingIntent;
                        pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, flags);

                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent with the same uri and the autoplay intent is sent to
                            // the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                    false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent;
                                downloadIntent = new Intent(
                                        "com.calrovio.freeringtonemissionimpossible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;

        case 12:
            // Download Later

            if (playlist != null) {
                final AudioItem audioItem;
                audioItem = playlist.getItem(index);

                if ((audioItem != null) && audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Queues the item for later download, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent;
                            intent = new Intent(
                                    "com.calrovio.freeringtonemissionimpossible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
            }

            break;

        case 13:
            // Stop Download

            if ((playlist != null) && (audioCacheService != null)) {
                final AudioItem audioItem;
                audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    AudioCacheService cache;
                    cache = audioCacheService;

                    String url;
                    url = audioItem.uri;

                    if ((cache.currentMap != null) && (url != null) &&
                    (url.length() > 0)) {
                        CacheItem.CacheItemState state = cache.currentMap.getState(url);

                        // Only a queued or running download can be cancelled. The cancel goes to
                        // the downloader with the uri, the current time and the active cache file
                        // name.
                        if ((state == CacheItem.CacheItemState.QUEUED) ||
                        (state == CacheItem.CacheItemState.DOWNLOADING)) {
                            Intent intent;
                            intent = new Intent(
                                    "com.calrovio.freeringtonemissionimpossible.FileDownloader.action.CANCEL",
                                    null,
                                    cache.getApplicationContext(),
                                    FileDownloader.class);

                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI",
                                url);
                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TIMESTAMP",
                                System.currentTimeMillis());
                            intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUDIO_CACHE_FILENAME",
                                cache.currentFilename);
                            cache.startService(intent);
                        }
                    }
                }
            }

            break;

        case 14:
        case 15:
            // Play

            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        case 16:
            // Pause

            if ((audioService != null) && (playlist != null)) {
                boolean currentPlayer;
                currentPlayer = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                // Pause applies only when the service plays this playlist and the chosen row is
                // its current item.
                if (currentPlayer && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    String action;
                    action = audioService.getActionPause();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }

            break;

        case 17:
            // Stop Playing/Streaming

            if ((audioService != null) && (playlist != null)) {
                boolean currentPlayer;
                currentPlayer = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (currentPlayer && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    String action;
                    action = audioService.getActionStop();

                    Intent intent;
                    intent = new Intent(action, null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }

            break;

        case 18:
            // Clear Playback Position

            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                boolean currentPlayer;
                currentPlayer = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                // For the playing item, both the service's position and the cached position are
                // reset. For any other item only the cached position is reset, and that needs the
                // cache service.
                if (currentPlayer && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.clearPosition();

                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(
                            playlist.getItemUri(index), 0);
                    }

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(
                        playlist.getItemUri(index), 0);
                    changed = true;
                }

                if (changed) {
                    final RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case 19:
            // Delete Cached File

            if (playlist != null) {
                final AudioItem audioItem;
                audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // Deletes through the bound cache service when possible, otherwise through a
                    // DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent intent;
                        intent = new Intent(
                                "com.calrovio.freeringtonemissionimpossible.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI",
                            audioItem.uri);
                        startService(intent);
                    }
                }
            }

            break;

        case 6:
            // Get Track Info

            if (playlist != null) {
                final AudioItem audioItem;
                audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Stores the item and opens the progress dialog. onPrepareDialog for dialog 3
                    // then starts the actual fetch based on pendingItem.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            break;

        case 1:

            // Each sound entry first checks the system-settings grant. If it is missing, the
            // settings screen is opened first; either way the chain ends in setAsSound.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(1, index);
                } else {
                    requestWriteSettingsAndSet(1, index);
                }
            }

            break;

        case 2:

            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(2, index);
                } else {
                    requestWriteSettingsAndSet(2, index);
                }
            }

            break;

        case 3:

            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(3, index);
                } else {
                    requestWriteSettingsAndSet(3, index);
                }
            }

            break;

        case 4: {
            Intent intent;
            intent = null;

            if (shareEnabled) {
                if (playlist != null) {
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        String msg;
                        // The share text comes from describeItem, with the app name inside
                        // listening_to used when that text is empty.
                        msg = describeItem(audioItem);

                        msg = (msg.length() == 0) ?
                          getString(R.string.listening_to,
                              ThemeResolver.getAppName(this, sourceLabelId))
                          : msg;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;
        }

        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and progress state, reads the auto-play index, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded through the
     * manager and any other is built in place from four parallel string arrays. When the manager
     * is busy, its broadcast will deliver the result. Finally it records the display rotation for
     * onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373083_activity_title);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceLabelId == -1) {
            sourceLabelId = ThemeResolver.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");

            // A saved pendingItem means an info fetch was interrupted; gettingTrackInfo then
            // forces an immediate playlist load.
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(
                    "TrackInfoTitle");

            trackAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");

            trackArtist = savedInstanceState.getString(
                    "TrackInfoArtist");

            trackYear = savedInstanceState.getString(
                    "TrackInfoYear");

            trackShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");

            trackDescription = savedInstanceState.getString(
                    "TrackInfoDescription");

            scrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager already loading or expanding will broadcast its result, so no second request
        // is started.
        if (!Audio373083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load at once while track info is shown, otherwise accept a playlist up to a day old.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(
                        this);

                expander.path = "Audio373083/playlist_841288_731979_373083";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;

                final Resources res;
                res = getResources();

                final String[] files;
                files = res.getStringArray(R.array.Audio373083_track_files);

                final String[] titles;
                titles = res.getStringArray(R.array.Audio373083_track_titles);

                final String[] descriptions;
                descriptions = res.getStringArray(R.array.Audio373083_track_descriptions);

                final String[] types;
                types = res.getStringArray(R.array.Audio373083_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;

                boolean cancelled = false;

                // The four arrays are parallel, one entry per track. If any is missing or their
                // lengths differ, no items are built and the playlist gets a null item list.
                if (files != null && titles != null &&
                descriptions != null && types != null &&
                files.length == titles.length &&
                files.length == descriptions.length &&
                files.length == types.length) {
                    expander.items = new ArrayList<>(files.length);

                    for (int i = 0, count = files.length; i < count; ++i) {
                        if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }

                        final String file = files[i];
                        final String rawType = types[i];
                        // Each type string must name a TrackType constant, because valueOf throws
                        // IllegalArgumentException for anything else.
                        final AudioItem.TrackType mediaType = AudioItem.TrackType.valueOf(
                                rawType);
                        final AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = file;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = mediaType;

                        final AudioItem item = builder.build();

                        expander.items.add(item);
                    }
                }

                // Only a completed build is stamped with the current time and marked EXPANDED.
                if (!cancelled) {
                    expander.expandedTime = System.currentTimeMillis();
                    expander.state =
                        Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                }

                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start, expandability is re-read; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio373083_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager windowManager;
        Display display;
        windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final AlertDialog.Builder builder;

        switch (id) {
        case 2:
            final LayoutInflater inflater;
            inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info,
                    null);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(infoDialogView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the info dialog by OK or cancel clears showingTrackInfo, so
                        // it is not shown again after recreation.
                        showingTrackInfo = false;
                    }
                })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();

            break;

        case 3:
            dialog = new ProgressDialog(this);

            final ProgressDialog progressDialog;
            progressDialog = (ProgressDialog) dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch, forgets the item
                        // and removes the dialog so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share becomes an icon action or is removed. The refresh item is
     * kept only when a refresh action is needed, and any progress requested earlier is replayed on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
            findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really finishing while the service plays. A
     * configuration change, flagged by retainingInstance, leaves it playing. Any info fetch is
     * cancelled and the references are dropped.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && !retainingInstance &&
        audioService.isPlaying()) {
            String action;
            action = audioService.getActionStop();

            Intent intent;
            intent = new Intent(action, null, this,
                    audioService.getClass());

            startService(intent);
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu choices, and anything this switch leaves unhandled goes to the
     * superclass. The repeat-mode items apply their mode silently and count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;

            break;

        case R.id.refresh:
            // The scroll row is saved before the rebuild so refreshAdapter can restore it
            // afterwards.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.repeat_mode_off:
            handled = false;

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            handled = false;

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            handled = false;

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.shuffle_mode_off: {
            handled = false;

            break;
        }

        case R.id.shuffle_mode_on: {
            handled = false;

            break;
        }

        case R.id.share:
            String msg = "";

            // Prefer the audio service's now playing text.
            if ((audioService != null) && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();

                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                !nowPlaying.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, nowPlaying);
                }

                final AudioItem currentItem;
                currentItem = audioService.getCurrentItem();

                // The shareable current item's uri is appended to the now-playing text, separated
                // by a space when that text exists.
                if ((currentItem != null) && currentItem.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                msg = describeItem(playlist.getCurrentItem());
            }

            msg = (msg.length() == 0) ?
              getString(R.string.listening_to,
                  ThemeResolver.getAppName(this, sourceLabelId))
              : msg;

            final Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;

            break;

        case R.id.stop:
            if (audioService != null) {
                String action;
                action = audioService.getActionStop();

                Intent stopIntent;
                stopIntent = new Intent(action, null, this,
                        audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stops playback when the activity pauses while playing, unless the display rotation differs
     * from the one seen in onCreate. For example, with rotation 0 at creation and 0 now, playback
     * stops; rotated to 1, the pause comes from a rotation and playback continues. It also saves
     * the scroll row and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((audioService != null) && (audioService.isPlaying())) {
            WindowManager windowManager;
            windowManager = (WindowManager) getSystemService(
                    Context.WINDOW_SERVICE);

            Display display;
            display = windowManager.getDefaultDisplay();

            if (display != null) {
                int orientation;
                orientation = display.getRotation();

                if (displayRotation == orientation) {
                    String action;
                    action = audioService.getActionStop();

                    Intent stopIntent;
                    stopIntent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView textView;
                    textView = infoDialogView.findViewById(
                            R.id.title_text);

                    if (textView != null) {
                        String text;

                        if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackTitle;
                        }

                        textView.setText(text);
                    }

                    View heading, line;
                    heading = infoDialogView.findViewById(R.id.artist_heading);
                    line = infoDialogView.findViewById(R.id.artist_line);
                    textView = infoDialogView.findViewById(
                            R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    textView = infoDialogView.findViewById(
                            R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    textView = infoDialogView.findViewById(
                            R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(
                            R.id.shoutcast_heading);

                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    textView = infoDialogView.findViewById(
                            R.id.shoutcast_text);

                    if ((trackShoutcast != null) &&
                    (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(
                            R.id.description_heading);

                    line = infoDialogView.findViewById(
                            R.id.description_line);
                    textView = infoDialogView.findViewById(
                            R.id.description_text);

                    if ((trackDescription != null) &&
                    (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;
                            scrollView = infoDialogView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog lays out the new
                                // text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                            scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item;
                item = pendingItem;

                // Live streams use the stream metadata task, unless the same uri failed last time,
                // in which case the empty marker skips the network call.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingItem = item;

                        final ShoutcastInfoTask.Listener listener;
                        listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    // A null result records the uri as failing, so the next
                                    // request for it uses the empty marker.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }
                            };

                        final ShoutcastInfoTask task;
                        task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    final TrackInfoTask.Listener listener;
                    listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title,
                            final String album, final String artist,
                            final String year) {
                                // File tracks get album, artist and year from the info task. An
                                // empty title falls back to the playlist title, and the stream
                                // section is blanked.
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                trackTitle = ((title != null) &&
                                                    (title.length() > 0)) ? title : item.title;
                                                trackAlbum = album;
                                                trackArtist = artist;
                                                trackYear = year;
                                                trackShoutcast = "";
                                                trackDescription = item.description;
                                                scrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        };

                    // Asset tracks are read through an asset file descriptor, with the path
                    // prefixed by the playlist folder when one is set. Other uris are handed to
                    // the URL-based task.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task;
                        task = new AssetTrackInfoTask(listener);
                        pendingTask = task;

                        try {
                            final String path;
                            path = item.uri;

                            final String folder;
                            folder = playlist.folder;

                            String infoId;

                            if ((folder == null) || "".equals(folder)) {
                                infoId = path;
                            } else {
                                infoId = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(infoId) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item,
                                                null);
                                        }
                                    });
                            }
                        }
                    } else {
                        final UrlTrackInfoTask task;
                        task = new UrlTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With nothing pending, for example after recreation, the progress dialog is
                // dismissed instead of spinning forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode;
        mode = menu.findItem(R.id.repeat_mode);

        if (mode != null) {
            SubMenu submenu;
            submenu = mode.getSubMenu();

            if (submenu != null) {
                MenuItem repeatMode;
                repeatMode = null;
                Playlist.RepeatMode repeatModeEnum;
                repeatModeEnum = getRepeatMode();

                switch (repeatModeEnum) {
                case ONE_TRACK:
                    repeatMode = submenu.findItem(R.id.repeat_mode_single);

                    break;

                case ALL_TRACKS:
                    repeatMode = submenu.findItem(R.id.repeat_mode_all);

                    break;

                default:
                    repeatMode = submenu.findItem(R.id.repeat_mode_off);

                    break;
                }

                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step. Request codes 1 to 3 set the sound for
     * pendingTrackIndex when the first result is a grant. An empty result array, as from an
     * interrupted request, does nothing. The pending pair is cleared in every case, so a denial
     * ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:

            if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:

            if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:

            if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's state: an
     * EXPANDED status triggers a new expansion, and SAVED triggers a load.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistManagerStatus status;
            status = Audio373083_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Use the default daily refresh delay.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change, so onDestroy and
     * onUserLeaveHint keep playback running; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and progress state under the keys onCreate reads. The live scroll
     * offset is captured from the dialog first, so the reopened dialog scrolls back to the same
     * place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View view;
                view = infoDialogView.findViewById(R.id.scrollview);

                if (view != null) {
                    scrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                        scrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds the soundboard service once (guarded by
     * serviceStartRequested), and registers the audio, ringtone and playlist receivers with the
     * local broadcast manager. Each receiver is registered only if its field is null; onStop
     * unregisters it and sets the field back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;

                final Intent intent;
                // The bind intent names the START action and player type 1; the connection
                // callback then shares the playlist with the service.
                intent = new Intent("com.calrovio.freeringtonemissionimpossible.soundboard.action.START",
                        null, this, SoundboardService.class);

                intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PLAYER_TYPE",
                    1);

                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }

        AudioServiceReceiver receiver;
        receiver = audioServiceReceiver;

        if (receiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.calrovio.freeringtonemissionimpossible.broadcast.STATE_CHANGED");

            filter.addAction("com.calrovio.freeringtonemissionimpossible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.broadcast.POSITION_CHANGED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            receiver = audioServiceReceiver;

            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }

        SetRingtoneReceiver ringtoneReceiver;
        ringtoneReceiver = setRingtoneReceiver;

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.calrovio.freeringtonemissionimpossible.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.calrovio.freeringtonemissionimpossible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            ringtoneReceiver = setRingtoneReceiver;

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        PlaylistManagerReceiver playlistReceiver;
        playlistReceiver = playlistManagerReceiver;

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            playlistReceiver = playlistManagerReceiver;

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * reconcile task, and unbinds the service. It then unregisters all three receivers and drops
     * cached views, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio373083_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStartRequested is reset together with the binding so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Keeps the reported toolbar colour; a value of -1 leaves the stored colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    /**
     * Stops playback when the user leaves for another app, for example with the home button,
     * unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) &&
        !retainingInstance &&
        (audioService.isPlaying())) {
            String action;
            action = audioService.getActionStop();

            Intent intent;
            intent = new Intent(action, null, this,
                    audioService.getClass());

            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

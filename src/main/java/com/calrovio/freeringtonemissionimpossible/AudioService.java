/*
 * Plays a playlist, or a single address sent with the URL action, through one MediaPlayer at a
 * time, while a foreground notification keeps the service running. A play request releases the old
 * player, opens an asset or web source, broadcasts the new track and prepares asynchronously;
 * startMediaPlayer then seeks to the stored position and starts. Every state change goes through
 * setPlaybackState, which copies the state into the playlist and broadcasts it, and the position
 * is broadcast each second while playing. Subclasses supply the action names, the audio focus
 * calls, the play mode and the callbacks for progress, pause, resume, completion and stop.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer as a foreground service, and tells the
 * screens what it does through local broadcasts.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing counts as playing for isPlaying; Stopped is the only state isActive treats as
     * idle.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { NO_FOCUS, FOCUSED }

    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.";
    static final String BROADCAST_STATE_CHANGED = PFX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PFX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PFX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PFX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PFX + "broadcast.ERROR";
    static final String EXTRA_STATE = PFX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PFX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PFX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PFX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PFX + "extra.TRACK_INDEX";
    static final String EXTRA_TITLE = PFX + "extra.TITLE";
    /** A sound plays on its own; the next one follows only while repeating. */
    static final int PLAY_MODE_SINGLE = 1;
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, so the playlist manager can reach it. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Written only by setPlaybackState, which keeps the playlist's copy and the broadcasts in step
     * with it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusListener focusListener;
    /** The controls of the prepared player, null while there is none. */
    MediaControls mediaControls;
    /**
     * Sent with each state broadcast; this class never assigns it, so it stays 0 unless set from
     * outside.
     */
    int playerType;
    private Playlist playlist;
    /** A single address played through the URL action instead of a playlist track. */
    private AudioItem urlItem;
    private MediaPlayer player;
    private boolean autoPlay;
    /**
     * True when the source was opened by address, not as an asset.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;
    /**
     * Main looper, so the position updater runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run broadcasts the position and reports it to onTrackProgress; before preparation, or
     * once stopped, that position is -1.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            int position = getPosition();
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
            AudioItem item = getCurrentItem();
            if (item != null) {
                onTrackProgress(item.uri, position);
            }
            // The chain ends by itself as soon as playback leaves Playing.
            if (playbackState == PlaybackState.Playing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public abstract String getActionPlay();

    public abstract String getActionPause();

    public abstract String getActionStop();

    public abstract String getActionSkip();

    public abstract String getActionRewind();

    protected abstract void onTrackProgress(String uri, long milliseconds);

    protected abstract void onSourceChanged(String source);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackResumed();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackStopped();

    abstract int getPlayMode();

    abstract int getAudioStreamType();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void abandonAudioFocus();

    abstract void requestAudioFocus();

    /** The manager loaded this playlist: a copy of the one being played takes up its current track. */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptCurrentTrack(playlist);
    }

    /** The manager expanded this playlist: as for a loaded one. */
    static void onPlaylistExpanded(Playlist playlist) {
        adoptCurrentTrack(playlist);
    }

    /**
     * Example: the service plays a playlist at track 4 and a new copy of it with only 3 tracks
     * loads; index 4 is invalid there, so the copy keeps its own track and position.
     */
    private static void adoptCurrentTrack(Playlist playlist) {
        AudioService service = running.get();
        Playlist playing = service != null ? service.playlist : null;
        // The identity check keeps the playing playlist from copying onto itself.
        if (playlist != null && playing != null && playing != playlist && playing.isSamePlaylist(playlist)
                && playlist.isValidIndex(playing.getCurrentIndex())) {
            playlist.trackIndex = playing.trackIndex;
            playlist.trackPosition = playing.trackPosition;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so nothing may broadcast before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
        nowPlayingText = getString(R.string.no_track);
        // A newer instance replaces any older one here.
        running = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; IMPORTANCE_LOW shows the notification without
            // sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.Audio373083_activity_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // The reference is cleared only if it still points here, so a newer instance stays
        // reachable.
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in the current track, or -1 when no track is under way. */
    public int getPosition() {
        // A player that is still preparing or is released has no position to give, so those states
        // return -1.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        // A URL item takes precedence over the playlist's current track.
        if (urlItem != null) {
            return urlItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlayerState() {
        return playbackState;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Starts the current track over and forgets its stored position. */
    public void clearPosition() {
        if (playlist != null) {
            playlist.trackPosition = 0;
        }
        // Seeking needs a prepared player, hence the null and active checks.
        if (mediaControls != null && isActive() && mediaControls.isCommandSupported(MediaControls.MediaCommand.SEEK_TO)) {
            mediaControls.seekTo(0);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getAudioStreamType()).build();
    }

    /**
     * Plays the playlist track named by the TRACK_INDEX extra, or the current one. A paused track
     * goes on where it was paused; while a track plays, it starts over.
     */
    void startPlayback(Intent intent) {
        // With no tracks there is nothing to fall back to, so an error is broadcast and nothing
        // changes.
        if (playlist == null || playlist.getItemCount() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: no TRACK_INDEX extra gives -1, which is invalid, so the current index is
        // played; if that is -1 too, track 0 plays.
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // A playing track starts over; a paused one keeps trackPosition, which startMediaPlayer
        // seeks to.
        if (playbackState == PlaybackState.Playing) {
            playlist.trackPosition = 0;
        }
        playlist.setCurrentIndex(index);
        // Cleared so getCurrentItem and the completion rules see the playlist track again.
        urlItem = null;
        play(playlist.getItem(index));
    }

    /** Plays the address in the intent's data on its own, titled by the TITLE extra. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url;
        builder.title = intent.getStringExtra(EXTRA_TITLE);
        urlItem = builder.build();
        play(urlItem);
    }

    private void play(AudioItem item) {
        // Released first, so at most one player exists.
        releasePlayer();
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(getAudioAttributes());
            if (item.isAsset()) {
                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a URL item's asset
                // opens by its uri alone.
                String folder = playlist != null && item != urlItem ? playlist.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
                streaming = false;
            } else {
                mp.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mp.release();
            setPlaybackState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, title));
            return;
        }
        // The player and its controls are kept only after the source opened, so the fields never
        // hold a player without a source.
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mediaControls = new MediaControls(mp);
        onSourceChanged(item.uri);
        setNowPlayingText(title);
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        // -1 tells receivers the track is a URL item, not a playlist entry.
        changed.putExtra(EXTRA_TRACK_INDEX, playlist != null && item != urlItem ? playlist.getCurrentIndex() : -1);
        broadcaster.sendBroadcast(changed);
        // Preparing is broadcast before prepareAsync, so listeners see it before preparation ends.
        setPlaybackState(PlaybackState.Preparing);
        // updateNotification also puts the service in the foreground.
        updateNotification(title);
        mp.prepareAsync();
    }

    /** Starts the prepared player where the track was left, and reports the position each second. */
    void startMediaPlayer() {
        if (player == null) {
            return;
        }
        requestAudioFocus();
        // URL items always start at 0; a playlist track resumes at its stored position when the
        // player can seek.
        if (urlItem == null && playlist != null && playlist.trackPosition > 0
                && mediaControls.isCommandSupported(MediaControls.MediaCommand.SEEK_TO)) {
            mediaControls.seekTo(playlist.trackPosition);
        }
        player.start();
        // Removing before posting keeps a single updater chain running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** Pauses a playing track; abandonFocus gives the audio focus back too. */
    void pause(boolean abandonFocus) {
        // Only a playing track pauses; a preparing one goes on.
        if (player != null && playbackState == PlaybackState.Playing) {
            player.pause();
            if (playlist != null && urlItem == null) {
                // Saved so that a later start resumes here.
                playlist.trackPosition = player.getCurrentPosition();
            }
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            // Comes after the state change, so the notification is built as not ongoing.
            updateNotification(getCurrentTitle());
            onPlaybackPaused();
        }
        // Focus is given back even when nothing was playing.
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** Resumes a paused track, unless the intent names another track by TRACK_INDEX. */
    void playIfPaused(Intent intent) {
        int current = playlist != null ? playlist.getCurrentIndex() : -1;
        // The default is the current index, so an intent with no TRACK_INDEX resumes; paused at
        // track 2, an intent naming track 5 does nothing here.
        if (playbackState == PlaybackState.Paused && intent.getIntExtra(EXTRA_TRACK_INDEX, current) == current) {
            // Playing is set before the notification is built, so it shows as ongoing.
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle());
            startMediaPlayer();
            onPlaybackResumed();
        }
    }

    /** Moves to the next track and plays it; with none left, playback stops. */
    void skip() {
        // next returning false means no track to move to, so playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            urlItem = null;
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Past the first three seconds the track starts over, else the previous track plays. */
    void rewind() {
        // A position above 3000 means a player exists, so mediaControls is set too; at 2500 ms the
        // previous track plays instead.
        if (getPosition() > 3000 && mediaControls.isCommandSupported(MediaControls.MediaCommand.SEEK_TO)) {
            mediaControls.seekTo(0);
        } else if (playlist != null && playlist.previous()) {
            urlItem = null;
            play(playlist.getCurrentItem());
        }
    }

    void stop() {
        // Taken before the state changes, so onPlaybackStopped fires only when playback was under
        // way.
        boolean wasActive = playbackState != PlaybackState.Stopped;
        // A URL item leaves the playlist's stored position alone.
        if (playlist != null && urlItem == null) {
            playlist.trackPosition = 0;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        abandonAudioFocus();
        // true removes the notification too.
        stopForeground(true);
        setNowPlayingText(getString(R.string.no_track));
        setPlaybackState(PlaybackState.Stopped);
        if (wasActive) {
            onPlaybackStopped();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Example: in single mode with repeat off, a finished sound stops; with repeat on, or in
        // another mode, the next track plays if next finds one.
        boolean advance = urlItem == null && playlist != null
                && (getPlayMode() != PLAY_MODE_SINGLE || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (advance) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getCurrentTitle();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Kept in the playlist too, so the playlist knows the state.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Posts the service's notification with the text, keeping the service in the foreground. */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio373083_activity_title))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackState != PlaybackState.Paused)
                .build();
        // Called on each update, so every notification change keeps the service in the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaControls = null;
        }
    }

    /** Asks for and gives back the audio focus; losing it pauses the track. */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * The request object form, for API 26 and later.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The older form, which registers this listener and asks for transient focus that lets
         * others lower their volume.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus only records it; playback does not resume here.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focusState = FocusState.NO_FOCUS;
                // false keeps the focus request, so this listener still hears a later gain.
                pause(false);
            }
        }
    }
}

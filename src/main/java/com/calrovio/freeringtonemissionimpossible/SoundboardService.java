/*
 * Plays single soundboard clips on the ringtone stream as a service built on AudioService,
 * reachable by intents or by binding. The getters supply the action strings that onStartCommand
 * matches against incoming intents, and it routes each action to the matching AudioService
 * operation. Audio focus goes through focusListener: on Android O and later it uses a cached
 * AudioFocusRequest, and before that a stream-based request. focusState changes only when the
 * listener reports success. The progress, source and playback-state hooks are left empty, so the
 * service keeps no per-track state of its own.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so abandoning focus passes the same request object that gained
     * it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getActionPlay() {
        // The action strings share one prefix, and onStartCommand compares them with equals, so
        // they must match incoming intent actions exactly.
        return "com.calrovio.freeringtonemissionimpossible.soundboard.action.PLAY";
    }

    @Override
    public final String getActionPause() {
        return "com.calrovio.freeringtonemissionimpossible.soundboard.action.PAUSE";
    }

    @Override
    public final String getActionStop() {
        return "com.calrovio.freeringtonemissionimpossible.soundboard.action.STOP";
    }

    @Override
    public final String getActionSkip() {
        return "com.calrovio.freeringtonemissionimpossible.soundboard.action.SKIP";
    }

    @Override
    public final String getActionRewind() {
        return "com.calrovio.freeringtonemissionimpossible.soundboard.action.REWIND";
    }

    /**
     * The soundboard ignores progress and source events.
     */
    @Override
    protected final void onTrackProgress(String uri, long milliseconds) {    }

    @Override
    protected final void onSourceChanged(String source) {    }

    @Override
    final int getPlayMode() {
        return PLAY_MODE_SINGLE;
    }

    @Override
    protected final void onPlaybackPaused()    {    }

    @Override
    protected final void onPlaybackResumed()    {    }

    @Override
    protected final void onPlaybackCompleted()    {    }

    @Override
    protected final void onPlaybackStopped()    {    }

    @Override
    final int getAudioStreamType() {
        // Sends playback to the ringtone stream, so the ringer volume controls it.
        return AudioManager.STREAM_RING;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if(focusRequest == null) {
            // Transient focus that allows ducking; because pause-when-ducked is set, the system
            // notifies focusListener instead of lowering the volume itself. Delayed gain is
            // accepted, which the builder permits only with a listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The && chain checks focusListener before getAudioFocusRequest runs, so the request
            // is built only when a listener exists; a failed abandon leaves focusState FOCUSED.
            if(focusState == AudioService.FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest()))
                focusState = AudioService.FocusState.NO_FOCUS;
        } else {
            if(focusState == AudioService.FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus())
                focusState = AudioService.FocusState.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when already focused, so repeated plays do not stack requests; focusState
            // becomes FOCUSED only when requestFocus returns true.
            if(focusState != AudioService.FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getAudioFocusRequest()))
                focusState = AudioService.FocusState.FOCUSED;
        } else {
            // Before O the request names STREAM_MUSIC rather than the ring stream that
            // getAudioStreamType returns.
            if(focusState != AudioService.FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = AudioService.FocusState.FOCUSED;
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // A PLAY that arrives while a clip is playing first seeks back to 0, so the clip restarts
        // from the beginning before the base class handles the intent.
        if(playbackState == AudioService.PlaybackState.Playing && mediaControls != null && mediaControls.isCommandSupported(MediaControls.MediaCommand.SEEK_TO))
            mediaControls.seekTo(0);
        super.startPlayback(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the player starts, and the notification reads as the title
        // followed by the localized playing text in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unmatched action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPlay().equals(action)) {
                startPlayback(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionRewind().equals(action)) {
                rewind();
            } else if ("com.calrovio.freeringtonemissionimpossible.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.calrovio.freeringtonemissionimpossible.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.calrovio.freeringtonemissionimpossible.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated with a null intent.
        return Service.START_NOT_STICKY;
    }
}

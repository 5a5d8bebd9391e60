/*
 * Robolectric tests that drive the soundboard screen Audio373083 through helpers that open it from
 * the launcher, tap rows, buttons and menu items, and send actions to SoundboardService. They then
 * read back the rows, the marked row and the player state. Each test gets a fresh Device from
 * setUp, and tearDown takes any still-open screen through pause, stop and destroy. Most helpers
 * call device.run() after their action, before the test asserts. Persistence is checked by reading
 * or rewriting the saved playlist JSON between a close and a reopen.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The soundboard screen, its player service and its playlist manager, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Prefix for the player service's actions; send(String) appends a name such as PLAY, SKIP or
     * STOP.
     */
    private static final String ACTION = "com.calrovio.freeringtonemissionimpossible.soundboard.action.";
    /**
     * Prefix for the playlist manager's intents; tests append action.EXPAND or action.CANCEL and
     * compare actions against it.
     */
    private static final String MANAGER = "com.calrovio.freeringtonemissionimpossible.Audio373083.PlaylistManager.";
    /**
     * Extra key that carries the zero-based row to play with the PLAY action, so 2 means the third
     * row.
     */
    private static final String TRACK_INDEX = "com.calrovio.freeringtonemissionimpossible.extra.TRACK_INDEX";
    /**
     * The titles a fresh expand produces, in row order; tests compare rows() against this list.
     */
    private static final List<String> TITLES = asList("Low Tone", "Middle Tone", "High Tone");

    private Device device;
    /**
     * Controller of the open screen, or null once close() has destroyed it.
     */
    private ActivityController<Audio373083> screen;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        // close() has already run the lifecycle and cleared the field, so the screen is not
        // destroyed twice.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Opens the soundboard from the launcher; returns the first service start it asks for. */
    private Intent start() {
        // The screen is opened through the launcher's soundboard button, and only idled, so the
        // caller decides when the manager's start is delivered.
        screen = device.open(R.id.open_soundboard, Audio373083.class);
        device.idle();
        // getNextStartedService removes and returns the oldest recorded start, so a second call
        // would yield the next one.
        return shadowOf(device.app).getNextStartedService();
    }

    /** Opens the soundboard and lets the playlist manager answer. */
    private void open() {
        device.deliver(start());
        device.run();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Children are read in on-screen order and each is cast to TextView, so every row view
        // must be a TextView.
        for (int i = 0; i < list().getChildCount(); ++i) {
            titles.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The rows marked as the current track. */
    private List<Integer> marked() {
        // Pending main-looper work runs first, so activation changes reach the row views before
        // they are read.
        device.idle();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); ++i) {
            if (list().getChildAt(i).isActivated()) {
                rows.add(i);
            }
        }
        return rows;
    }

    private void play(int row) {
        // The row view itself is clicked, as a tap would be, so the screen's own click handling
        // chooses the track.
        list().getChildAt(row).performClick();
        device.run();
    }

    private void tap(int id) {
        screen.get().findViewById(id).performClick();
        device.run();
    }

    private Menu menu() {
        // The menu sits on the appcompat action bar Toolbar, so it is found through that library's
        // id.
        return ((Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private boolean refreshing() {
        // While a load or expand is in progress, the refresh item's action view is expanded; the
        // tests read this as the spinner being shown.
        return menu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private void choose(int id) {
        // Flag 0 performs the item's action as a plain menu selection.
        menu().performIdentifierAction(id, 0);
        device.run();
    }

    /** Starts the player service with one of its actions, as the screen does. */
    private void send(Intent intent) {
        // setClass targets SoundboardService explicitly, so the action string alone does not have
        // to resolve to a service.
        device.app.startService(intent.setClass(device.app, SoundboardService.class));
        device.run();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void playFor(long ms) {
        // Moves the main-looper clock forward by ms, so scheduled player events such as end of
        // track or a planned error become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.run();
    }

    private String playing() {
        // Returns the title while playing, otherwise the state's enum name such as Stopped or
        // Paused, so every assertion compares one string.
        return device.player.isPlaying() ? device.player.getCurrentTitle() : device.player.getPlayerState().name();
    }

    /** Leaves the screen and lets the save it asks for run. */
    private void close() {
        // The screen is taken through its lifecycle here, and the field is cleared, so the save it
        // triggers can run before a reopen.
        screen.pause().stop().destroy();
        screen = null;
        device.run();
    }

    /** Rewrites the saved playlist with a new title, and a new timestamp unless it is 0. */
    private void editSavedFile(long timestamp, String title, String newTitle) throws Exception {
        // The playlist lives in app-private storage under this name, the same file saved() reads.
        Path file = device.app.getFileStreamPath("Audio373083_playlist.json").toPath();
        String json = saved().replace(title, newTitle);
        if (timestamp != 0) {
            // Only the first timestamp field is replaced; with 0 the saved timestamp is kept, so
            // the file stays as fresh as when it was written.
            json = json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp);
        }
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    private String saved() throws IOException {
        return new String(Files.readAllBytes(device.app.getFileStreamPath("Audio373083_playlist.json").toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * The first open expands and saves the playlist. Renaming a title in the file and reopening
     * then shows the new title, which proves the second open loaded the file instead of expanding
     * again.
     */
    @Test
    public void firstStartExpandsAndSavesThePlaylistALaterStartLoadsIt() throws Exception {
        open();
        assertEquals(TITLES, rows());
        close();
        editSavedFile(0, "High Tone", "Saved Tone");
        open();
        assertEquals(asList("Low Tone", "Middle Tone", "Saved Tone"), rows());
    }

    @Test
    public void staleSavedPlaylistIsExpandedAfresh() throws Exception {
        open();
        close();
        // 2 × 86,400,000 ms puts the timestamp two days back; the reopen shows the original
        // titles, so a file that old is replaced by a fresh expand.
        editSavedFile(System.currentTimeMillis() - 2 * 86400000L, "High Tone", "Old Tone");
        open();
        assertEquals(TITLES, rows());
    }

    @Test
    public void expandingShowsTheRefreshSpinnerUntilTheResultComes() throws IOException {
        // The manager's start is delivered and only idled, so the spinner can be seen while the
        // result is still pending.
        device.deliver(start());
        device.idle();
        assertTrue(refreshing());
        device.run();
        assertFalse(refreshing());

        play(1);
        // Called directly rather than through choose(), so nothing runs before the spinner and the
        // queued EXPAND start are checked.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refreshing());
        assertEquals(MANAGER + "action.EXPAND", shadowOf(device.app).peekNextStartedService().getAction());
        device.run();
        assertFalse(refreshing());
        assertEquals(TITLES, rows());
        assertEquals(asList(1), marked());
        assertEquals("Middle Tone", playing());
        assertTrue(saved().contains("\"trackIndex\":1"));   // the expanded playlist took the playing track
    }

    @Test
    public void controlBarShownAgainWhileSlidingAwayStaysShown() {
        open();
        SlidingPanel panel = screen.get().findViewById(R.id.controls);
        ShadowChoreographer.setPaused(true);   // a frame, and a step of the slide, only as the clock moves
        // The second argument is false, so the bar is first shown without a slide and the slide
        // away starts from a fully shown bar.
        panel.setPanelVisible(true, false);
        frames(5);
        panel.setPanelVisible(false, true);
        frames(5);   // the slide away is under way
        // Showing again mid-slide must stop the slide; the 100 further frames give any leftover
        // animation time to hide the bar.
        panel.setPanelVisible(true, false);
        frames(100);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    private void frames(int count) {
        for (int i = 0; i < count; ++i) {
            // With the choreographer paused, frames and animation steps advance only by one frame
            // delay per call here.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    @Test
    public void cancelledLoadShowsNoPlaylist() {
        // The load intent is held back and later handed to a separately built manager after
        // CANCEL, so the cancel is registered before the load is handled.
        Intent load = start();
        Audio373083_PlaylistManager manager =
                Robolectric.buildService(Audio373083_PlaylistManager.class).create().get();
        // Flags 0 and start id 1; the cancel arrives through onStartCommand, and the load then
        // goes straight to onHandleIntent.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        device.run();
        // The status is read through the app context, and the screen shows no rows for a cancelled
        // load.
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio373083_PlaylistManager.getStatus(device.app));
        assertEquals(asList(), rows());
    }

    @Test
    public void tappedTrackPlaysAndIsMarkedUntilTheUserLeaves() {
        open();
        play(1);
        assertEquals("Middle Tone", playing());
        assertEquals(asList(1), marked());

        // userLeaving is the hint the screen gets when the user leaves it, for example to the home
        // screen; playback must stop.
        screen.userLeaving();
        device.run();
        assertEquals("Stopped", playing());

        play(2);
        assertEquals("High Tone", playing());
        // Pausing the screen stops playback too; resume() restores the resumed state before
        // tearDown pauses it again.
        screen.pause();
        device.run();
        assertEquals("Stopped", playing());
        screen.resume();
    }

    @Test
    public void playerErrorIsShownInTheTitleLine() {
        // Every source reports 1000 ms of media, ready at once, with an error at 500 ms, so
        // playFor(600) passes the error point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        open();
        play(0);
        playFor(600);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Low Tone", ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void controlBarDrivesThePlayer() {
        open();
        play(0);
        // 400 ms of play leave a nonzero position to compare after pause and resume.
        playFor(400);
        tap(R.id.pause);
        assertEquals("Paused", playing());
        int pausedAt = device.player.getPosition();
        tap(R.id.play);
        assertEquals("Low Tone", playing());
        assertTrue(device.player.getPosition() >= pausedAt);
        play(0);
        // Tapping the playing row again restarts the track, so its position drops below the paused
        // one.
        assertTrue(device.player.getPosition() < pausedAt);
        tap(R.id.next);
        assertEquals("Middle Tone", playing());
        tap(R.id.prev);
        assertEquals("Low Tone", playing());
        tap(R.id.stop);
        assertEquals("Stopped", playing());
    }

    @Test
    public void repeatButtonCyclesTheModesAndStoresThem() {
        open();
        List<String> toasts = new ArrayList<>();
        List<String> stored = new ArrayList<>();
        // Three taps walk the whole cycle back to OFF; the toast and the stored preference are
        // captured after each tap.
        for (int i = 0; i < 3; ++i) {
            tap(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            // The repeat mode is stored as its enum name in this preferences file under
            // REPEAT_MODE.
            stored.add(device.app.getSharedPreferences("com.calrovio.freeringtonemissionimpossible.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        assertEquals(asList("Repeating current song", "Repeating all songs", "Repeat is off"), toasts);
        assertEquals(asList("ONE_TRACK", "ALL_TRACKS", "OFF"), stored);
    }

    @Test
    public void optionsMenuSharesRepeatsStopsAndFindsTheCurrentTrack() {
        open();
        play(1);
        choose(R.id.share);
        // The share goes out as an ACTION_SEND activity start whose text names the playing track.
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.repeat_mode_all);
        choose(R.id.stop);
        assertEquals("Stopped", playing());
        // After STOP there is no current track, so the request only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Reopening checks that the repeat choice made in the menu is restored and shown as
        // checked.
        close();
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playerServiceDoesWhatItsActionsSay() {
        open();
        send(new Intent(ACTION + "PLAY").putExtra(TRACK_INDEX, 2));
        assertEquals("High Tone", playing());
        send("PAUSE");
        assertEquals("Paused", playing());
        send("PLAY_IF_PAUSED");
        assertEquals("High Tone", playing());
        send("PAUSE_IF_PLAYING");
        assertEquals("Paused", playing());
        // With the default repeat mode, REWIND from the third track goes to the second, and SKIP
        // past the last track stops instead of wrapping.
        send("REWIND");
        assertEquals("Middle Tone", playing());
        send("SKIP");
        assertEquals("High Tone", playing());
        send("SKIP");
        assertEquals("Stopped", playing());
        // The fake player fetches nothing: the address only has to be a web address.
        send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/live.mp3"))
                .putExtra("com.calrovio.freeringtonemissionimpossible.extra.TITLE", "Live"));
        // playing() reports the TITLE extra, not the address, for a stream.
        assertEquals("Live", playing());
        assertTrue(device.player.isStreaming());
        send("STOP");
        assertEquals("Stopped", playing());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        open();
        play(0);
        // 1100 ms are enough for the track to end; with the default mode, playback then stops.
        playFor(1100);
        assertEquals("Stopped", playing());

        // One tap repeats the current track (the first step of the cycle), so High Tone starts
        // again after it ends.
        tap(R.id.indicator_repeat);
        play(2);
        playFor(1100);
        assertEquals("High Tone", playing());

        // A second tap repeats all tracks, so the end of the last track wraps around to the first.
        tap(R.id.indicator_repeat);
        playFor(1100);
        assertEquals("Low Tone", playing());
    }
}

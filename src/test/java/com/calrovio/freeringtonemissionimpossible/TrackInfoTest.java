/*
 * Robolectric tests of the soundboard's track info lookup. Each one selects the context-menu
 * choice for a row, checks that a ProgressDialog shows, idles, and reads fields from the dialog
 * that takes its place. Tag data comes from ShadowMediaMetadataRetriever entries, keyed either by
 * a DataSource built the way the bundled asset is opened or by a web address. For the web and
 * stream cases, a playlist file written before the screen opens replaces the bundled tones. The
 * stream case also runs a local HttpServer that records each request.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The soundboard's "Get Track Info": progress dialog 3, then info dialog 2 with the track's details. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own Device.
     */
    private final Device device = new Device();
    private ActivityController<Audio373083> screen;
    /**
     * Only the stream test starts a server; elsewhere this stays null, which tearDown checks.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        screen = device.open(R.id.open_soundboard, Audio373083.class);
        device.run();
    }

    /** "Get Track Info" for a track, as the framework delivers the context-menu choice. */
    private void select(int index) {
        Audio373083 a = screen.get();
        // A throwaway item in group 6, with the row index as its id, goes straight to
        // onContextItemSelected, so no long press or menu display is needed.
        a.onContextItemSelected(new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu().add(6, index, 0, "x"));
    }

    /** Selects "Get Track Info": dialog 3 shows, then the lookup's result is delivered. */
    private Dialog info(int index) {
        select(index);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing before the lookup has had a chance to run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Idling lets the lookup deliver its result, after which the latest dialog is the info
        // dialog.
        device.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The tag reader's data source for a bundled tone, as AssetTrackInfoTask opens it (keyed by the asset's offset). */
    private DataSource tone(String name) throws Exception {
        // Every file descriptor is keyed by its start offset, so the retriever's source and the
        // DataSource built below compare equal for the same asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        String path = "Audio373083/playlist_841288_731979_373083/" + name + "_tone.ogg";
        // No descriptor object is needed: with the transform above only the asset's start offset
        // forms the key, and the length passed is 0.
        return DataSource.toDataSource(null, device.app.getAssets().openFd(path).getStartOffset(), 0);
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Returns null for a hidden field, so an assertion can tell a hidden row from an empty
        // one.
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void bundledToneShowsItsTags() throws Exception {
        DataSource tone = tone("low");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone (330 Hz)");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "SoX");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        start();

        Dialog d = info(0);
        assertEquals("Low Tone (330 Hz)", text(d, R.id.title_text));
        assertEquals("Placeholder Tones", text(d, R.id.album_text));
        assertEquals("SoX", text(d, R.id.artist_text));
        assertEquals("2026", text(d, R.id.year_text));
        // The description is not among the tags set above, so it comes from the playlist entry for
        // the tone.
        assertEquals("A one-second 330 Hz tone", text(d, R.id.description_text));
        assertFalse(d.findViewById(R.id.shoutcast_heading).isShown());
    }

    @Test
    public void toneWhoseTagsCannotBeReadShowsItsPlaylistTitle() throws Exception {
        // Reading this tone's tags throws, so the dialog falls back to the playlist title and
        // hides the tag rows it has no value for.
        ShadowMediaMetadataRetriever.addException(tone("middle"), new RuntimeException("setDataSource failed"));
        start();

        Dialog d = info(1);
        assertEquals("Middle Tone", text(d, R.id.title_text));
        assertFalse(d.findViewById(R.id.artist_heading).isShown());
        assertEquals("A one-second 660 Hz tone", text(d, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        start();
        List<Runnable> lookups = new ArrayList<>();
        // Queued lookups now run only when the test runs them, so the progress dialog can be
        // cancelled while its lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);   // the lookup is still running
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        device.idle();
        // The held lookup finishes only after the cancel; the later checks show it brings up no
        // new dialog.
        lookups.forEach(Runnable::run);
        device.idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Saves a playlist of a live stream and a web file for the screen to load. */
    private void savePlaylist(String stream) throws Exception {
        Playlist p = new Playlist(new Playlist.Serializer(), device.app);
        p.id = Audio373083.class.getName();
        p.items.add(new AudioItem(stream, "Radio", "Live", AudioItem.TrackType.STREAM));
        p.items.add(new AudioItem("https://example.com/song.mp3", "Song", "On the web", AudioItem.TrackType.AUDIO));
        // Mode 0 is Context.MODE_PRIVATE; the file gets the same name the screen reads its
        // playlist from.
        try (DataOutputStream out = new DataOutputStream(device.app.openFileOutput("Audio373083_playlist.json", 0))) {
            new Playlist.Serializer(p).write(out);
        }
    }

    @Test
    public void webFileShowsTheTagsOfItsUrl() throws Exception {
        // The stream only fills row 0 here; this test looks at row 1.
        savePlaylist("http://127.0.0.1:9/");
        // Metadata is keyed by the plain address, and only the artist tag is set, so the album and
        // year rows stay hidden.
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        start();

        Dialog d = info(1);
        assertEquals("Song", text(d, R.id.title_text));
        assertEquals("Web Artist", text(d, R.id.artist_text));
        assertFalse(d.findViewById(R.id.album_heading).isShown());
        assertFalse(d.findViewById(R.id.year_heading).isShown());
        assertEquals("On the web", text(d, R.id.description_text));
    }

    @Test
    public void streamShowsItsServerStatusAndAStreamThatGaveNothingIsNotAskedAgain() throws Exception {
        String status = "<html><body>3,1,10,50,2,128,Some Song</body></html>";
        String[] page = {status};
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // entry.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // The body is encoded as ISO-8859-1, and its length is sent in the headers before it
            // is written.
            byte[] body = page[0].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        start();

        String nl = System.getProperty("line.separator");
        Dialog d = info(0);
        // Traced from the page: fields 3, 10, 50, 2 and 128 give listeners, peak, maximum, unique
        // and bitrate, and the song title follows the entry title after a blank line.
        assertEquals("Radio" + nl + nl + "Some Song", text(d, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                + "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        // Exactly one request, for /7.html with a Mozilla/5.0 user agent, even though the entry's
        // own path is /;stream.mp3.
        assertEquals("[/7.html Mozilla/5.0]", asked.toString());

        // The server now returns no status, so the second lookup shows only the entry title and no
        // stream section.
        page[0] = "no status";
        close(d);
        d = info(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertFalse(d.findViewById(R.id.shoutcast_heading).isShown());
        // The status page is restored, yet the third lookup still shows no server data.
        page[0] = status;
        close(d);
        d = info(0);
        assertEquals("Radio", text(d, R.id.title_text));
        // Only the first two lookups reached the server, so a stream that gave nothing is not
        // asked again.
        assertEquals(2, asked.size());
    }

    /**
     * The user closes dialog 2. Robolectric's showDialog prepares a dialog only when it creates it
     * (a device prepares it on every showDialog), so the closed dialog is also dropped.
     */
    private void close(Dialog d) {
        // Cancel, then idle so the dismissal is processed before the dialog is dropped.
        d.cancel();
        device.idle();
        screen.get().removeDialog(2);
    }
}

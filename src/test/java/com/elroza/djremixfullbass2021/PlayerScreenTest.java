/*
 * Runs each test once for each of four player screens listed in screens(), against a loopback HTTP
 * server. The server answers "/track.mp3" with five bytes and every other path with 404. A screen
 * is built with Robolectric and the services it starts are run through ServiceRunner; tracks are
 * then tapped in its grid. Tags are faked per data source with ShadowMediaMetadataRetriever. The
 * screen's worker looper and the main looper are idled one after the other, so work reaches the
 * main thread in order.
 */
package com.elroza.djremixfullbass2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four player screens as Android starts them: the playlist grid (A1), the track info dialogs
 * (A2) and saving a track (A3). Each test runs once per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Five bytes, compared byte for byte with the saved file.
     */
    private static final byte[] TRACK = {1, 2, 3, 4, 5};

    /** Per screen: its class, a dialog 2 line only its fields give, and its download error field */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds a display name, the activity class, a line only that screen's info dialog
        // shows, and the name of the field where it keeps a download error, which is read by
        // reflection.
        return Arrays.asList(new Object[][] {
                {"AudioplayerActivity", AudioplayerActivity.class, "Year: 2021",
                        "lastErrorMessage"},
                {"2472d11ef5", Audioplayer_1613422770_2472d11ef5.class, "Genre: House",
                        "lastError"},
                {"b8692cac5d", Audioplayer_1613422773_b8692cac5d.class, "Genre: House",
                        "errorMessage"},
                {"2ef74dc08f", Audioplayer_1613422776_2ef74dc08f.class, "Name: Tagged name",
                        "errorMessage"},
        });
    }

    private final Class<? extends PlayerActivity> screenClass;
    private final String ownInfoLine;
    private final String errorField;
    private HttpServer server;
    private String trackUrl;
    private String missingUrl;

    public PlayerScreenTest(String name, Class<? extends PlayerActivity> screenClass,
            String ownInfoLine, String errorField) {
        this.screenClass = screenClass;
        this.ownInfoLine = ownInfoLine;
        this.errorField = errorField;
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only this exact path is found. A length of -1 tells HttpServer to send no body with
            // the 404.
            final boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(TRACK);
                }
            }
        });
        server.start();
        // Has no trailing slash, so the paths below start with "/".
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        trackUrl = base + "/track.mp3";
        missingUrl = base + "/missing.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void firstRunExpandsTheArraysAndTheNextStartLoadsTheSavedFile() throws Exception {
        // On the first run the grid shows the titles from the audio_titles string array.
        final List<String> arrayTitles = Arrays.asList(RuntimeEnvironment.getApplication()
                .getResources().getStringArray(R.array.audio_titles));
        assertEquals(arrayTitles, shownTitles(open()));

        // The second start only loads: the manager finds the saved file and nothing is expanded.
        final PlayerActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // After setup, the first service the screen started is the load. Its class name is
        // resolved so that same manager can be built and run.
        final Intent load = app.getNextStartedService();
        @SuppressWarnings("unchecked")
        final Class<? extends Service> manager = (Class<? extends Service>) Class.forName(
                load.getComponent().getClassName());
        ServiceRunner.start(ServiceRunner.create(manager), load);
        assertEquals(arrayTitles, shownTitles(screen));
        // After the load no other service was started, so nothing was expanded again.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void tappingATrackShowsItsTagsInDialog2() throws Exception {
        // Tags are registered for the trackUrl data source, so only reading the served track
        // returns them.
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        tag(MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged name");
        final PlayerActivity screen = openSaved();
        final TextView selected = screen.findViewById(R.id.selected_track);
        final String noTrack = screen.getString(R.string.no_track_selected);
        // Before any tap, the selected-track view shows the placeholder.
        assertEquals(noTrack, selected.getText().toString());

        tap(screen, 0);
        // A tap first shows a progress dialog while the worker reads the tags.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle(screen);

        final String info = infoDialogMessage();
        assertTrue(info, info.contains("Artist: Tagged artist"));
        // The second line checks a field that only this screen's dialog shows.
        assertTrue(info, info.contains(ownInfoLine));
        assertNotEquals(noTrack, selected.getText().toString());

        // The answer came, so the fallback no longer blanks the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(timeout(screen));
        assertEquals(info, infoDialogMessage());
    }

    @Test
    public void withoutAnAnswerInTimeTheFallbackShowsTheTrackUntagged() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        final PlayerActivity screen = openSaved();
        // Pausing the worker keeps the tag read from ever answering, so only the timeout can show
        // a dialog. The finally block unpauses it.
        final ShadowLooper worker = shadowOf(screen.worker.getLooper());
        worker.pause();
        try {
            tap(screen, 0);
            shadowOf(Looper.getMainLooper()).idleFor(timeout(screen));

            final String info = infoDialogMessage();
            // The fallback shows each label with an empty value, as "Artist: " followed by a
            // newline.
            assertTrue(info, info.contains("Artist: \n"));
            assertNotEquals(screen.getString(R.string.no_track_selected),
                    ((TextView) screen.findViewById(R.id.selected_track)).getText().toString());
        } finally {
            worker.unPause();
        }
    }

    @Test
    public void aFailedReadShowsTheErrorToastAndNoFallback() throws Exception {
        // Makes the read of the served track throw, as if setDataSource failed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackUrl, null),
                new RuntimeException("setDataSource failed"));
        final PlayerActivity screen = openSaved();

        tap(screen, 0);
        settle(screen);
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_WAIT));

        // Even after the full timeout no info dialog appears, so the failed read also stopped the
        // fallback.
        shadowOf(Looper.getMainLooper()).idleFor(timeout(screen));
        assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_INFO));
    }

    @Test
    public void theSaveButtonWritesTheTrackToTheMusicFolder() throws Exception {
        final PlayerActivity screen = openSaved();

        // Position 0 is the served track, which the server answers with TRACK.
        save(screen, 0);
        final File saved = new File(screen.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                "track.mp3");
        assertArrayEquals(TRACK, Files.readAllBytes(saved.toPath()));
        // A successful save leaves the screen's error field null.
        assertNull(ReflectionHelpers.getField(screen, errorField));
    }

    @Test
    public void anHttpErrorIsKeptAndNothingWritten() throws Exception {
        final PlayerActivity screen = openSaved();

        // Position 1 is the missing track, which the server answers with 404.
        save(screen, 1);
        final String error = ReflectionHelpers.getField(screen, errorField);
        // The kept error begins with the HTTP status code.
        assertTrue(error, error.startsWith("404"));
        assertFalse(new File(screen.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                "missing.mp3").exists());
    }

    /** Opens the screen after saving a playlist of the served track and a missing one */
    private PlayerActivity openSaved() throws Exception {
        final Playlist playlist = new Playlist.PlaylistBuilder("saved", "Saved")
                .addTracks(new String[] {trackUrl, missingUrl},
                        new String[] {"Served track", "Missing track"},
                        new String[] {"Served", "Missing"},
                        new String[] {"audio/mpeg", "audio/mpeg"})
                .build();
        // Saved under PLAYLIST_FILE before the screen starts, so its managers load this playlist
        // instead of the arrays.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                PlayerActivity.PLAYLIST_FILE);
        final PlayerActivity screen = open();
        assertEquals(Arrays.asList("Served track", "Missing track"), shownTitles(screen));
        return screen;
    }

    /** Starts the screen and runs the managers it starts */
    private PlayerActivity open() {
        // setup() runs the activity through create, start and resume. runStarted then runs the
        // managers it started.
        final PlayerActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        ServiceRunner.runStarted();
        return screen;
    }

    private void tag(int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(trackUrl, null), key,
                value);
    }

    private static List<String> shownTitles(Activity screen) {
        final RecyclerView grid = screen.findViewById(R.id.track_grid);
        // Idling first lets pending layout run. Only rows the grid has laid out are counted.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void tap(Activity screen, int position) {
        final RecyclerView grid = screen.findViewById(R.id.track_grid);
        // The holder is null, and this throws, if that position has not been laid out.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the track, waits for dialog 2 and presses its save button */
    private static void save(PlayerActivity screen, int position) {
        tap(screen, position);
        settle(screen);
        // After settling, the latest dialog is the track's info dialog.
        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        settle(screen);
    }

    /** Lets the screen's worker finish, then delivers what it posted to the main thread */
    private static void settle(PlayerActivity screen) {
        // The worker runs first, because its results are posted to the main looper, which runs
        // next.
        shadowOf(screen.worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String infoDialogMessage() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static Duration timeout(Activity screen) {
        // The fallback's delay in milliseconds, read from the track_info_timeout resource.
        return Duration.ofMillis(screen.getResources().getInteger(R.integer.track_info_timeout));
    }
}

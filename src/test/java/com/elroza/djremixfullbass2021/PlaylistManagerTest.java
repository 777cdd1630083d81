/*
 * Runs each playlist job against each of five IntentService managers, one parameter row per
 * manager. Each test builds a request from the manager's own action prefix and the shared extra
 * keys. ServiceRunner then passes it through onStartCommand and idles the worker and the main
 * looper. Local broadcasts land in a list through a receiver and come back as "KIND STATUS
 * FILENAME" strings, while the static getters and predicates are read directly. The manager's
 * static playlist and AudioService.playlist are shared with the code under test, so setUp clears
 * both before every test.
 */
package com.elroza.djremixfullbass2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Jobs P1 to P5, run against each of the five playlist managers as Android drives them: the
 * request goes through onStartCommand to the worker, results come back as local broadcasts and
 * through the manager's static queries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; each key is built by appending a suffix, as in EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = "com.elroza.djremixfullbass2021.PlaylistManager.extra.";
    /**
     * 86,400,000 ms. As a maximum age it lets a file written moments ago load, while a file
     * back-dated by two days counts as too old.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Resolved through getFileStreamPath, so it lives in the app's private files directory.
     */
    private static final String FILE = "playlist.json";

    /** What differs between the managers: the prefix of their names and their static members */
    private record Manager(Class<? extends IntentService> type, String prefix,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> saving) {
        /**
         * The "{0}" parameter name uses this, so test names show the manager's simple class name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Method references map each manager's own member names onto the same seven roles, so
        // every test body is written once.
        return Arrays.asList(new Object[][]{
                {new Manager(PlaylistManagerService.class, PlaylistManagerService.getPrefix(),
                        PlaylistManagerService::setLoadedPlaylist,
                        PlaylistManagerService::getLoadedPlaylist,
                        PlaylistManagerService::getStatus, PlaylistManagerService::isLoading,
                        PlaylistManagerService::isSavingOrExpanding)},
                {new Manager(Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager.class,
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager.getActionPrefix(),
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager::getStatus,
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager::isLoading,
                        Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager::isSaving)},
                {new Manager(Audioplayer_1613422770_2472d11ef5_PlaylistManager.class,
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix(),
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager::setLastPlaylist,
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager::getLastPlaylist,
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager::getStatus,
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1613422770_2472d11ef5_PlaylistManager::isSavingOrExpanding)},
                {new Manager(Audioplayer_1613422773_b8692cac5d_PlaylistManager.class,
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager.getActionPrefix(),
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager::readStatus,
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1613422773_b8692cac5d_PlaylistManager::isSavingOrExpanding)},
                {new Manager(Audioplayer_1613422776_2ef74dc08f_PlaylistManager.class,
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager.getActionPrefix(),
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager::getStatus,
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1613422776_2ef74dc08f_PlaylistManager::isSavingOrExpanding)},
        });
    }

    /**
     * Index 0 by default, which takes the one Manager in the row.
     */
    @Parameter
    public Manager manager;

    /**
     * Filled on the main looper as broadcasts are delivered, and cleared at the start of each
     * request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    /**
     * One instance serves every request in a test, so state it keeps, such as a cancel, carries
     * into later requests in the same test.
     */
    private IntentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The playlists are static, so they would carry over from the test before
        manager.setPlaylist.accept(null);
        // Reset as well because tests assert that a load or expand publishes the very same object
        // here.
        AudioService.playlist = null;
        final IntentFilter filter = new IntentFilter();
        // Actions are prefix + "broadcast." + name; start strips that same prefix to recover the
        // name.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Builds the service and calls onCreate, after which its worker looper exists and can be
        // idled.
        service = ServiceRunner.create(manager.type);
    }

    @After
    public void tearDown() {
        // Stops this test's receiver from collecting broadcasts once the test is over.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveThenLoadGivesBackThePlaylistFresh() throws Exception {
        final Playlist saved = playlist("p1");
        manager.setPlaylist.accept(saved);
        // STATUS is absent on a successful save, so it prints as null.
        assertEquals("PLAYLIST_SAVED null " + FILE, start(request("SAVE", FILE)));

        // Clearing first proves the load sets the playlist instead of leaving the saved object in
        // place.
        manager.setPlaylist.accept(null);
        assertEquals("PLAYLIST_LOADED null " + FILE, start(load(FILE, DAY)));
        final Playlist loaded = manager.playlist.get();
        // The loaded playlist is a new object, so field values are compared rather than identity.
        assertEquals(describe(saved), describe(loaded));
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesThem() throws Exception {
        // Starts with no tracks, so every track after expanding comes from the resources.
        manager.setPlaylist.accept(new Playlist.PlaylistBuilder("p2", "Bundled").build());
        // Four parallel string arrays describe the tracks; SAVE_AFTER_EXPANDING makes one request
        // send two broadcasts, in order.
        final Intent expand = request("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expanded broadcast carries neither a status nor a file name.
        assertEquals("PLAYLIST_EXPANDED null null, PLAYLIST_SAVED null " + FILE, start(expand));
        final Playlist expanded = manager.playlist.get();
        assertEquals("p2", expanded.id);
        assertSame(expanded, AudioService.playlist);

        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.audio_files);
        final List<String> shipped = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        // Builds the expected lines index by index, which assumes all four arrays are as long as
        // the files array.
        for (int i = 0; i < files.length; i++) {
            shipped.add(files[i] + " " + res.getStringArray(R.array.audio_titles)[i] + " "
                    + res.getStringArray(R.array.audio_descriptions)[i] + " "
                    + res.getStringArray(R.array.audio_track_types)[i]);
        }
        for (AudioItem track : expanded.tracks) {
            tracks.add(track.path + " " + track.title + " " + track.description + " " + track.trackType);
        }
        // Both content and order must match the resources.
        assertEquals(shipped, tracks);

        manager.setPlaylist.accept(null);
        // Reloading from disk confirms that the save after expanding wrote the expanded tracks.
        assertEquals("PLAYLIST_LOADED null " + FILE, start(load(FILE, DAY)));
        assertEquals(describe(expanded), describe(manager.playlist.get()));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // Writes the file directly through the loader, without going through the manager.
        new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
        // Back-dated by 2 × DAY, the file is older than the allowed DAY, so it is reported as
        // STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE old.json", start(load("old.json", DAY)));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND missing.json", start(load("missing.json", DAY)));

        Files.write(app.getFileStreamPath("bad.json").toPath(), "no playlist".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json", start(load("bad.json", DAY)));

        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING ", start(load("", DAY)));
        assertNull(manager.playlist.get());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // setUp left no current playlist, so both requests fail; the expand failure names no file
        // even though one was supplied.
        assertEquals("ERROR ERROR_EXPANDING null", start(request("EXPAND", FILE)));
        assertEquals("ERROR ERROR_SAVING " + FILE, start(request("SAVE", FILE)));
        // The failed save must not have created the file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelTurnsALaterLoadIntoCancelled() throws Exception {
        // The file exists and is valid, so only the cancel can explain the later failure.
        new Playlist.PlaylistLoader(playlist("p4")).save(app, FILE);
        // A cancel sends no broadcast, so start returns an empty string.
        assertEquals("", start(request("CANCEL", null)));

        assertEquals("ERROR CANCELLED_LOADING " + FILE, start(load(FILE, DAY)));
        assertNull(manager.playlist.get());
    }

    @Test
    public void statusQueriesFollowTheWork() throws Exception {
        // Before any work, the stored status is UNKNOWN and neither predicate holds.
        assertEquals("UNKNOWN false false", queries());
        // A named pipe holds the manager inside the read or the write until this test has looked
        final Playlist playlist = playlist("p5");
        // The manager blocks reading the pipe while this side writes the playlist into it; the
        // status afterwards is FRESH.
        assertEquals("LOADING true false", whileWaiting(load("pipe", 0),
                PlaylistStatus.LOADING, () -> {
                    new Playlist.PlaylistLoader(playlist).save(app, "pipe");
                    return null;
                }));
        assertEquals("FRESH false false", queries());

        // Created outside the lambda so that what it read can be checked after the save.
        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // The manager writes its current playlist, the one just loaded from the pipe, while the
        // reader drains the other end.
        assertEquals("SAVING false true", whileWaiting(request("SAVE", "pipe"),
                PlaylistStatus.SAVING, () -> {
                    reader.load(app, "pipe");
                    return null;
                }));
        assertEquals("SAVED false false", queries());
        assertEquals(describe(playlist), describe(reader.getPlaylist(app)));
    }

    /** A playlist with every metadata field and two tracks */
    private static Playlist playlist(String id) throws IllegalAccessException {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "name of " + id);
        // Sets every public field to a String, such as "x of p1" for a field x and id "p1", so
        // each public field must accept a String.
        for (Field field : Playlist.PlaylistBuilder.class.getFields()) {
            field.set(builder, field.getName() + " of " + id);
        }
        // Parallel arrays per track: path, title, description, type.
        return builder.addTracks(new String[]{"http://localhost/a.mp3", "http://localhost/b.mp3"},
                new String[]{"A", "B"}, new String[]{"first", "second"},
                new String[]{"audio/mpeg", "audio/ogg"}).build();
    }

    /** Every instance field of the playlist and of its tracks, by name */
    private static String describe(Object value) throws IllegalAccessException {
        final StringBuilder text = new StringBuilder();
        // Static fields are skipped; list fields are described recursively, each element in
        // brackets, as in tracks=[…][…].
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Needed to read private fields.
                field.setAccessible(true);
                text.append(field.getName()).append('=');
                if (field.get(value) instanceof List) {
                    for (Object item : (List<?>) field.get(value)) {
                        text.append('[').append(describe(item)).append(']');
                    }
                } else {
                    // Other values are appended through their string form, so two values match
                    // when they print the same.
                    text.append(field.get(value));
                }
                text.append(' ');
            }
        }
        return text.toString();
    }

    private Intent request(String action, String filename) {
        // The filename extra may be null, as it is for a cancel.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        return request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Hands the request to the manager.
     *
     * @return each broadcast it sent, as the kind, the status and the file name
     */
    private String start(Intent request) {
        // Cleared so the result holds only this request's broadcasts.
        broadcasts.clear();
        // Returns only after the worker and main loopers are idle, so every broadcast has been
        // delivered by then.
        ServiceRunner.start(service, request);
        final List<String> sent = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Stripping the prefix leaves the name, such as PLAYLIST_SAVED; a missing extra prints
            // as null.
            sent.add(broadcast.getAction().substring((manager.prefix + "broadcast.").length())
                    + " " + broadcast.getStringExtra(EXTRA + "STATUS")
                    + " " + broadcast.getStringExtra(EXTRA + "FILENAME"));
        }
        // Joined in the order sent, and empty when nothing was sent.
        return String.join(", ", sent);
    }

    /** The stored status, then whether the manager is loading and whether it is saving */
    private String queries() {
        // For example, "LOADING true false" while a load is in progress.
        return manager.status.apply(app) + " " + manager.loading.test(app) + " "
                + manager.saving.test(app);
    }

    /**
     * Runs the request against a named pipe. Another thread waits for the given status, reads the
     * queries, then serves the other end of the pipe so that the manager can finish.
     */
    private String whileWaiting(Intent request, PlaylistStatus status, Callable<Void> otherEnd)
            throws Exception {
        final File pipe = app.getFileStreamPath("pipe");
        // Removes any earlier pipe, since mkfifo fails if the path already exists.
        pipe.delete();
        // Requires the mkfifo command and a zero exit code.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // A one-element array carries the result out of the lambda.
        final String[] seen = new String[1];
        final Thread other = new Thread(() -> {
            final long end = System.currentTimeMillis() + 10_000;
            // Opening a named pipe blocks until the other end opens, so the manager stays at the
            // awaited status while the queries run; the wait gives up after 10 s.
            while ((manager.status.apply(app) != status) && (System.currentTimeMillis() < end)) {
                Thread.yield();
            }
            seen[0] = queries();
            try {
                // Opening the other end unblocks the manager so that its request can finish.
                otherEnd.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, a stuck thread does not keep the JVM alive.
        other.setDaemon(true);
        other.start();
        // Runs on the test thread and returns only once the other thread has served the pipe.
        start(request);
        other.join(10_000);
        // Stays null if the other thread never recorded the queries.
        return seen[0];
    }
}

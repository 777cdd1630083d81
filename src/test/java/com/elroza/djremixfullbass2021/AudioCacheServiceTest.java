/*
 * Tests AudioCacheService by starting it with intents and running the work it queues through
 * ServiceRunner. An HTTP server on loopback counts requests. It answers paths ending in ".html"
 * with a small text/html page and every other path with 40000 bytes as audio/mpeg. A local
 * receiver keeps each cache broadcast in order and records the highest progress the download
 * notification shows; last() picks the newest broadcast of one kind. Services come from newService
 * so tearDown can destroy them, and the last test drives AudioCacheMap directly.
 */
package com.elroza.djremixfullbass2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives AudioCacheService through its intents and the services it starts, against an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the tests join with a name: ACTION + "DOWNLOAD" is the action download()
     * sends, and BROADCAST + "SAVED" is a broadcast the receiver listens for.
     */
    private static final String ACTION = "com.elroza.djremixfullbass2021.AudioCache.action.";
    private static final String BROADCAST = "com.elroza.djremixfullbass2021.AudioCache.broadcast.";
    private static final String EXTRA = "com.elroza.djremixfullbass2021.extra.";
    private static final String PROGRESS =
            "com.elroza.djremixfullbass2021.FileDownloader.broadcast.PROGRESS";

    /**
     * Every byte is set to 7 in setUp. The length 40000 is what the notification's progress must
     * reach when a download ends.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Context context;
    /**
     * Holds every service made by newService, so tearDown can destroy each one and take its
     * receivers off the shared broadcast manager.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Raised by the server for each request. The cancel test expects 0, and a second download of a
     * cached track must leave it at 1.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    /**
     * Math.max keeps the highest value, so a lower progress arriving later cannot hide that the
     * full size was reached.
     */
    private int progressShown;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A progress broadcast is read back from the notification it updated and is not
            // stored. Every other action goes into received, where last() can find it.
            if (PROGRESS.equals(intent.getAction())) {
                // Registered after the service, so its notification is already updated
                Notification notification = shadowOf((NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressShown = Math.max(progressShown,
                        notification.extras.getInt(Notification.EXTRA_PROGRESS));
            } else {
                received.add(intent);
            }
        }
    };

    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // FileDeleteTask does its work at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The array is static, so this refills it on each run; filling with the same value again
        // does no harm.
        Arrays.fill(AUDIO, (byte) 7);

        // Port 0 lets the system pick a free port, which base reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type",
                    html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is sent, so the client can track progress against the 40000
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Ends with "/", so tests append bare paths such as "track.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        service = newService();
        IntentFilter filter = new IntentFilter(PROGRESS);
        // Registers the six service broadcasts plus PROGRESS on one filter.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The broadcast manager outlives the test: take the services' receivers off it
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInTheCache() throws IOException {
        String uri = base + "track.mp3";
        // Starting alone is enough to put the service in the foreground with the download
        // notification. The request itself waits for runStarted, as the cancel test shows with 0
        // requests.
        ServiceRunner.start(service, download(uri));
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());

        ServiceRunner.runStarted();

        // bind() also checks that the binder hands back this same instance.
        AudioCacheService cache = bind(service);
        File file = new File(cache.getFilePath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(uri).status);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The notification's progress ends at the file's full length in bytes: 40000.
        assertEquals(AUDIO.length, progressShown);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // A second download of a cached URI must answer ALREADY_IN_CACHE and send no request, so
        // the count stays 1.
        ServiceRunner.start(service, download(uri));
        ServiceRunner.runStarted();

        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests.get());
    }

    @Test
    public void downloadRefusesAnHtmlAnswer() {
        // The ".html" path gets a text/html answer. The service must refuse it, name the content
        // type in the error, and leave no file.
        String uri = base + "page.html";
        ServiceRunner.start(service, download(uri));
        ServiceRunner.runStarted();

        assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheQueuedDownload() {
        String uri = base + "cancelled.mp3";
        ServiceRunner.start(service, download(uri));
        // The cancel comes before runStarted, so the queued download never reaches the server.
        service.cancelDownload(uri);
        ServiceRunner.runStarted();

        assertEquals(0, requests.get());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String uri = base + "deleted.mp3";
        // Marks the item as cached and writes its file by hand, so DELETE has something to remove
        // without a download.
        service.setItemFlag(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        ServiceRunner.start(service, new Intent(ACTION + "DELETE")
                .putExtra(EXTRA + "FROM_URI", uri));

        // No runStarted is needed here: the delete has already happened once start returns.
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() {
        String uri = base + "saved.mp3";
        // A switchFile queues a load for the named file, and runStarted runs it before items are
        // set.
        service.switchFile("c4.cache");
        ServiceRunner.runStarted();
        service.setItemProgressStatus(uri, 100, CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemFlag(uri, true);
        String path = service.getFilePath(uri);

        ServiceRunner.start(service, new Intent(ACTION + "SAVE_CACHE"));
        ServiceRunner.runStarted();
        assertEquals("c4.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Only the file holds the items now
        controllers.remove(0).destroy();
        // With no map registered under the name, the fresh service must read the items back from
        // the saved file.
        AudioCacheService.registerCacheMap("c4.cache", null);
        AudioCacheService fresh = newService();
        ServiceRunner.start(fresh, new Intent(ACTION + "LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "c4.cache"));
        ServiceRunner.runStarted();
        fresh.switchFile("c4.cache");

        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getFilePath(uri));
        assertEquals(100, fresh.getItem(uri).progress);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, fresh.getItem(uri).status);
    }

    @Test
    public void switchFileKeepsEachFileItsItemsAndMergeAndDeleteJoinsThem() {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        service.switchFile("c5a.cache");
        ServiceRunner.runStarted();
        service.setItemFlag(first, true);
        service.switchFile("c5b.cache");
        ServiceRunner.runStarted();
        // After the switch, the second file starts without the first file's item.
        assertFalse(service.hasItem(first));
        service.setItemFlag(second, true);

        // Back to a file of this run: its map comes back at once, the other one is saved
        service.switchFile("c5a.cache");
        assertTrue(service.hasItem(first));
        assertFalse(service.hasItem(second));
        ServiceRunner.runStarted();

        // Pulls the items of c5b.cache into the current map, sends LOADED with that name, and
        // deletes the file.
        service.mergeAndDelete("c5b.cache");
        ServiceRunner.runStarted();

        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        assertEquals("c5b.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(context.getFileStreamPath("c5b.cache").exists());
        // A merged file is not asked for again
        service.mergeAndDelete("c5b.cache");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchFileIsRecordedInItsOwnFile() throws IOException {
        String uri = base + "elsewhere.mp3";
        service.switchFile("c6a.cache");
        ServiceRunner.runStarted();
        ServiceRunner.start(service, download(uri));
        // The switch happens while the download is still queued. Its result must go to c6a.cache,
        // which is read straight from disk, and not into the map that is now current.
        service.switchFile("c6b.cache");
        ServiceRunner.runStarted();

        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheMap.read(context, "c6a.cache").isCached(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadThatStartsNothingLeavesTheForeground() throws IOException {
        // An empty URI starts no download, but the service must still leave the foreground at
        // once.
        ServiceRunner.start(service, download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        String uri = base + "kept.mp3";
        service.setItemFlag(uri, true);
        // The item is flagged and its file is in place, so the download answers from the cache
        // within start, with no runStarted.
        new File(service.getCacheDirectory()).mkdirs();
        Files.write(new File(service.getFilePath(uri)).toPath(), AUDIO);
        ServiceRunner.start(service, download(uri));
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheFilesNeverShareATrackFile() throws IOException {
        // Both URIs end in "song.mp3" and are cached under different cache files, yet must get
        // different track paths.
        ServiceRunner.start(service, download(base + "a/song.mp3"));
        ServiceRunner.runStarted();
        String first = service.getFilePath(base + "a/song.mp3");
        service.switchFile("b.idx");
        ServiceRunner.runStarted();
        ServiceRunner.start(service, download(base + "b/song.mp3"));
        ServiceRunner.runStarted();

        assertNotEquals(first, service.getFilePath(base + "b/song.mp3"));
    }

    @Test
    public void firstSwitchFileCarriesTheUnnamedMapIntoTheLoadedFile() throws IOException {
        // Capacity 4 and no delete listener. This file is written before the service ever names
        // it.
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setFlag(base + "saved.mp3", true);
        saved.write(context, "first.idx");
        // This download lands in the unnamed map, before any switchFile.
        String uri = base + "early.mp3";
        ServiceRunner.start(service, download(uri));
        ServiceRunner.runStarted();

        service.switchFile("first.idx");
        ServiceRunner.runStarted();

        assertEquals("first.idx", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(base + "saved.mp3"));
    }

    @Test
    public void loadDroppedForAFileNotCurrentDoesNotBlockItsLaterLoads() throws IOException {
        // The LOAD_CACHE for c.idx arrives while other.idx is current, so it is dropped. The later
        // switch and a LOAD_CACHE with no name must still load c.idx.
        new AudioCacheMap(4, null).write(context, "c.idx");
        service.switchFile("other.idx");
        ServiceRunner.runStarted();
        ServiceRunner.start(service, new Intent(ACTION + "LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "c.idx"));
        ServiceRunner.runStarted();
        service.switchFile("c.idx");
        ServiceRunner.runStarted();

        ServiceRunner.start(service, new Intent(ACTION + "LOAD_CACHE"));
        ServiceRunner.runStarted();

        assertEquals("c.idx", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mapBeyondCapacityDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records URI plus success. a and b fill the map; isCached(a)
        // makes a the most recently used, so adding c pushes out b, giving exactly "…btrue".
        AudioCacheMap map = new AudioCacheMap(2,
                (String fromUri, String path, boolean success) -> deleted.add(fromUri + success));
        File first = cachedFile(map, base + "a");
        File second = cachedFile(map, base + "b");
        map.isCached(base + "a");
        cachedFile(map, base + "c");
        // The delete's result comes through the main looper, so it is idled before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(base + "btrue"), deleted);
        assertFalse(map.hasItem(base + "b"));
        assertFalse(second.exists());
        assertTrue(first.exists());
    }

    /**
     * Flags the key as cached and writes its file at the path the map gives, making the parent
     * folders first.
     */
    private static File cachedFile(AudioCacheMap map, String key) throws IOException {
        map.setFlag(key, true);
        File file = new File(map.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /**
     * create() runs onCreate only. The controller is kept so tearDown can destroy the service.
     */
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller
                = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheService service) {
        // onBind is cast to AudioCacheBinder of this service type; a different binder type would
        // throw here.
        AudioCacheService bound = ((AudioCacheBinder<AudioCacheService>) service
                .onBind(new Intent(service, AudioCacheService.class))).getService();
        assertSame(service, bound);
        return bound;
    }

    private static Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Searches from the end, so the newest broadcast of that kind wins. If none arrived, the error
     * lists everything received.
     */
    private Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        throw new AssertionError("No " + name + " broadcast in " + received);
    }
}

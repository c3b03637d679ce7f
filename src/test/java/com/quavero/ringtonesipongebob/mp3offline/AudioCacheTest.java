/*
 * Drives AudioCacheService by intent, as the screens do, against a local HTTP server that serves
 * two MP3 bodies, a slow MP3 and an HTML page. runServices delivers each queued start intent to
 * one ServiceController per class and records AudioService intents instead of running them. await
 * repeats runServices and main-looper idling until a condition holds, while the real download
 * threads run. Every AudioCache broadcast is logged as "ACTION key". The tests check the files,
 * the maps and that log.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** AudioCacheService, started by intent as the screens start it, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action strings are built as P + "AudioCache.action.NAME" and P +
     * "AudioCache.broadcast.NAME"; extras are named X + KEY.
     */
    private static final String P = "com.quavero.ringtonesipongebob.mp3offline.";
    private static final String X = P + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bodies of 30000 and 20000 bytes filled with (i * seed) as bytes. The two differ, so a file
     * holding the wrong body fails assertArrayEquals.
     */
    private final byte[] bodyA = body(30000, 1), bodyB = body(20000, 2);
    /** One running instance per service class, as Android keeps it. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * AudioService intents are collected here rather than run, so a test can count which autoplays
     * fired.
     */
    private final List<Intent> autoplays = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    /**
     * Progress notification snapshots, one per PROGRESS broadcast received after progressShot is
     * registered.
     */
    private final List<Notification> progress = new ArrayList<>();
    private final BroadcastReceiver logger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The logged key is the FROM_URI extra, or FILENAME when there is none.
            // "…AudioCache.broadcast.SAVED" with FILENAME "saved_cache.dat" logs as "SAVED
            // saved_cache.dat".
            String key = intent.getStringExtra(X + "FROM_URI");
            if (key == null) key = intent.getStringExtra(X + "FILENAME");
            log.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + key);
        }
    };
    private final BroadcastReceiver progressShot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each PROGRESS broadcast records the current state of the download notification, so
            // the last entry shows the final progress reached.
            progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
        }
    };
    /**
     * Runs the server's handlers. A cached pool lets the slow answer run alongside other requests,
     * and shutdownNow interrupts a handler still sleeping.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;
    private String systemTmp;
    private String base;
    private AudioCacheService acs;

    private static byte[] body(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * seed);
        return bytes;
    }

    /** A slow answer comes in 1000-byte pieces 50 ms apart (1.5 s in all), so a download stays running. */
    private void serve(String path, String type, byte[] bytes, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is fixed in the headers, so the client knows the full size before any
            // bytes arrive.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each pass writes step bytes, so a slow body's size must be a multiple of 1000.
                // bodyA's 30000 is, giving 30 pieces that take about 1.5 s.
                for (int done = 0, step = slow ? 1000 : bytes.length; done < bytes.length; done += step) {
                    out.write(bytes, done, step);
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // a folder of this test's own, so that runs in other processes don't clean it
        systemTmp = System.getProperty("java.io.tmpdir");
        // tearDown removes the audio_cache folder under this directory and restores the saved
        // property.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("audio-cache-test").toString());
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(handlers);
        serve("/a.mp3", "audio/mpeg", bodyA, false);
        serve("/b.mp3", "audio/mpeg", bodyB, false);
        serve("/slow.mp3", "audio/mpeg", bodyA, true);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), false);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The filter carries CATEGORY_DEFAULT, so it matches broadcasts that hold that category.
        IntentFilter filter = filter(null);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(logger, filter);
    }

    private static IntentFilter filter(String action) {
        // A null action gives an empty filter, to which setUp adds the seven broadcast actions.
        IntentFilter filter = action != null ? new IntentFilter(action) : new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(logger);
        // progressShot is registered only in the first test; LocalBroadcastManager ignores
        // unregistering a receiver it does not hold.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressShot);
        // The cache service is taken out of the map first, so it is destroyed before the helpers
        // and not a second time in the loop.
        ServiceController<? extends Service> cache = running.remove(AudioCacheService.class.getName());
        if (cache != null) cache.destroy();
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        server.stop(0);
        handlers.shutdownNow();
        for (String name : new String[] {"audio_cache.dat", "other_cache.dat", "saved_cache.dat", "Audio358156_cache.dat"}) {
            // Clears the maps that the service keeps in memory under these names, so the next test
            // starts without them.
            AudioCacheService.putCache(name, null);
        }
        File folder = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
        folder.delete();
        // Deletes the per-test temp directory; this succeeds only when the folder is empty.
        folder.getParentFile().delete();
        System.setProperty("java.io.tmpdir", systemTmp);
    }

    /** Runs the services the app started; AudioService intents (the autoplay) are only recorded. */
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                autoplays.add(intent);
                continue;
            }
            // Keeping one controller per class means later intents reach the same running
            // instance, as on a device.
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // The service is created once, with no intent, and each intent then goes to
                // onStartCommand.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, 1);
            // acs is refreshed after each intent. This needs an AudioCacheService controller to
            // exist by the time any intent is handled here.
            acs = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        }
    }

    /** Lets the real AsyncTask threads and the main looper work until done (at most 10 s). */
    private void await(String what, BooleanSupplier done) throws Exception {
        // Ten seconds covers the 1.5 s slow download with room to spare.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run both before and after idling: work posted to the main looper can start
            // more services, and started services can post to the looper.
            runServices();
            ShadowLooper.idleMainLooper();
            runServices();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The short sleep gives the download and server threads time to advance between
            // checks.
            Thread.sleep(10);
        }
    }

    private Intent cacheIntent(String action, String key, String value) throws Exception {
        // The explicit component sends the intent to AudioCacheService whatever its action.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // A null key adds no extra, as for START and a SAVE_CACHE without a file name.
        if (key != null) intent.putExtra(X + key, value);
        return intent;
    }

    private void start(Intent intent) throws Exception {
        // The shadow only queues the intent; runServices then delivers it.
        app.startService(intent);
        runServices();
    }

    private PendingIntent playIntent(String url) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(X + "FROM_URI", url);
        // Firing this PendingIntent starts AudioService, which shows up as an intent in autoplays.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    private static AudioCacheMap readMap(Context context, String name) throws Exception {
        // Reads a map file from the app's private files, as the service saved it.
        try (InputStream in = context.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadSaveLoadInNewServiceAndDelete() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        // Only a's download asks to autoplay and carries the intent to fire when it is done.
        start(cacheIntent("DOWNLOAD", "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", playIntent(a)));
        // Registered after a's download starts, so the snapshots begin from then.
        LocalBroadcastManager.getInstance(app).registerReceiver(progressShot, filter(P + "FileDownloader.broadcast.PROGRESS"));
        // b's download runs alongside a's and asks for no autoplay.
        start(cacheIntent("DOWNLOAD", "FROM_URI", b).putExtra(X + "AUTOPLAY", false));
        await("both downloads", () -> log.contains("DOWNLOADED " + a) && log.contains("DOWNLOADED " + b));

        String pathA = acs.getCachedPath(a);
        assertTrue(pathA.startsWith(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath()));
        assertArrayEquals(bodyA, Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals(bodyB, Files.readAllBytes(new File(acs.getCachedPath(b)).toPath()));
        assertTrue(acs.isCached(a) && acs.getItem(b).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(a).state);
        // the progress notification showed a finished file; it goes when the last download ends
        Notification last = progress.get(progress.size() - 1);
        int max = last.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        assertTrue(max == bodyA.length || max == bodyB.length);
        assertEquals(max, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // With both downloads done, the foreground notification has been removed.
        assertTrue(shadowOf(acs).isForegroundStopped());
        // only the download that asked for it plays when done
        assertEquals(1, autoplays.size());
        assertEquals(a, autoplays.get(0).getStringExtra(X + "FROM_URI"));

        start(cacheIntent("DOWNLOAD", "FROM_URI", a));
        await("answer", () -> log.contains("ALREADY_IN_CACHE " + a));
        // Only the first request for a logged DOWNLOADING; the second got ALREADY_IN_CACHE.
        assertEquals(1, log.stream().filter(("DOWNLOADING " + a)::equals).count());
        // a file already cached starts no download, so no download notification stays behind
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Saves the current map under the given file name.
        start(cacheIntent("SAVE_CACHE", "FILENAME", "saved_cache.dat"));
        await("save", () -> log.contains("SAVED saved_cache.dat"));
        assertTrue(readMap(app, "saved_cache.dat").isCached(a));

        // a new service, in a new process with no map in memory, loads the map back
        running.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the in-memory map forces LOAD_CACHE to read the file back.
        AudioCacheService.putCache("saved_cache.dat", null);
        start(cacheIntent("LOAD_CACHE", "FILENAME", "saved_cache.dat"));
        await("load", () -> AudioCacheService.getCache("saved_cache.dat") != null);
        // The loaded map is used only once it is switched to.
        acs.switchCache("saved_cache.dat");
        // The reloaded entry keeps the same file path that a had before the restart.
        assertEquals(pathA, acs.getCachedPath(a));
        assertTrue(acs.isCached(b));

        start(cacheIntent("DELETE", "FROM_URI", a));
        await("delete", () -> log.contains("DELETED " + a));
        assertFalse(new File(pathA).exists());
        assertFalse(acs.isCached(a));
        // Deleting a leaves b's file in place.
        assertTrue(new File(acs.getCachedPath(b)).exists());
    }

    @Test
    public void htmlIsRefusedAndCancelStopsARunningDownload() throws Exception {
        String page = base + "page.html", slow = base + "slow.mp3";
        // The page is served as text/html, and the download ends in ERROR.
        start(cacheIntent("DOWNLOAD", "FROM_URI", page));
        await("refusal", () -> acs.getItem(page).state == CacheItem.CacheState.ERROR);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("ERROR")));
        assertFalse(acs.isCached(page));
        // getCachedPath still gives a path for an item that was refused, and no file exists there.
        assertFalse(new File(acs.getCachedPath(page)).exists());

        start(cacheIntent("DOWNLOAD", "FROM_URI", slow));
        // The slow body keeps the download running long enough to cancel.
        await("download start", () -> acs.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // The test cancels by calling the service method directly, as a bound screen would.
        acs.cancelDownload(slow);
        await("cancel", () -> acs.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(acs.isCached(slow));
        // The cancelled download leaves no partial file at its path.
        assertFalse(new File(acs.getCachedPath(slow)).exists());
        assertFalse(log.contains("DOWNLOADED " + slow));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void switchCacheAndRequestLoadMergeAnotherFileAndDeleteIt() throws Exception {
        String b = base + "b.mp3", c = base + "c.mp3";
        // Writes two map files by hand: audio_cache.dat holding b and Audio358156_cache.dat
        // holding c, each marked saved.
        for (String[] entry : new String[][] {{"audio_cache.dat", b}, {"Audio358156_cache.dat", c}}) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(entry[1], "/cached/" + entry[0]);
            map.setSaved(entry[1], true);
            try (OutputStream out = app.openFileOutput(entry[0], Context.MODE_PRIVATE)) {
                map.write(out);
            }
        }
        // a download that ends before any screen has bound
        String a = base + "a.mp3";
        // Downloading before switchCache records a in the service's starting map.
        start(cacheIntent("DOWNLOAD", "FROM_URI", a));
        await("download", () -> log.contains("DOWNLOADED " + a));
        // what a screen does once bound
        acs.switchCache("audio_cache.dat");
        // requestLoad starts a service intent that reads the other file and merges it into the
        // current map.
        acs.requestLoad("Audio358156_cache.dat");
        // The merge deletes its source file, and the wait ends once that file is gone and c is
        // cached.
        await("merge", () -> !app.getFileStreamPath("Audio358156_cache.dat").exists() && acs.isCached(c));
        // b comes from audio_cache.dat and a from the download made before the switch; both
        // survive the merge.
        assertTrue(acs.isCached(b) && acs.isCached(a));
        assertNull(AudioCacheService.getCache("Audio358156_cache.dat"));
        // the merged file is not asked for again
        acs.requestLoad("Audio358156_cache.dat");
        // A second request for the file already merged starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Without FILENAME, the map is saved under the current cache name, audio_cache.dat.
        // ONLY_IF_CHANGED still saves, because the merge changed the map.
        start(cacheIntent("SAVE_CACHE", null, null).putExtra(X + "ONLY_IF_CHANGED", true));
        await("save", () -> log.contains("SAVED audio_cache.dat"));
        AudioCacheMap saved = readMap(app, "audio_cache.dat");
        assertTrue(saved.isCached(b) && saved.isCached(c) && saved.isCached(a));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String slow = base + "slow.mp3";
        // START brings the service up, which sets acs, before any download.
        start(cacheIntent("START", null, null));
        acs.switchCache("audio_cache.dat");
        // The slow download starts while audio_cache.dat is the current map.
        start(cacheIntent("DOWNLOAD", "FROM_URI", slow).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", playIntent(slow)));
        await("download start", () -> acs.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // Switching away mid-download leaves the finished download to be recorded into the file of
        // the map it started under.
        acs.switchCache("other_cache.dat");
        await("update", () -> log.contains("DOWNLOADED " + slow));

        // The map now in use, other_cache.dat, has no entry for the download.
        assertFalse(acs.hasItem(slow));
        AudioCacheMap recorded = readMap(app, "audio_cache.dat");
        assertTrue(recorded.isCached(slow));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getStatus(slow));
        assertArrayEquals(bodyA, Files.readAllBytes(new File(recorded.getCachedPath(slow)).toPath()));
        // The autoplay still fires once after the switch.
        assertEquals(1, autoplays.size());
        // switching back finds the record
        acs.switchCache("audio_cache.dat");
        assertTrue(acs.isCached(slow));
    }
}

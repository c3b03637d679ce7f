/*
 * Drives each playlist manager class by calling its onHandleIntent through reflection on the test
 * thread, so each intent runs to completion before anything is checked. A receiver from record()
 * turns every local broadcast into a short string. handle() clears those strings, runs one intent,
 * idles the main looper to deliver the broadcasts and returns a copy. The list a manager works on
 * is read and set through the static getCurrentPlaylist and setCurrentPlaylist, so every instance
 * of a class shares it. Outcomes are checked both in the broadcasts and in the STATUS kept in the
 * manager's preferences.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each of the three playlist managers (separate code, one protocol) does LOAD (fresh, stale,
 * not found), EXPAND, SAVE and CANCEL, keeps its status in preferences and reports it in broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras carry this one fixed prefix for every manager, while actions and broadcasts use the
     * per-class prefix.
     */
    private static final String EXTRA = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.";
    private static final String FILE = "list.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // One run for each manager class.
        return Arrays.asList(new Object[][] {
            {Audio358156_PlaylistManager.class}, {Audio358158_PlaylistManager.class}, {Audio358159_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> broadcasts;
    private HttpServer server;

    public PlaylistManagerTest(Class<? extends IntentService> type) {
        this.type = type;
        // Derived from the class name: Audio358158_PlaylistManager gives
        // com.quavero.ringtonesipongebob.mp3offline.Audio358158.PlaylistManager. with its trailing
        // dot.
        this.prefix = "com.quavero.ringtonesipongebob.mp3offline." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /**
     * Records the broadcasts of the manager with this action prefix as "ACTION" or "ACTION:STATUS", in order.
     */
    static List<String> record(Context context, String prefix) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are registered, so any other broadcast goes unrecorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cutting off the prefix and "broadcast." leaves the bare name. A
                // PLAYLIST_NOT_LOADED carrying status STALE becomes PLAYLIST_NOT_LOADED:STALE, and
                // one with no status stays the bare name.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The list fills on the main looper as broadcasts arrive, so it changes only when that
        // looper is idled.
        return broadcasts;
    }

    @Before
    public void listen() {
        // Each test registers a fresh receiver with its own list.
        broadcasts = record(app, prefix);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private IntentService create() {
        // Only onCreate is run here, which readies the instance for direct onHandleIntent calls.
        return Robolectric.buildService(type).create().get();
    }

    private Intent intent(String action, String fileName) {
        // The action is the per-class prefix plus "action." and a name such as LOAD, with the
        // manager class as the explicit target.
        Intent intent = new Intent(prefix + "action." + action, null, app, type);
        if (fileName != null) {
            // Passing null leaves the file name out entirely, which sends the manager down its
            // no-file-name path.
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    /** An EXPAND of screen 158's arrays (two assets and a bundled .m3u of two more), saved after expanding. */
    private Intent expand() {
        return intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio358158_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio358158_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio358158_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio358158_track_types);
    }

    /** Runs one intent on the worker as the IntentService does, delivers its broadcasts and returns them. */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        // Clearing first means the returned list holds only this intent's broadcasts.
        broadcasts.clear();
        // The method is looked up on the concrete manager class and opened up so it can be called
        // directly.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are posted to the main looper, so idling it delivers them to the
        // recorder.
        ShadowLooper.idleMainLooper();
        // A copy is returned, so later calls to handle do not change a result already taken.
        return new ArrayList<>(broadcasts);
    }

    private String savedStatus() {
        // The preferences file is named by the prefix without its trailing dot, and its STATUS key
        // holds the last outcome.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Playlist current() throws Exception {
        // The accessor is static, so it is invoked with no instance.
        return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /** The empty list that a screen hands its manager before an EXPAND. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio358158/playlist_826530_714185_358158";
        // The id "screen" is what AudioService is later asked to play, and a LOAD must carry it
        // back from the file.
        builder.playlistId = "screen";
        return builder.build();
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsFreshStaleOrNotFound() throws Exception {
        // The titles expected after expansion, in order.
        List<String> expanded = Arrays.asList("Short Beep", "High Beep", "Low Whistle", "High Whistle");
        File file = new File(app.getFilesDir(), FILE);
        IntentService manager = create();
        setCurrent(shell());
        // One EXPAND with saving turned on yields two broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand()));
        assertEquals("SAVED", savedStatus());
        assertEquals(expanded, titles(current()));
        assertTrue(file.isFile());

        // With the current list cleared, whatever LOAD leaves current can only have come from the
        // file.
        setCurrent(null);
        // With the file aged through PlaylistScreenTest.age(file, 23), a LOAD under the default
        // max age still finds it FRESH.
        PlaylistScreenTest.age(file, 23);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, intent("LOAD", FILE)));
        assertEquals("FRESH", savedStatus());
        assertEquals(expanded, titles(current()));
        // The id set on the shell comes back from the saved file.
        assertEquals("screen", current().id);

        PlaylistScreenTest.age(file, 2);
        // After age(file, 2) the file counts as stale, and that status is reported both in the
        // broadcast and in preferences.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(manager, intent("LOAD", FILE)));
        assertEquals("STALE", savedStatus());
        // A max age of 0 turns the age test off.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        // A file that does not exist is reported as PLAYLIST_NOT_LOADED, not as an ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(manager, intent("LOAD", "other.json")));
        assertEquals("NOT_FOUND", savedStatus());
        // A saved list that can't be parsed is an error, not a load left running.
        Files.write(new File(app.getFilesDir(), "corrupt.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(manager, intent("LOAD", "corrupt.json")));
        assertEquals("ERROR_LOADING", savedStatus());

        // SAVE writes whatever list is current.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(manager, intent("SAVE", "copy.json")));
        assertEquals("SAVED", savedStatus());
        // Loading the copy back yields the same four titles, so SAVE wrote the expanded list that
        // the earlier LOAD left current.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, intent("LOAD", "copy.json")));
        assertEquals(expanded, titles(current()));
    }

    @Test
    public void audioServiceKeepsTheExpandedList() throws Exception {
        IntentService manager = create();
        setCurrent(shell());
        // This saves the empty shell, so the file holds no tracks.
        handle(manager, intent("SAVE", FILE));
        // The service keeps the list as loaded, before its expansion, which is not saved here.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, intent("LOAD", FILE)));
        // Expanding without saving changes only the list in memory, while the file still holds the
        // empty shell.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), handle(manager, expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)));
        // Every media source reports a 1500 ms duration with no preparation delay, so the player
        // can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Index 3 is the fourth expanded title. The saved file has no tracks, so "High Whistle"
        // can only come from the expanded list in memory.
        service.onStartCommand(new Intent("com.quavero.ringtonesipongebob.mp3offline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_ID", "screen")
                .putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX", 3), 0, 1);
        assertEquals("High Whistle", service.getTrackTitle());
    }

    @Test
    public void errorsAreReportedWithTheirStatus() throws Exception {
        IntentService manager = create();
        // An empty file name is an ERROR broadcast, unlike a missing file, which is reported as
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), handle(manager, intent("LOAD", "")));
        assertEquals("ERROR_LOADING", savedStatus());
        setCurrent(shell());
        // SAVE without a file name fails even though a current list is set.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(manager, intent("SAVE", null)));
        assertEquals("ERROR_SAVING", savedStatus());

        // No list to expand.
        setCurrent(null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(manager, expand()));
        // A list whose .m3u is missing fails the whole expansion.
        Playlist broken = shell();
        broken.sourceFiles = new String[] {"missing.m3u"};
        broken.sourceTypes = new String[] {"playlist"};
        setCurrent(broken);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(manager, expand()));
        // The failed expansion is also recorded as the stored status.
        assertEquals("ERROR_EXPANDING", savedStatus());
    }

    @Test
    public void cancelStopsTheRunningExpansionAndLaterLoads() throws Exception {
        IntentService manager = create();
        // The .m3u server receives the CANCEL (as onStartCommand on the main thread would) while the expansion runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, which is read back to build the list's
        // address.
        server.createContext("/list.m3u", exchange -> {
            // The handler runs on the server's thread while onHandleIntent waits for this
            // response, so the CANCEL reaches the manager in the middle of the expansion.
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            // The body is still sent in full with two entries, so the expansion ends because of
            // the cancel and not because of a failed read.
            byte[] body = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist remote = shell();
        remote.sourceFiles = new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"};
        remote.sourceTypes = new String[] {"playlist"};
        setCurrent(remote);

        // A cancellation is reported as an ERROR broadcast carrying CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(manager, expand()));
        assertEquals("CANCELLED_EXPANDING", savedStatus());

        // The cancel holds for the rest of this service instance.
        setCurrent(shell());
        // A fresh instance saves without trouble, because the cancel belongs to the old instance
        // alone while the current list is static and shared.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(create(), intent("SAVE", FILE)));
        // The cancelled instance then refuses a LOAD of a file that does exist.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(manager, intent("LOAD", FILE)));
        assertEquals("CANCELLED_LOADING", savedStatus());
    }
}

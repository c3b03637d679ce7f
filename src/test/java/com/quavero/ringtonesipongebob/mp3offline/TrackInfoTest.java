/*
 * Opens each screen, long-presses a row and picks Track info, then checks the progress dialog and
 * the info dialog that replaces it. Background lookups are queued rather than run, and settle
 * drains them together with started services and the main looper, so each step happens in a fixed
 * order. Bundled tracks get tags through the metadata shadow, keyed by asset offset. Remote tracks
 * and streams point at a local HTTP server whose status page and hit count the test controls.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info from a row's context menu, on each of the three screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio358156.class}, {Audio358158.class}, {Audio358159.class}});
    }

    /**
     * The expected dialog text joins lines with the JVM line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Class<? extends Activity> screen;
    private Activity activity;
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; it must
     * be set before a stream row is looked up.
     */
    private volatile String statusPage;
    private final AtomicInteger pageRequests = new AtomicInteger();
    /** The lookups' background work, run by settle() as the background thread would. */
    private final List<Runnable> background = new ArrayList<>();

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask work is added to the list instead of running, so no lookup finishes until
        // settle runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // An asset's data source is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Every request to the page is counted, so the test can show that a failed address is
            // not asked twice.
            pageRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Opens the screen. Given tracks reach it through its own code: 156 and 159 adopt the list that
     * their service already holds for them, 158 loads the list its manager saved.
     */
    private void open(AudioItem... tracks) throws Exception {
        StartActivity launcher = AppStart.startLauncher();
        // With no tracks given, the screen keeps its bundled list.
        if (tracks.length > 0) {
            Playlist list = new Playlist(screen.getName(), null, new ArrayList<>(Arrays.asList(tracks)));
            AppStart.audioService.setPlaylist(list);
            // Both the service and the saved file get the list, so either kind of screen finds it;
            // the playlist's folder is null.
            new Playlist.PlaylistLoader(list).save(launcher, screen.getSimpleName() + "_playlist.json");
        }
        activity = AppStart.openScreen(launcher, screen);
    }

    /**
     * Runs queued tasks first in, first out. Each task may start services or post work that queues
     * more, so the loop repeats until the queue stays empty.
     */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        while (!background.isEmpty()) {
            background.remove(0).run();
            AppStart.runStartedServices();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Long-press row, Track info. Returns the dialog that opens. */
    private Dialog trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AppStart.trackList(activity).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches by title, so the last matching item wins; if none matches, item stays null.
            if (activity.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                item = menu.getItem(i);
            }
        }
        assertTrue(activity.onContextItemSelected(item));
        return ShadowDialog.getLatestDialog();
    }

    /** Dismissed, or removed from the screen's dialogs (on Android that dismisses it; Robolectric only forgets it). */
    private boolean closed(Dialog progress) {
        // A progress dialog that is still showing but no longer registered under id 3 counts as
        // closed.
        return !progress.isShowing() || shadowOf(activity).getDialogById(3) != progress;
    }

    private Dialog progressThenInfo(int row) throws Exception {
        Dialog progress = trackInfo(row);
        // The lookup shows a progress dialog first, and settle must close it before the info
        // dialog appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        settle();
        assertTrue(closed(progress));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    /** A section's text, or null when its heading, line and text are all hidden. */
    private String section(Dialog info, String name) {
        String text = null;
        // _text is checked first, so its visibility decides what the heading and the line must
        // match.
        for (String part : new String[] {"_text", "_heading", "_line"}) {
            View view = info.findViewById(activity.getResources().getIdentifier(name + part, "id", activity.getPackageName()));
            if (part.equals("_text")) {
                text = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
            }
            // The heading, the line and the text must all be visible or all be hidden.
            assertEquals(name + part, text != null, view.getVisibility() == View.VISIBLE);
        }
        return text;
    }

    /** Title, description, artist, album, year, stream: what the info dialog shows. */
    private List<String> shown(Dialog info) {
        return Arrays.asList(((TextView) info.findViewById(R.id.title_text)).getText().toString(),
                section(info, "description"), section(info, "artist"), section(info, "album"),
                section(info, "year"), section(info, "shoutcast"));
    }

    /**
     * Reads entry 0 of the array named after the screen plus the suffix, such as
     * Audio358156_track_titles.
     */
    private String first(String array) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen.getSimpleName() + array, "array", activity.getPackageName()))[0];
    }

    @Test
    public void bundledTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {
        open();
        String folder = screen.getSimpleName() + "/playlist_826530_714185_" + screen.getSimpleName().substring(5);
        // The tags are keyed to this asset's offset, so the retriever returns them only for that
        // file.
        try (AssetFileDescriptor file = activity.getAssets().openFd(folder + "/" + first("_track_files"))) {
            String source = "asset@" + file.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Patrick Star");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bikini Bottom");
        }
        // No year or stream data was given, so those two sections are hidden.
        List<String> expected = Arrays.asList(first("_track_titles"), first("_track_descriptions"),
                "Patrick Star", "Bikini Bottom", null, null);
        assertEquals(expected, shown(progressThenInfo(0)));

        activity.recreate();
        ShadowLooper.idleMainLooper();
        // recreate makes a new activity inside the same controller, which is read back from the
        // shadow's private controller field.
        activity = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
        settle();
        // On a device Android restores the managed dialog: it is created and prepared anew.
        activity.showDialog(2);
        // Showing dialog 2 again runs its create and prepare steps anew, and these must rebuild
        // the same sections.
        assertEquals(expected, shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void streamStatusPageAndRemoteFileTags() throws Exception {
        open(new AudioItem("Remote Tone", "A tone on the web.", base + "/tone.ogg", AudioItem.Source.URL),
                new AudioItem("Radio Krusty", "Live all day.", base + "/live", AudioItem.Source.STREAM),
                new AudioItem("Radio Plankton", "", base + "/chum", AudioItem.Source.STREAM));

        // The stream comes first: Robolectric prepares a managed dialog only when it builds it, and
        // 156's stream path shows dialog 2 without dropping it first, as Android re-prepares it anyway.
        statusPage = "<html><body>5,1,9,100,7,128,Jellyfish Jam, live</body></html>";
        // Row 1 makes the first page request.
        Dialog info = progressThenInfo(1);
        // From 5,1,9,100,7,128 the dialog shows 5 listeners, 7 unique, a peak of 9, a limit of 100
        // and a bitrate of 128. The text after the sixth comma becomes the song line and keeps its
        // own comma.
        assertEquals(Arrays.asList("Radio Krusty" + NL + NL + "Jellyfish Jam, live", "Live all day.", null, null, null,
                "The stream is online" + NL + "Listeners: 5 (7 unique)" + NL + "Peak listeners: 9" + NL
                        + "Most listeners allowed: 100" + NL + "Bitrate: 128 kbit/s"), shown(info));
        info.cancel();

        // A page that can't be parsed closes the progress dialog, and that address isn't asked again.
        statusPage = "<html><body>Server busy</body></html>";
        // Row 2 makes the second request; this page has no numbers, so the lookup fails.
        Dialog progress = trackInfo(2);
        settle();
        assertTrue(closed(progress));
        // No info dialog replaced the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Two requests so far: one for each stream row.
        assertEquals(2, pageRequests.get());
        // The second lookup of row 2 skips the page, so the count stays at 2 and the stream
        // section is hidden; the empty description is hidden too.
        assertEquals(Arrays.asList("Radio Plankton", null, null, null, null, null), shown(progressThenInfo(2)));
        assertEquals(2, pageRequests.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Tags for a remote file are keyed by the file's URL.
        ShadowMediaMetadataRetriever.addMetadata(base + "/tone.ogg", METADATA_KEY_ARTIST, "Squidward");
        ShadowMediaMetadataRetriever.addMetadata(base + "/tone.ogg", METADATA_KEY_YEAR, "1999");
        assertEquals(Arrays.asList("Remote Tone", "A tone on the web.", "Squidward", null, "1999", null),
                shown(progressThenInfo(0)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        open();
        Dialog progress = trackInfo(0);
        assertTrue(progress.isShowing());
        // Cancelled before settle. The queued task still runs but shows no info dialog, so the
        // progress dialog remains the latest one.
        progress.cancel();
        settle();
        assertTrue(closed(progress));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}

/*
 * Checks the expandable screen's list lifecycle by recording the local broadcasts its playlist
 * manager sends while screens open, stop and refresh. A recorder and an extra receiver are
 * registered before each test opens a screen, so they hear every broadcast from the first start
 * on. The first test shifts the saved JSON file's timestamp between starts, which steers the
 * manager between loading the file and expanding the list anew. The second test drives the toolbar
 * refresh item and uses the extra receiver to see the spinner's state partway through.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list and its refresh on screen 158, whose list is expandable and comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Filled by the recorder with each broadcast's short action name, plus a reason after a colon
     * when one is sent; tests clear it between phases so each assertion sees only one phase's
     * broadcasts.
     */
    private List<String> broadcasts;
    /** The refresh item, and whether it still spun when PLAYLIST_EXPANDED came (before the screen's receiver). */
    private MenuItem refresh;
    private boolean spinningAtExpanded;

    @Before
    public void listen() {
        Context app = RuntimeEnvironment.getApplication();
        // Every action the manager broadcasts starts with this prefix; the expanded action appends
        // broadcast.PLAYLIST_EXPANDED to it.
        String prefix = "com.quavero.ringtonesipongebob.mp3offline.Audio358158.PlaylistManager.";
        broadcasts = PlaylistManagerTest.record(app, prefix);
        IntentFilter expanded = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Every category an intent carries must also appear in the filter, so adding the default
        // category lets this filter match expansions that carry it.
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in setup, before any screen exists, so this receiver runs ahead of the
        // screen's own receiver and sees the menu before the screen reacts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In the first test refresh is never set, so the flag stays false there.
                spinningAtExpanded = refresh != null && MenuItemCompat.getActionView(refresh) instanceof ProgressBar;
            }
        }, expanded);
    }

    /**
     * Reads only the rows laid out as RecyclerView children, not the adapter, so it checks what is
     * actually on screen.
     */
    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = AppStart.trackList(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The user leaves the screen: it stops, and its manager work (a save) runs. */
    private static void leave(Activity screen) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        // Stopping queues the save as a started service; running it writes the file before the
        // next start reads it.
        AppStart.runStartedServices();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Makes the saved playlist as old as if it had been written that many hours earlier. */
    static void age(File file, int hours) throws Exception {
        JSONObject json = new JSONObject(read(file));
        // The stored time is moved back instead of waiting. The long literal widens hours, so 25
        // hours gives 90,000,000 ms with no int overflow.
        json.put("savedAtMillis", json.getLong("savedAtMillis") - hours * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedFreshThenExpandedAgainWhenStale() throws Exception {
        List<String> expanded = Arrays.asList("Short Beep", "High Beep", "Low Whistle", "High Whistle");
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio358158_playlist.json");

        // First start: no saved file, so the manager expands the arrays (the .m3u gives two rows) and saves them.
        Activity first = AppStart.openScreen(Audio358158.class);
        // The order matters: the load failure comes first, then the expansion, then the save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(expanded, rowTitles(first));
        assertTrue(saved.isFile());
        leave(first);

        // A later start within the day loads the saved file and does not expand.
        age(saved, 2);
        broadcasts.clear();
        Activity second = AppStart.openScreen(Audio358158.class);
        // The screen writes the loaded list straight back, with its saved modes.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(expanded, rowTitles(second));
        leave(second);

        // A day later the file is stale: it is expanded and saved again.
        age(saved, 25);
        broadcasts.clear();
        Activity third = AppStart.openScreen(Audio358158.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(expanded, rowTitles(third));
        // The re-save stamped the current time, so the stored value is less than 60,000 ms (one
        // minute) old.
        assertTrue(System.currentTimeMillis() - new JSONObject(read(saved)).getLong("savedAtMillis") < 60000);
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAndSaved() throws Exception {
        Activity screen = AppStart.openScreen(Audio358158.class);
        // Kept so the test can show below that refreshing replaces the playlist object rather than
        // editing it.
        Playlist shown = Audio358158_PlaylistManager.getCurrentPlaylist();
        refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(MenuItemCompat.getActionView(refresh));
        // Cleared after opening, so only the refresh's broadcasts are compared.
        broadcasts.clear();

        screen.onOptionsItemSelected(refresh);
        // Selecting refresh swaps in a ProgressBar action view at once, before any service runs.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);

        AppStart.runStartedServices();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The spinner was still showing when the expansion was announced, and it is gone after the
        // whole run.
        assertTrue(spinningAtExpanded);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertNotSame(shown, Audio358158_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, AppStart.trackList(screen).getAdapter().getItemCount());
        assertEquals(LoadStatus.SAVED, Audio358158_PlaylistManager.readStatus(screen));
    }
}

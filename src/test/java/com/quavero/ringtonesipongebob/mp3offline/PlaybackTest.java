/*
 * Runs the playback screens under Robolectric, once for each screen class. Each run checks that
 * three things stay in step: what the screen shows, what its toolbar menu marks, and what
 * AppStart.audioService reports. Every action is a row tap, a view click or a menu choice, and
 * settle() follows it, so the started service has run and its local broadcasts have reached the
 * screen before anything is asserted. Time passes only when waitMillis advances the main looper
 * clock, so track ends, seek-bar progress and blinking happen at exact points.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Play, shuffle and repeat on each of the three screens, from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Each Object[] holds one constructor argument, and the name pattern "{0}" labels every run
     * with the screen class it tests.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio358156.class}, {Audio358158.class}, {Audio358159.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * A test that reopens the screen replaces this, so the helpers below always read from the
     * newest screen.
     */
    private Activity activity;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Every test starts on a newly opened screen of this run's class.
        activity = AppStart.openScreen(screen);
    }

    /** Runs what the app started and delivers the service's local broadcasts. */
    private void settle() throws Exception {
        AppStart.runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private void waitMillis(long millis) throws Exception {
        // Moves the main looper clock forward and runs the tasks that fall due. It then settles,
        // so the service work and broadcasts those tasks trigger are seen as well.
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
        settle();
    }

    private RecyclerView rows() {
        return AppStart.trackList(activity);
    }

    private String rowTitle(int position) {
        // The holder is looked up only after scrolling, because RecyclerView gives no holder for a
        // row that is not laid out.
        rows().scrollToPosition(position);
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private void tapRow(int position) throws Exception {
        rows().scrollToPosition(position);
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the toolbar shows it, prepared for the current state. */
    private Menu menu() {
        // Invalidating and then idling makes the menu prepare itself again, so its check marks
        // reflect modes changed since the last look.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseMenu(int id) throws Exception {
        // The item is passed straight to onOptionsItemSelected rather than clicked, so only the
        // screen's own handler is exercised.
        activity.onOptionsItemSelected(menu().findItem(id));
        settle();
    }

    private void assertPlaying(int position) {
        // The screen title, the service title and the swapped play/pause buttons must all agree on
        // the row that is playing.
        assertEquals(rowTitle(position), text(R.id.track_title));
        assertEquals(rowTitle(position), AppStart.audioService.getTrackTitle());
        assertTrue(AppStart.audioService.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPauseResumeNextPreviousStop() throws Exception {
        tapRow(0);
        assertPlaying(0);
        // The seek bar max of 1500 is the track length in milliseconds, and the total reads 0:01
        // because 1500 ms holds one whole second.
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        waitMillis(1000);
        // After 1000 ms of a 1500 ms track the bar sits between 1000 and 1500, and the upper bound
        // shows the track has not yet ended and moved on.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1500);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        // Playing 200 ms before pausing lets the resume check below confirm that the position was
        // kept rather than reset.
        waitMillis(200);
        click(R.id.pause);
        assertTrue(AppStart.audioService.isPaused());
        assertTrue(shown(R.id.play));
        View currentTime = activity.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden at once, shown 500 ms later and
        // hidden again after another 500 ms.
        assertEquals(View.INVISIBLE, currentTime.getVisibility());
        waitMillis(500);
        assertEquals(View.VISIBLE, currentTime.getVisibility());
        waitMillis(500);
        assertEquals(View.INVISIBLE, currentTime.getVisibility());

        click(R.id.play);
        assertPlaying(0);
        assertTrue(AppStart.audioService.getPosition() >= 200);
        waitMillis(500);
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        chooseMenu(R.id.stop);
        assertTrue(AppStart.audioService.isStopped());
        // Stopping clears the title and puts the elapsed time back to 0:00, with the play button
        // showing.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    private ColorFilter shuffleTint() {
        // The shuffle indicator shows its mode only by tint, so the color filters are compared
        // rather than the icons.
        return ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
    }

    private int repeatIcon() {
        // Robolectric records the resource a drawable was created from, which is what tells the
        // two repeat icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private void assertChecked(int... ids) {
        Menu menu = menu();
        for (int id : ids) {
            // The item's resource entry name is the failure message, so a failure names the item
            // that is not checked.
            assertTrue(activity.getResources().getResourceEntryName(id), menu.findItem(id).isChecked());
        }
    }

    private void assertToast(int stringId) {
        // Only the latest toast is read, so each check must come straight after the action whose
        // toast it expects.
        assertEquals(activity.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesSetByButtonsAndMenusSurviveReopening() throws Exception {
        // Taken before any mode changes, this tint is the baseline for the sequential look.
        ColorFilter sequential = shuffleTint();
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        assertNotEquals(sequential, shuffleTint());
        // Right after shuffling, the rows show the order in which the tracks play.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            shown.add(rowTitle(i));
        }
        for (int i = 0; i < shown.size(); i++) {
            tapRow(i);
            assertEquals(shown.get(i), AppStart.audioService.getTrackTitle());
        }
        // From off, one click on the repeat indicator gives single-track repeat.
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // A fresh launcher and service: only the preferences carry the modes over.
        activity = AppStart.openScreen(screen);
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertNotEquals(sequential, shuffleTint());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // From single repeat the next click gives repeat all, so the cycle runs off, single, all.
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_all_songs);
        chooseMenu(R.id.shuffle_mode_off);
        chooseMenu(R.id.repeat_mode_off);

        activity = AppStart.openScreen(screen);
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
        assertEquals(sequential, shuffleTint());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // Three clicks starting from off go round the whole cycle and land on off again.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
        // Shuffle is a two-way toggle, so two clicks return it to off.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
    }

    @Test
    public void repeatModeDecidesWhatPlaysAfterATrackEnds() throws Exception {
        int last = rows().getAdapter().getItemCount() - 1;
        chooseMenu(R.id.repeat_mode_single);
        tapRow(last);
        // 1501 ms is one past the 1500 ms track length, so the track has just ended. With single
        // repeat the same last row starts over, and its position is back under 100 ms.
        waitMillis(1501);
        assertPlaying(last);
        assertTrue(AppStart.audioService.getPosition() < 100);

        // Switching to repeat all while the last row plays makes its end wrap round to the first
        // row.
        chooseMenu(R.id.repeat_mode_all);
        waitMillis(1501);
        assertPlaying(0);

        chooseMenu(R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops playback, clears the title and shows the
        // play button again.
        tapRow(last);
        waitMillis(1501);
        assertTrue(AppStart.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}

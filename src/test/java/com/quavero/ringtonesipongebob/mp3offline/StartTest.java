/*
 * Opens the launcher once per screen and checks its three entries. It then opens the screen from
 * the launcher and checks the action bar, the rendered rows and the music controls, and finally
 * presses Up. The parameters pair each screen class with its title resource and the row titles
 * expected on screen.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The launcher lists the three screens; each opens with its title, list and controls; Up goes back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The first column only names the run; the constructor ignores it.
        return Arrays.asList(new Object[][] {
                {"Audio358156", Audio358156.class, R.string.Audio358156_activity_title,
                        new String[] {"Morning Bell", "Soft Chime", "Low Gong"}},
                // 158's list comes through its manager, which expands its bundled .m3u.
                {"Audio358158", Audio358158.class, R.string.Audio358158_activity_title,
                        new String[] {"Short Beep", "High Beep", "Low Whistle", "High Whistle"}},
                {"Audio358159", Audio358159.class, R.string.Audio358159_activity_title,
                        new String[] {"Wake Up", "Rise and Shine", "Last Call"}}});
    }

    private final Class<? extends Activity> screen;
    private final int titleRes;
    private final String[] rows;

    public StartTest(String name, Class<? extends Activity> screen, int titleRes, String[] rows) {
        this.screen = screen;
        this.titleRes = titleRes;
        this.rows = rows;
    }

    @Test
    public void launcherOpensScreenAndUpReturns() throws Exception {
        StartActivity launcher = AppStart.startLauncher();
        ListView list = launcher.findViewById(R.id.start_list);
        List<String> entries = new ArrayList<>();
        // The launcher's ListView children are TextViews, read in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            entries.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // The launcher labels differ from the screen class names and must appear in this order.
        assertEquals(Arrays.asList("Bells and Chimes", "Tone Mix", "Alarm Tones"), entries);

        Activity activity = AppStart.openScreen(launcher, screen);
        // The opened activity must be the parameter's class, reached through the launcher's
        // intent.
        assertEquals(screen.getName(), activity.getIntent().getComponent().getClassName());
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertEquals(activity.getString(titleRes), bar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the options mask; a nonzero AND means the Up arrow is
        // shown.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        RecyclerView recycler = AppStart.trackList(activity);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so every expected row must fit on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList(rows), titles);

        LinearLayout controls = activity.findViewById(R.id.music_controls);
        assertTrue(controls.findViewById(R.id.play).isShown());
        // The seekbar only has to be a SeekBar; the play button and the title must also be shown.
        assertTrue(controls.findViewById(R.id.seekbar) instanceof SeekBar);
        assertTrue(controls.findViewById(R.id.track_title).isShown());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up must start the launcher as an explicit intent and also finish this screen.
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

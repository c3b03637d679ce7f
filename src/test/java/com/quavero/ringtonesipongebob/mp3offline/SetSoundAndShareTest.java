/*
 * Drives each screen's context menu and options menu through the permission, storage and phone
 * checks that guard setting a row as a system sound, and through sharing. Each run starts with
 * storage mounted and the write-settings app op refused. The screen is opened, a menu item is
 * chosen, dialogs are answered and permission results are fed back, and then started services run
 * so the sound is written. Results are checked in RingtoneManager defaults, MediaStore rows,
 * toasts and started intents.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setting a row as ringtone, notification or alarm sound, and sharing, on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetSoundAndShareTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // One run per screen; the simple class name also builds the asset folder name and the
        // saved playlist file name.
        return Arrays.asList(new Object[][]{{"Audio358156"}, {"Audio358158"}, {"Audio358159"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();

    public SetSoundAndShareTest(String name) {
        this.name = name;
    }

    @Before
    public void deviceWithStorageAndNoWriteSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(false);
    }

    /** Settings.System.canWrite answers from the app op, as on a device. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite answer false; only MODE_ALLOWED makes it true.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Class<? extends Activity> screenClass() throws Exception {
        // Resolves the screen class in this test's own package; asSubclass throws if the named
        // class is not an Activity.
        return Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    private Activity open() throws Exception {
        return AppStart.openScreen(screenClass());
    }

    /** The row's context menu, built through the row view as a long press builds it. */
    private static ContextMenuBuilder contextMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null; the
        // row view's registered handlers then fill the menu.
        AppStart.trackList(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Finds an item by its visible title and returns null when the menu lacks it, which the phone
     * check below relies on.
     */
    private static MenuItem item(ContextMenuBuilder menu, int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity screen, int row, int titleRes) {
        // The screen must report the item as handled; idling then runs what it posted, such as
        // dialogs and toasts.
        assertTrue(screen.onContextItemSelected(item(contextMenu(screen, row), titleRes)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the most recent dialog is answered, so each choose that opens a dialog needs its own
     * click.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String folder() {
        // For Audio358158, substring(5) drops the Audio prefix, giving
        // Audio358158/playlist_826530_714185_358158.
        return name + "/playlist_826530_714185_" + name.substring(5);
    }

    /**
     * The default for the type is a MediaStore audio entry in the type's public folder, flagged for
     * the type, that holds the row's bytes.
     */
    private void assertDefault(int type, String folder, String flag, Activity screen, int row) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The default must be a MediaStore external audio entry, not the bundled asset's own uri.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (Cursor entry = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // RELATIVE_PATH may end with a slash; stripping one trailing slash lets it equal the
            // bare folder name.
            assertEquals(folder, entry.getString(0).replaceAll("/$", ""));
            // The type's flag column must read 1, so the entry is marked for that sound type.
            assertEquals(1, entry.getInt(1));
        }
        // The row item's uri holds the asset's file name inside the screen's folder; its bytes
        // must match the stored entry byte for byte.
        String file = ((PlaylistAdapter) AppStart.trackList(screen).getAdapter()).getItem(row).uri;
        assertArrayEquals(bytes(app.getAssets().open(folder() + "/" + file)), bytes(app.getContentResolver().openInputStream(uri)));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // Wraps the stream in try-with-resources so it is closed even when reading throws.
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }

    @Test
    public void setsEachSoundOnceBothPermissionsAreGranted() throws Exception {
        Activity screen = open();
        // Ringtone on row 0: WRITE_SETTINGS is asked for through the system screen, then storage.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        // Positive on the app's explanation dialog launches the system write-settings screen for a
        // result.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granted before the result arrives, as the user would grant it on that screen, so the
        // screen finds canWrite true when it resumes.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(screen, true);
        // The sound is written only when the started service runs, after both grants are in place.
        AppStart.runStartedServices();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, screen, 0);
        // With both granted, notification and alarm go straight to the service.
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        AppStart.runStartedServices();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, screen, 1);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        AppStart.runStartedServices();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, screen, 0);
        // The toast names the row's on-screen title.
        assertEquals(rowTitle(screen, 0) + " is now your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedRequestsLeaveNothingPending() throws Exception {
        Activity screen = open();
        // WRITE_SETTINGS refused in the app's dialog; a later return from the settings screen,
        // with the grant given by then, finds nothing to resume.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        // Negative closes the explanation dialog without starting the settings screen.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        setCanWrite(true);
        // Nothing is pending now, so even with the grant given, this return starts no storage
        // request.
        returnFromSettings(screen);
        // Refused on the settings screen itself.
        setCanWrite(false);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Consumes the started settings intent; the first return then arrives with canWrite still
        // false.
        shadowOf(screen).getNextStartedActivityForResult();
        returnFromSettings(screen);
        setCanWrite(true);
        // Granted only after the refused return, so this second return has nothing left to resume.
        returnFromSettings(screen);
        // None of the returns above led to a storage request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Storage refused; a late grant sets nothing.
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(screen, false);
        // Answers the same, already refused request again, this time with a grant; the screen has
        // dropped it and sets nothing.
        answerStorageRequest(screen, true);
        // Storage refused in the app's own explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set and the permission denied, the screen explains in its own
        // dialog first instead of asking.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // Negative made no new request, so this call re-answers the earlier one, which must also
        // be ignored.
        answerStorageRequest(screen, true);
        AppStart.runStartedServices();
        // After all of these paths, none of the three defaults exists.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void eachRefusalShowsItsToast() throws Exception {
        // Both grants are given up front, so only the storage state and the phone type can refuse.
        setCanWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        // Unmounted after opening, so the check runs when the item is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("There is no external storage, so the track cannot be set as notification sound.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the menu offers no ringtone, and one chosen from an older menu is refused.
        ContextMenuBuilder before = contextMenu(screen, 1);
        // The menu built just above, while the phone type still allowed it, keeps the ringtone
        // item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(contextMenu(screen, 1), R.string.audio_context_menu_ringtone));
        // The stale item is still handled, but it is answered with a toast rather than a set.
        assertTrue(screen.onContextItemSelected(item(before, R.string.audio_context_menu_ringtone)));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A live stream: this screen's list, with a stream in it, is held by the service, which the
        // screen adopts when it binds, and saved, which an expandable screen's manager loads.
        Playlist live = new Playlist(screenClass().getName(), folder(), new ArrayList<>(Collections.singletonList(
                new AudioItem("On Air", "A live stream", "http://127.0.0.1:9/live", AudioItem.Source.STREAM))));
        // Saved under the screen's playlist file name, which is the name an expandable screen's
        // manager loads.
        new Playlist.PlaylistLoader(live).save(app, name + "_playlist.json");
        StartActivity launcher = AppStart.startLauncher();
        // Set on the service before opening, so screens that adopt the service's list see the
        // stream too.
        AppStart.audioService.setPlaylist(live);
        screen = AppStart.openScreen(launcher, screenClass());
        assertEquals("On Air", rowTitle(screen, 0));
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // Services are run anyway, to show that no pending work sets a default for the stream.
        AppStart.runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheRowOrThePlayingTrack() throws Exception {
        Activity screen = open();
        choose(screen, 1, R.string.audio_context_menu_share);
        // Sharing from a row uses that row's title.
        assertShared(screen, "Listening to " + rowTitle(screen, 1));
        // Options menu: the default title while nothing plays, then the playing track's title.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertShared(screen, "Listening to " + app.getString(R.string.app_name));
        // Clicking row 1 starts playback through a started service, which the next line runs.
        AppStart.trackList(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppStart.runStartedServices();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertShared(screen, "Listening to " + rowTitle(screen, 1));
    }

    private static void assertShared(Activity screen, String text) {
        // getNextStartedActivity consumes the intent, so each share is checked against its own
        // intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String rowTitle(Activity screen, int row) {
        View view = AppStart.trackList(screen).findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) view.findViewById(R.id.row_title)).getText().toString();
    }

    /** Answers the screen's storage request as the user would, granting or refusing it. */
    private void answerStorageRequest(Activity screen, boolean grant) {
        // Uses the screen's latest request, so answering twice replays the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        if (grant) {
            // The grant is also given to the app, so checks the screen makes afterwards agree with
            // the result array.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    /** The screen's result from the system WRITE_SETTINGS screen (request code 50). */
    private static void returnFromSettings(Activity screen) {
        // onActivityResult is protected, so it is called by reflection. It always reports
        // RESULT_OK, so the outcome rests on the current grant and on what the screen has pending,
        // not on the result code.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 50),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK), ReflectionHelpers.ClassParameter.from(Intent.class, null));
        ShadowLooper.idleMainLooper();
    }
}

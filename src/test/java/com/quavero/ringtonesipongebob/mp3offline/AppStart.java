/*
 * Runs the app under Robolectric the way the device would: launcher, tapped row, then the services
 * that the screen started. startLauncher creates one AudioService and registers its binder, so
 * screens that bind get that same instance. openScreen clicks the launcher row, builds the
 * requested activity from the recorded intent, drains the started-service queue with
 * runStartedServices and lays the screen out at 480x800. The start test prints the visible texts
 * and draws the screen to a PNG.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host the way Android does: the launcher activity, then (with -Dscreen=NAME)
 * the screen tapped on it. Prints the texts the screen shows and saves target/screen.png.
 * The tests open their screens through {@link #openScreen}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The one AudioService that the screens bind to and that their started intents reach. */
    public static AudioService audioService;

    public static StartActivity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's media player plays any source for 1.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The service is created once per startLauncher call. A later call replaces the static
        // reference, so tests in one run do not share an instance.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Without this registration, bindService from a screen would reach no binder, and the
        // screens would never see audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        return launch();
    }

    /** Runs the services that the app asked to start, as Android would, until none is left. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The loop pulls from the shadow's queue until it is empty. Intents started while one is
        // handled join the queue and run in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Intents for AudioService go to the single existing instance, so its state
                // carries over between intents, as with a running service.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // IntentService work is run on the calling thread by invoking onHandleIntent
                // directly, instead of on the service's worker thread.
                Service service = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod finds only methods declared on that exact class, so the
                // IntentService subclass must declare onHandleIntent itself.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // For any other service, a new instance is created and gets startCommand with
                // flags 0 and start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            // Idling after each intent runs what it posted to the main thread, such as toasts and
            // handler work, before the next intent.
            ShadowLooper.idleMainLooper();
        }
    }

    private static StartActivity launch() {
        // setup drives the activity through create, start and resume.
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        layOut(launcher);
        return launcher;
    }

    /** Taps the launcher's row titled like the screen and starts the activity that it asks for. */
    public static Activity openScreen(StartActivity launcher, Class<? extends Activity> screen) throws Exception {
        ListView list = launcher.findViewById(R.id.start_list);
        // The title resource is found by name, "<SimpleName>_activity_title". Audio358156 gives
        // R.string.Audio358156_activity_title, the same string StartActivity shows for that
        // screen.
        String title = launcher.getString(launcher.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // performItemClick reaches StartActivity.onItemClick, whose startActivity call the
                // shadow records rather than performs.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the recorded intent, so it starts exactly as the launcher
        // asked.
        Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        // Services the screen started while being created run before it is laid out.
        runStartedServices();
        layOut(activity);
        return activity;
    }

    public static Activity openScreen(Class<? extends Activity> screen) throws Exception {
        return openScreen(startLauncher(), screen);
    }

    public static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the decor view takes exactly 480x800 whatever its content
        // asks for. Measure has to come before layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The row views of a screen's track list, laid out. */
    public static RecyclerView trackList(Activity activity) {
        // Laying out first makes the RecyclerView create and position its row views before the
        // caller reads them.
        layOut(activity);
        return activity.findViewById(R.id.recycler);
    }

    static void printTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so the printout lists only the texts that are shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // -Dscreen takes a class's simple name in this package, for example -Dscreen=Audio358156.
        // Without the property, the launcher itself is printed and drawn.
        String name = System.getProperty("screen");
        Activity shown = startLauncher();
        if (name != null && !name.isEmpty()) {
            shown = openScreen((StartActivity) shown,
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        }
        View root = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        printTexts(root, texts);
        System.out.println("Screen " + shown.getClass().getSimpleName() + " shows:\n" + texts);
        // The bitmap matches the 480x800 that layOut gives the decor view, so the whole screen is
        // captured.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder has to exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

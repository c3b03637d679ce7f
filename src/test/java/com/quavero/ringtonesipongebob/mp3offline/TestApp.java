/*
 * Clears, on every application start, the private static field in which LocalBroadcastManager
 * keeps its instance, so the next getInstance call builds a new, empty manager.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application as each test starts it, like a fresh process: the LocalBroadcastManager
 * singleton, which would still hold the receivers of earlier tests' screens, starts empty.
 */
public class TestApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}

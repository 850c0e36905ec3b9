package com.evtetia.apps.buddy;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;

import com.evtetia.apps.buddy.data.ShiftDatabaseHelper;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.lang.reflect.Field;

/**
 * Host.boot() for a test that is not the first in its sandbox: a new process also starts without
 * the start-up initializer's record of what it ran, the local broadcast manager, the cached
 * preferences and database, and the app's own process flags, which Robolectric keeps between tests.
 */
final class NewProcess {

    private NewProcess() {}

    static Application boot() throws Exception {
        clear(AppInitializer.class, "sInstance", null);
        clear(LocalBroadcastManager.class, "mInstance", null);
        clear(AppPreferences.class, "prefs", null);
        clear(AppPreferences.class, "editor", null);
        clear(AppPreferences.class, "editing", false);
        clear(AppPreferences.class, "zipList", null);
        clear(ShiftDatabaseHelper.class, "instance", null);
        clear(BuddyUtils.class, "pingAttempts", 0);
        clear(BuddyUtils.class, "powerSaveModePending", false);
        clear(BuddyUtils.class, "batteryOptimizationPending", false);
        BuddyApplication.setSyncActive(false);
        BuddyApplication.setFullScreenShown(false);
        BuddyApplication.setInForeground(false);
        BuddyApplication.setLoginActive(false);
        BuddyApplication.setDebugLogging(false);
        return Host.boot();
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

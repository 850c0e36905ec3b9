package com.evtetia.apps.buddy;

import android.app.Application;

import androidx.startup.AppInitializer;

import com.evtetia.apps.buddy.data.ShiftDatabaseHelper;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.lang.reflect.Field;

/**
 * Host.boot() for the second and later tests in one Robolectric sandbox: a new process starts
 * without the start-up singleton (which would skip WorkManager's initializer) and without the
 * app's cached preferences and database helper, all of which Robolectric keeps between tests.
 */
final class NewProcess {

    private NewProcess() {}

    static Application boot() throws Exception {
        clear(AppInitializer.class, "sInstance");
        clear(AppPreferences.class, "prefs", "editor", "editing", "zipList");
        clear(ShiftDatabaseHelper.class, "instance");
        return Host.boot();
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}

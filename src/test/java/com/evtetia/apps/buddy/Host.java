package com.evtetia.apps.buddy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.evtetia.apps.buddy.data.ShiftDatabaseHelper;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device's part for the tests: what Android does when it starts the app's process
 * (a process with fresh statics, named as the main process, whose start-up provider starts
 * WorkManager) and what a connected device reports (a validated internet connection).
 */
final class Host {

    private Host() {}

    static Application boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        setNetworkValidated(app, true);
        // A new process starts with none of the statics that Robolectric keeps between tests.
        clear(WorkManagerImpl.class, "sDelegatedInstance", null);
        clear(WorkManagerImpl.class, "sDefaultInstance", null);
        clear(AppInitializer.class, "sInstance", null);
        clear(LocalBroadcastManager.class, "mInstance", null);
        clear(AppPreferences.class, "prefs", null);
        clear(AppPreferences.class, "editor", null);
        clear(AppPreferences.class, "editing", false);
        clear(AppPreferences.class, "zipList", null);
        Field helper = ShiftDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((ShiftDatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        clear(BuddyUtils.class, "pingAttempts", 0);
        clear(BuddyUtils.class, "powerSaveModePending", false);
        clear(BuddyUtils.class, "batteryOptimizationPending", false);
        BuddyApplication.setSyncActive(false);
        BuddyApplication.setFullScreenShown(false);
        BuddyApplication.setInForeground(false);
        BuddyApplication.setLoginActive(false);
        BuddyApplication.setDebugLogging(false);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        return app;
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Whether the active network reaches the internet, as WorkManager's CONNECTED requires. */
    static void setNetworkValidated(Context context, boolean validated) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }

    /**
     * Starts an activity as the system does: an activity that finishes in onCreate goes straight
     * to onDestroy, otherwise it is started, resumed and made visible.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (controller.get().isFinishing()) {
            return controller.destroy();
        }
        return controller.start().postCreate((Bundle) null).resume().visible().topActivityResumed(true);
    }

    /**
     * Lets the queued work run, as the device's scheduler does, while the main looper delivers
     * what the workers post. Returns once, for half a second, nothing has run and every queued job
     * has run at least once (a retry waits for its back-off): a cancelled job may still be
     * finishing while the jobs that replace it are queued.
     */
    static void awaitWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        WorkQuery pending = WorkQuery.Builder
                .fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build();
        int settled = 0;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = workManager.getWorkInfos(pending).get();
            boolean idle = infos.stream().allMatch(info -> info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0);
            settled = idle ? settled + 1 : 0;
            if (settled == 10) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("work still queued after 20 s");
    }
}

package com.evtetia.apps.buddy;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.FirebaseApp;

/**
 * Holds the application context and the process-wide state flags. Firebase is started here from
 * the options in the string resources.
 */
public class BuddyApplication extends Application {

    private static Context appContext;

    /** A shift download is in progress. */
    private static volatile boolean syncActive = false;
    /** A user refresh is in progress and its full-screen progress is shown. */
    private static volatile boolean fullScreenShown = false;
    /** MainActivity is between onStart and onStop. */
    private static volatile boolean inForeground = false;
    /** A login request is in progress. */
    private static volatile boolean loginActive = false;
    /** On while MainActivity exists. */
    private static volatile boolean debugLogging = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A release build is one whose manifest is not debuggable.
     */
    public static boolean isRelease() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean isDebugMode() {
        return debugLogging;
    }

    public static void setDebugLogging(boolean debugLogging) {
        BuddyApplication.debugLogging = debugLogging;
    }

    public static boolean isSyncActive() {
        return syncActive;
    }

    public static void setSyncActive(boolean syncActive) {
        BuddyApplication.syncActive = syncActive;
    }

    public static boolean isFullScreenShown() {
        return fullScreenShown;
    }

    public static void setFullScreenShown(boolean fullScreenShown) {
        BuddyApplication.fullScreenShown = fullScreenShown;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        BuddyApplication.inForeground = inForeground;
    }

    public static void setLoginActive(boolean loginActive) {
        BuddyApplication.loginActive = loginActive;
    }
}

/*
 * Wraps one lazily created FirebaseAnalytics instance behind static helpers, and each helper
 * fetches it through getInstance before forwarding a screen name, event or user property. The
 * instance is created once under double-checked locking and configured before it is published.
 * Collection is turned off for non-release builds and on devices whose "firebase.test.lab" system
 * setting is "true". Several event helpers add a "timestamp" extra holding the current wall-clock
 * milliseconds.
 */
package com.evtetia.apps.buddy.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.evtetia.apps.buddy.BuddyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    /**
     * Volatile so a thread taking the unlocked fast path sees a fully configured instance and
     * never a half-published reference.
     */
    private static volatile FirebaseAnalytics firebaseAnalytics = null;

    public static FirebaseAnalytics getInstance() {

        // Fast path: after the first call, callers return without taking the lock.
        if (firebaseAnalytics == null) {
            synchronized (Analytics.class) {

                // Checked again inside the lock so two threads that both saw null do not both
                // create and configure an instance.
                if (firebaseAnalytics == null) {
                    // Published only once configured, so no thread logs before collection is off.
                    FirebaseAnalytics instance = FirebaseAnalytics.getInstance(BuddyApplication.getAppContext());
                    // The duration is in milliseconds, so 300000 ends a session after five minutes
                    // of inactivity.
                    instance.setSessionTimeoutDuration(300000L);
                    // Disable Firebase Analytics outside release builds and on Firebase Test Lab devices
                    final String testLabSetting = Settings.System.getString(BuddyApplication.getAppContext().getContentResolver(), "firebase.test.lab");
                    // Putting the constant first makes a missing (null) setting count as not a
                    // test device instead of throwing.
                    if (!BuddyApplication.isRelease() || "true".equals(testLabSetting)) {
                        instance.setAnalyticsCollectionEnabled(false);
                    }
                    firebaseAnalytics = instance;
                }
            }
        }
        return firebaseAnalytics;
    }

    /**
     * Passes the activity straight through, while the three-argument overload below skips the call
     * when the activity is null.
     */
    public static void logScreen(Activity activity, String name) {
        Analytics.getInstance().setCurrentScreen(activity, name, null);
    }

    public static void logScreen(Activity activity, String name, String className) {
        if (activity != null) {
            Analytics.getInstance().setCurrentScreen(activity, name, className);
        }
    }

    /**
     * The event bundle holds only the "timestamp" key.
     */
    public static void logTimestampedEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        Analytics.getInstance().logEvent(name, bundle);
    }

    /**
     * User properties are strings, so the int is sent in decimal form, for example 7 becomes "7".
     */
    public static void setIntProperty(String name, int value) {
        Analytics.getInstance().setUserProperty(name, String.valueOf(value));
    }

    public static void logBundleEvent(String name, Bundle bundle) {
        Analytics.getInstance().logEvent(name, bundle);
    }

    public static void logValueEvent(String eventName, String value) {
        Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putString("value", value);
        Analytics.getInstance().logEvent(eventName, bundle);
    }

    public static void logResultEvent(String eventName, boolean result) {
        Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putBoolean("job_result", result);
        Analytics.getInstance().logEvent(eventName, bundle);
    }

    public static void setUserId(String userId) {
        Analytics.getInstance().setUserId(userId);
    }

    /**
     * Writes the timestamp into the caller's bundle itself, replacing any "timestamp" value
     * already in it.
     */
    public static void logTimestampedBundleEvent(String eventName, Bundle bundle) {
        bundle.putLong("timestamp", System.currentTimeMillis());
        Analytics.getInstance().logEvent(eventName, bundle);
    }

    public static void setUserProperty(String name, String value) {
        Analytics.getInstance().setUserProperty(name, value);
    }

    /**
     * Sent as "true" or "false".
     */
    public static void setBooleanProperty(String name, boolean value) {
        Analytics.getInstance().setUserProperty(name, String.valueOf(value));
    }
}

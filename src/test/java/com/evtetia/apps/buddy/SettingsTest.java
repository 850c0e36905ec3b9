/*
 * open() launches SettingsActivity and keeps its controller and the PreferenceFragment in
 * android.R.id.content, so each test calls it before summary() or tap(). Preferences are changed
 * either through AppPreferences while the screen is up or by tapping rows, and then summaries or
 * stored values are read back. Every test first applies MainScreenTest.onboarded().commit().
 * alertSwitchesShapeTheNextAlert also builds new-site alerts through BuddyUtils before and after
 * flipping switches.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (SettingsActivity with MainPreferencesFragment) as the user opens and changes it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * Both this field and fragment are set by open() and stay null until it runs.
     */
    private ActivityController<SettingsActivity> controller;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        controller = Host.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summary(String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // Returns null when the preference has no summary, so callers can tell that case apart
        // from an empty summary.
        return summary == null ? null : summary.toString();
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        // Finds the row whose adapter item is the same object as the preference and clicks it as
        // the list would; a preference that is not listed gets no click and raises no error.
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Idling lets the preference's click handling, such as opening its dialog, run before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesFollowTheStoredAccountAndZips() throws Exception {
        MainScreenTest.onboarded().commit();
        open();
        // With no council, ZIPs, account or cutoff stored, each summary shows its fallback text.
        assertEquals("Filled in when you sign in", summary("key_pref_affiliation_council_name"));
        assertEquals("No ZIP codes yet. Tap to add them.", summary("key_pref_zip_list"));
        assertEquals("Not signed in. Tap to sign in.", summary("key_pref_ebudde_login"));
        assertEquals("3 hours", summary("key_pref_recent_cutoff"));

        // The sign-in and ZIP jobs write while Settings is showing.
        AppPreferences prefs = AppPreferences.getInstance();
        // The first and third arguments appear as the council and troop summaries.
        prefs.saveAffiliation("Example Bay Council", "101", "1234");
        prefs.processZipList("02134,02135", true);
        prefs.setUsername("volunteer@example.com");
        // Once the main looper runs, the summaries follow the stored changes without the screen
        // being reopened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Example Bay Council", summary("key_pref_affiliation_council_name"));
        assertEquals("1234", summary("key_pref_affiliation_troop"));
        // The ZIP list stored as "02134,02135" is shown with a space after the comma.
        assertEquals("02134, 02135", summary("key_pref_zip_list"));

        // A sign-in answer without a troop removes it; the summary falls back.
        prefs.saveAffiliation("Example Bay Council", "101", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Filled in when you sign in", summary("key_pref_affiliation_troop"));

        // Unlike the other summaries, the account summary is only checked after a pause and
        // resume.
        controller.pause().resume();
        assertEquals("volunteer@example.com", summary("key_pref_ebudde_login"));
    }

    @Test
    public void recentCutoffStoresMinutes() throws Exception {
        MainScreenTest.onboarded().commit();
        open();
        tap("key_pref_recent_cutoff");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the cutoff list is "6 hours"; the summary shows that label while the store
        // holds minutes, 6 × 60 = 360.
        shadowOf(dialog).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("6 hours", summary("key_pref_recent_cutoff"));
        assertEquals(360, AppPreferences.getInstance().getRecentCutoff());
    }

    @Test
    public void alertSwitchesShapeTheNextAlert() throws Exception {
        MainScreenTest.onboarded().commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Channels are created before any alert is posted, since on Android O and later alerts go
        // to a channel that must exist.
        BuddyUtils.createNotificationChannels();
        BuddyUtils.showNewSiteAlert("02134", 1);
        Notification plain = shadowOf(notifications).getNotification("alert_notification", 2134);
        // With neither switch set, the first alert has no full-screen intent.
        assertNull(plain.fullScreenIntent);

        open();
        // Each tap flips one switch; the second alert for the same ZIP replaces the first under
        // tag alert_notification and id 2134, and now carries a fullScreenIntent.
        tap("key_pref_notification_vibrate");
        tap("key_pref_notification_sticky");
        BuddyUtils.showNewSiteAlert("02134", 2);
        Notification alert = shadowOf(notifications).getNotification("alert_notification", 2134);
        assertNotNull(alert.fullScreenIntent);
        // From Android O the alert channel's vibration wins and the built alert carries none, so
        // only the stored switch that showNewSiteAlert reads is checked.
        assertTrue(AppPreferences.getInstance().isFlagSet("key_pref_notification_vibrate"));
    }

    @Test
    public void channelItemOpensTheSystemChannelSettings() throws Exception {
        MainScreenTest.onboarded().commit();
        open();
        // The channel row starts an activity instead of opening a dialog. The Intent is taken from
        // the shadow application's queue of started activities and must name the alert channel id
        // and this package.
        tap("key_pref_notification_channel");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getString(R.string.alert_notification_channel_id), intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}

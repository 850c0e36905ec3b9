/*
 * Launches the app's other screens through Host.launch and checks what each one shows:
 * MainActivity's tab row from a launcher intent, the preferences SettingsActivity hosts, the FAQ
 * and legal texts, and FullScreenAlertActivity's text and its closing on a local broadcast. The
 * tests share only the Application that Host.boot() returns. The main looper is idled after
 * launches so queued work such as fragment setup runs before views are read.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The screens besides onboarding: main tabs, settings, help texts and the full-screen alert. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.boot();
    }

    @Test
    public void mainShowsRecentAllAndOneTabPerZip() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Completed onboarding and an expiry 30 days away are what make MainActivity show
        // ll_normal_layout rather than sv_expired_version.
        prefs.putString("milestone_08_onboarding_completed", BuddyUtils.getLocalNowTimestamp());
        prefs.putString("key_pref_app_expiration", MainScreenTest.utc(30 * 24));
        // The list "02134, 98101", space included, still yields one tab per ZIP, placed after the
        // fixed Recent and All tabs.
        prefs.processZipList("02134, 98101", false);

        // Launches the way the home screen would, with the package's launcher intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Host.launch(MainActivity.class, launcher).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_normal_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sv_expired_version).getVisibility());
        TabLayout tabs = main.findViewById(R.id.welcome_tab_layout);
        String[] expected = {"Recent", "All", "02134", "98101"};
        // The tab count is checked first, so a missing or extra tab fails before the tab labels
        // are compared.
        assertEquals(expected.length, tabs.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], String.valueOf(tabs.getTabAt(i).getText()));
        }
    }

    @Test
    public void settingsShowsItsPreferences() {
        Activity settings = Host.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
        shadowOf(Looper.getMainLooper()).idle();
        // SettingsActivity places its PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference(app.getString(R.string.key_pref_ebudde_login)));
        assertNotNull(fragment.findPreference(app.getString(R.string.key_pref_zip_list)));
        assertNotNull(fragment.findPreference("key_pref_notification_sticky"));
        // With no cutoff stored, the summary shows the default label "3 hours".
        assertEquals("3 hours", String.valueOf(fragment.findPreference(app.getString(R.string.key_pref_recent_cutoff)).getSummary()));
    }

    @Test
    public void faqAndLegaleseShowTheirText() {
        TextView faq = Host.launch(FAQActivity.class, new Intent(app, FAQActivity.class)).get().findViewById(R.id.tv_faq_text);
        assertTrue(faq.isShown());
        assertTrue(faq.getText().toString().startsWith("What does this app do?"));
        TextView legalese = Host.launch(LegaleseActivity.class, new Intent(app, LegaleseActivity.class)).get().findViewById(R.id.tv_legalese_text);
        assertTrue(legalese.isShown());
        assertTrue(legalese.getText().toString().startsWith("Privacy policy"));
    }

    @Test
    public void fullScreenAlertShowsTextAndClosesOnBroadcast() {
        Intent intent = new Intent(app, FullScreenAlertActivity.class)
                .putExtra("alert_title", "New sites in 02134").putExtra("alert_message", "Example Market, 100 Sample Street");
        Activity alert = Host.launch(FullScreenAlertActivity.class, intent).get();
        assertEquals("New sites in 02134", ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        assertEquals("Example Market, 100 Sample Street", ((TextView) alert.findViewById(R.id.tv_alert_message)).getText().toString());
        assertFalse(alert.isFinishing());

        // The action and the extra share the name in_app_communication, and the extra's value
        // kill_full_screen_alert is what closes the alert; idling the main looper delivers the
        // broadcast.
        Intent kill = new Intent("in_app_communication").putExtra("in_app_communication", "kill_full_screen_alert");
        LocalBroadcastManager.getInstance(app).sendBroadcast(kill);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }
}

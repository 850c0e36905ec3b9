/*
 * Drives MainActivity's options menu for an onboarded user whose stored preferences give a uuid, a
 * push token, a launch URL and sort order 2. pick clicks an item, idles the main looper and
 * returns the newest dialog's message; it is used for the alert summary. The other tests read the
 * next started intent, the latest toast or the toolbar menu's checked item instead. The refresh
 * test rewrites preferences between clicks, moving from the missing-ZIP refusal to a refresh that
 * starts and then reports a connection problem.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The main screen's menu, each item as the user picks it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // onboarded also drops AppPreferences' cached copies, so these values, committed before
        // the launch, are the ones the activity reads.
        MainScreenTest.onboarded()
                .putString("key_pref_uuid", "uuid-7")
                .putString("key_pref_token", "iid7:token")
                .putString("key_pref_ebudde_launch_url", "https://localhost/sale")
                .putInt("key_pref_sort_order", 2)
                .commit();
        activity = MainScreenTest.launchMain();
    }

    private String pick(int itemId) {
        // The main looper is idled after the click so posted work has run before the newest
        // dialog's message is read.
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void alertSummaryCountsTheAlertsReceived() {
        // With no alerts recorded yet, the summary gives the no-alerts sentence.
        assertEquals("You have not received any alerts yet this season.", pick(R.id.action_alert_summary));

        // Two alerts, for 1 and 2 new sites, give 2 alerts and 3 = 1 + 2 sites; the summary then
        // names the last ZIP, 02135, and its 2 sites.
        BuddyUtils.showNewSiteAlert("02134", 1);
        BuddyUtils.showNewSiteAlert("02135", 2);
        // The expected time is read back from what showNewSiteAlert stored, so the assertion does
        // not depend on how that time is formatted.
        String time = AppPreferences.getInstance().getStringOrNull("key_pref_alerts_last_time_string");
        assertEquals("You have received 2 alerts about 3 new sites this season.\n\nThe last alert came a minute ago (at "
                + time + "), for ZIP code 02135, with 2 new sites.", pick(R.id.action_alert_summary));

        // A day and more later the summary names the alert's date.
        ShadowSystemClock.advanceBy(Duration.ofHours(30));
        // The expected date is taken 30 hours back from the advanced clock, the moment of the last
        // alert, in the summary's "EEE, M/d" form.
        String date = new SimpleDateFormat("EEE, M/d").format(new Date(System.currentTimeMillis() - 30 * 3600000L));
        String summary = pick(R.id.action_alert_summary);
        assertTrue(summary, summary.contains("came a day ago (at " + time + " on " + date + "), for ZIP code 02135"));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // getNextStartedActivity removes each intent it returns, so every later check sees only
        // the start caused by its own click.
        shadowOf(activity).clickMenuItem(R.id.action_ebudde);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://localhost/sale", intent.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_faq);
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_legalese);
        assertEquals(LegaleseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The expected feedback body joins uuid and token with " | ", then make, brand and model
        // with "|", then app version 48 and the OS release.
        assertTrue(text, text.contains("Device: uuid-7 | iid7:token\nMake/model: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL
                + "\nVersion: 48 (app), " + Build.VERSION.RELEASE + " (os)"));
    }

    @Test
    public void refreshStartsTheUsersRefreshOrSaysWhyNot() throws Exception {
        // The user is valid but has no ZIP list, so refresh refuses with the ZIP-list message.
        MainScreenTest.onboarded().putBoolean("key_pref_ebudde_valid_user", true)
                .putString("milestone_01_device_created", "2024-01-01 00:00:00").commit();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.message_ziplist_needed), ShadowToast.getTextOfLatestToast());

        // Adding a ZIP and its update milestone lets the second refresh start and show the
        // refreshing toast.
        MainScreenTest.onboarded().putString("key_pref_zip_list_no_spaces", "02134")
                .putString("milestone_07_ziplist_updated", "2024-01-01 00:00:00").commit();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_refreshing_data)));
        // No server answers on this port: the refresh ends and says so.
        Host.awaitWork();
        assertEquals(activity.getString(R.string.message_connection_issues_try_again_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortItemsStoreTheOrderAndTheMenuShowsIt() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Sort order 2, stored in setUp, shows as the checked recent item.
        assertTrue(menu.findItem(R.id.action_sort_recent).isChecked());

        shadowOf(activity).clickMenuItem(R.id.action_sort_business);
        assertEquals(activity.getString(R.string.message_sorted_by_business), ShadowToast.getTextOfLatestToast());
        // Picking business stores order 1.
        assertEquals(1, AppPreferences.getInstance().getSortOrder());
        // The check marks are read again only after the menu is invalidated and rebuilt, so the
        // checked item reflects the newly stored order.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_sort_business).isChecked());
    }
}

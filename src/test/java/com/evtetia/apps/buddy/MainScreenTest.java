/*
 * Tests the checks MainActivity makes at start for an onboarded user: expiry, the update reminder,
 * the sale and off-season dialogs, battery saver and the demo banner. Each test starts from
 * onboarded, which clears AppPreferences' static fields by reflection and returns an editor preset
 * with onboarding done, one launch and expiry 30 days out. Tests override keys on that editor and
 * commit before launching. utc writes times relative to the current clock, and startTitle compares
 * the newest dialog before and after a launch to tell whether that launch opened one. MainMenuTest
 * reuses onboarded and launchMain.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;


import com.evtetia.apps.buddy.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The checks MainActivity makes each time it starts, as an onboarded user meets them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /**
     * Stored preferences with onboarding done on an earlier launch and the app valid for 30 more days. They are written
     * behind AppPreferences' back, so its cached copies are dropped.
     */
    static SharedPreferences.Editor onboarded() throws Exception {
        for (String name : new String[] {"prefs", "editor", "zipList"}) {
            // Each listed name must be a declared field of AppPreferences, or getDeclaredField
            // throws NoSuchFieldException and setup fails; the fields are static, so the null
            // target passed to set is ignored.
            Field field = AppPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The editor is returned uncommitted, so callers can add or override keys and must call
        // commit themselves before launching.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("milestone_08_onboarding_completed", "2024-01-01 00:00:00")
                .putInt("key_pref_num_launches", 1)
                .putString("key_pref_app_expiration", utc(30 * 24));
    }

    /** The server's UTC "yyyy-MM-dd HH:mm:ss", hours from now. */
    static String utc(long hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // hours is a long, so hours * 3600000L stays in range for day-scale values; utc(30 * 24)
        // gives 720 hours ahead, and negative hours such as utc(-1) give past times.
        return format.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    static MainActivity launchMain() {
        // The looper is idled after launch so work posted during start-up, including the dialogs
        // the tests look for, has run before the caller checks the screen.
        MainActivity activity = Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void expiredVersionBlocksTheScreenAndSendsToTheStore() throws Exception {
        // With only 12 hours left the version is expected to count as expired, while the default
        // of 30 days does not.
        onboarded().putString("key_pref_app_expiration", utc(12)).commit();
        MainActivity activity = launchMain();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_expired_version).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_normal_layout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(activity.getString(R.string.message_please_update_app), ShadowToast.getTextOfLatestToast());
        // While expired, refresh answers with the sign-in message, and neither menu item starts an
        // activity.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(activity.getString(R.string.message_sign_into_ebudde), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The expired screen's button opens this package's store listing through a market: URI.
        activity.findViewById(R.id.but_expired).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void expiringSoonDialogShowsOncePerScreen() throws Exception {
        // With 3 days and 12 hours left and a 3-day notice window, the dialog says "in 3 days",
        // leaving out the partial day.
        onboarded().putString("key_pref_app_expiration", utc(3 * 24 + 12))
                .putInt("key_pref_app_start_expiration_notice_days", 3).commit();
        ActivityController<MainActivity> controller = Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update soon", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("in 3 days."));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_normal_layout).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Restarting the same activity instance must not open a second dialog; assertSame checks
        // that the latest dialog is still the one dismissed above.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void saleAndVacationDialogsFollowTheirDateWindows() throws Exception {
        SharedPreferences.Editor prefs = onboarded().putInt("key_pref_alerts_received", 3)
                .putString("key_pref_affiliation_council_name", "Example Bay Council");

        // A sale ending in 2 days gives the ending-soon dialog naming the council, and a second
        // launch with the same date opens nothing.
        prefs.putString("key_pref_app_council_sale_end", utc(2 * 24)).commit();
        assertEquals("The sale ends soon", startTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Example Bay Council"));
        assertNull("shown once", startTitle());

        // Two days past the sale end gives the sale-over dialog.
        prefs.putString("key_pref_app_council_sale_end", utc(-2 * 24)).commit();
        assertEquals("The sale is over", startTitle());

        // Twenty days past the sale end, with vacation ending in 10 days, gives the off-season
        // dialog; once the vacation end is a day past, no dialog opens.
        prefs.putString("key_pref_app_council_sale_end", utc(-20 * 24))
                .putString("key_pref_app_vacation_end", utc(10 * 24)).commit();
        assertEquals("Off season", startTitle());
        prefs.putString("key_pref_app_vacation_end", utc(-24)).commit();
        assertNull("vacation over", startTitle());
    }

    /** Title of the dialog a new main screen opens, or null when it opens none. */
    private static String startTitle() {
        // ShadowAlertDialog keeps the latest dialog object, so an unchanged reference after the
        // launch means the launch showed none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launchMain();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : shadowOf(after).getTitle().toString();
    }

    @Test
    public void batterySaverGetsTheDialogThenTheWarning() throws Exception {
        // Battery saver on, the app not exempted, and no device record 15 minutes after the token came.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // utc(-1) backdates the token's creation by one hour.
        onboarded().putString("milestone_00_token_created", utc(-1)).commit();
        MainActivity activity = launchMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Battery saver is on", shadowOf(dialog).getTitle().toString());
        // Declining the first dialog leads to the instructions dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to turn it off", shadowOf(instructions).getTitle().toString());
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The warning toast is expected when focus returns, so onWindowFocusChanged is called
        // directly once the instructions are closed.
        activity.onWindowFocusChanged(true);
        assertEquals(activity.getString(R.string.message_powersave_warning_turn_off_23plus), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoAccountShowsTheBanner() throws Exception {
        // The banner is expected when the stored username equals the demo account address.
        onboarded().putString("key_pref_app_demo_account", "demo@example.com")
                .putString("key_pref_username", "demo@example.com").commit();
        assertEquals(View.VISIBLE, launchMain().findViewById(R.id.tv_demo).getVisibility());
    }
}

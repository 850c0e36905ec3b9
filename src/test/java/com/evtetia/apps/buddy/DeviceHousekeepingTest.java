/*
 * Robolectric tests that run the app's device housekeeping jobs against a local server opened with
 * StandIn.start, then check the preferences, dialogs, notifications and main-screen layouts that
 * follow. Before each test, setUp boots a fresh process through Host.boot and marks the server
 * log. Each test then starts work with a new token, a data push, runPlanBJobs or a MainActivity
 * launch. It waits for that work with Host.awaitWork, or awaitServer when the order of server
 * calls matters. Server calls are checked as "METHOD path -> status" lines in the log written
 * since the mark.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtetia.apps.buddy.data.BuddyMessagingService;
import com.evtetia.apps.buddy.data.ServerApi;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

/** The device's housekeeping calls to the server, and what the main screen makes of their answers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHousekeepingTest {

    /**
     * Three seasons joined by '|'; test 547 expects them stored as last, current and next season,
     * with an en dash in place of each hyphen.
     */
    private static final String SEASONS = "\"seasons\": \"2030-31|2031-32|2032-33\"";
    private Application app;
    private AppPreferences prefs;
    /**
     * The log position taken before the test runs, so serverLog holds only this test's calls.
     */
    private long logStart;

    @Before
    public void setUp() throws Exception {
        app = Host.boot();
        // Fetched after Host.boot, which clears the static fields of AppPreferences.
        prefs = AppPreferences.getInstance();
        logStart = StandIn.logMark();
    }

    private String serverLog() throws Exception {
        return StandIn.logSince(logStart);
    }

    /** Waits for the server to have seen these calls: a recovery first cancels the queue, then queues its own jobs. */
    private String awaitServer(String... calls) throws Exception {
        // Polls up to 200 rounds, each a full awaitWork and then a 50 ms pause. On failure the
        // message lists the expected calls and the whole log.
        for (int i = 0; i < 200; i++) {
            Host.awaitWork();
            String log = serverLog();
            // Plain substring checks, in any order; callers end a call with "\n" so that "-> 403"
            // cannot match a longer status line.
            if (Arrays.stream(calls).allMatch(log::contains)) {
                return log;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(String.join(", ", calls) + " not all in\n" + serverLog());
    }

    private static void token() {
        // onNewToken takes the text before the first ':' as the instance id, so "iid123:token"
        // gives iid123, the id named in the dump_prefs line at 645. It also queues create_device
        // and get_version_info.
        Robolectric.buildService(BuddyMessagingService.class).create().get().onNewToken("iid123:token");
    }

    private static void push(String serverAction) {
        // The message carries only server_action. onMessageReceived queues it only when
        // ServerApi.actionGroups holds the name or it is cancel_all_jobs; any other name does
        // nothing.
        Robolectric.buildService(BuddyMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("server_action", serverAction)).build());
    }

    /** A device that finished onboarding on an earlier launch, with a version that has not expired. */
    private void onboarded() {
        prefs.putString("milestone_08_onboarding_completed", "2025-01-01 00:00:00");
        prefs.putInt("milestone_version", 40);
        prefs.putInt("key_pref_num_launches", 3);
        // Expiration is 30 days after UTC now, so the launch does not treat the version as
        // expired.
        prefs.putString("key_pref_app_expiration", BuddyUtils.shiftDateByDays(BuddyUtils.getUtcNowTimestamp(), 30));
    }

    private static ActivityController<MainActivity> launchMain(Application app) {
        return Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed; older dialogs are never
        // looked at.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void freshInstallRegistersTheDeviceAndSavesTheAppInfo() throws Exception {
        // The strings come in pairs; the asserts below expect each second string's value, for
        // example expiration 2031-01-15 00:00:00 and council sale end 2031-03-31 23:59:59.
        try (StandIn standIn = StandIn.start("\"seasons\": \"auto\"", SEASONS,
                "\"48\": 0", "\"48\": \"2031-01-15 00:00:00\"", "\"vacationend\": 200", "\"vacationend\": \"2031-08-01 00:00:00\"",
                "\"councilsaleend\": 30,", "\"councilsaleend\": \"2031-03-31 23:59:59\",")) {
            prefs.putString("ping_job_started", BuddyUtils.getUtcNowTimestamp()); // a ping the app was waiting for
            token();
            // The test requires runPlanBJobs to report true with a token saved and a ping pending.
            assertTrue(BuddyUtils.runPlanBJobs());
            Host.awaitWork();
        }
        assertNotNull(prefs.getStringOrNull("milestone_01_device_created"));
        assertEquals("US", prefs.getStringOrNull("key_pref_ip_country"));
        assertNotNull(prefs.getStringOrNull("milestone_02_device_info_updated"));
        assertEquals("2030\u201331 2031\u201332 2032\u201333", prefs.getSeasonLast() + " " + prefs.getSeasonCurrent() + " " + prefs.getSeasonNext());
        assertEquals("2031-03-31 23:59:59", prefs.getCouncilSaleEnd());
        assertEquals("2031-08-01 00:00:00", prefs.getAppVacationEnd());
        assertEquals("demo@example.com", prefs.getStringOrNull("key_pref_app_demo_account"));
        assertEquals("https://localhost/", prefs.getEbuddeLaunchUrl());
        assertEquals("2031-01-15 00:00:00", prefs.getStringOrNull("key_pref_app_expiration"));
        // The pending ping marker is expected to be replaced by a completed one.
        assertNull(prefs.getStringOrNull("ping_job_started"));
        assertNotNull(prefs.getStringOrNull("ping_job_completed"));
        String log = serverLog();
        for (String call : new String[] {"POST /api/device/create_device -> 201", "POST /api/device/update_device_info -> 200",
                "GET /api/app/get_version_info -> 200", "GET /api/app/ping -> 200"}) {
            assertTrue(call + " in\n" + log, log.contains(call));
        }
    }

    @Test
    public void unreadableCheckIntervalLeavesNoBatchOpen() throws Exception {
        // The check interval arrives as text where a number is expected.
        try (StandIn standIn = StandIn.start("\"checkversiondays\": 7", "\"checkversiondays\": \"weekly\"")) {
            token();
            Host.awaitWork();
        }
        // The app info is refused, and the writes after it are stored as before.
        assertNull(prefs.getStringOrNull("key_pref_app_demo_account"));
        // The read-back shows that a write made after the refused answer is stored and visible at
        // once.
        prefs.setRefreshNextLaunch(true);
        assertTrue(prefs.isFlagSet("flag_refresh_next_launch"));
    }

    @Test
    public void nonUsCountryBlocksTheMainScreen() throws Exception {
        onboarded();
        try (StandIn standIn = StandIn.start("\"ipcountry\": \"US\"", "\"ipcountry\": \"CA\"")) {
            ActivityController<MainActivity> main = launchMain(app);
            // The token comes after the launch, so the country answer reaches a main screen in the
            // foreground, which shows the dialog.
            token();
            Host.awaitWork();
            assertEquals("CA", prefs.getStringOrNull("key_pref_ip_country"));
            assertEquals("Not available here", dialogTitle());
            // Destroyed so the launch at 585 is a fresh start that must rely only on the stored
            // country.
            main.pause().stop().destroy();
        }
        MainActivity main = launchMain(app).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_expired_version).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_normal_layout).getVisibility());
        assertEquals("Not available here", dialogTitle());
    }

    @Test
    public void serverTurnsTheUserInvalidAndSettingsSignsInAgain() throws Exception {
        onboarded();
        prefs.putString("milestone_04_login_success", "2025-01-01 00:00:00");
        prefs.setEbuddeValidUser(true);
        // Only this field of the server's answer changes, from 0 to 30; the asserts show the user
        // turning invalid.
        try (StandIn standIn = StandIn.start("\"48\": 0", "\"48\": 30")) {
            token();
            Host.awaitWork();
            ActivityController<MainActivity> main = launchMain(app); // its launch count goes to update_launches
            Host.awaitWork();
            assertFalse(prefs.isEbuddeValidUser());
            assertEquals("Please sign in again", dialogTitle());
            main.pause().stop().destroy();
        }
        MainActivity main = launchMain(app).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_invalid_login).getVisibility());
        main.findViewById(R.id.but_invalid_login).performClick();
        // Runs the click's posted work so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newSeasonResetsAlertsAndAsksForANewSignIn() throws Exception {
        onboarded();
        prefs.putString("milestone_04_login_success", "2025-01-01 00:00:00");
        prefs.setEbuddeValidUser(true);
        // The stored current season differs from the server's 2031–32, which the test expects to
        // reset the alert count, invalidate the user and show the new-season dialog.
        prefs.putString("key_pref_app_season_current", "2029\u201330");
        prefs.putInt("key_pref_alerts_received", 7);
        try (StandIn standIn = StandIn.start("\"seasons\": \"auto\"", SEASONS, "\"48\": 0", "\"48\": 30")) {
            ActivityController<MainActivity> main = launchMain(app);
            // Pushed while the main screen is in the foreground, so the result is a dialog rather
            // than a notification.
            push("get_version_info");
            Host.awaitWork();
            assertEquals("2031\u201332", prefs.getSeasonCurrent());
            assertFalse(prefs.isEbuddeValidUser());
            assertEquals(0, prefs.getIntOrZero("key_pref_alerts_received"));
            assertEquals("A new season has begun", dialogTitle());
            main.pause().stop().destroy();
        }
        MainActivity main = launchMain(app).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_invalid_login).getVisibility());
        assertEquals("A new season has begun", ((TextView) main.findViewById(R.id.tv_invalid_login_title)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tv_invalid_login_message)).getText().toString().startsWith("Welcome to the 2031\u201332 season!"));
    }

    @Test
    public void unknownDeviceIsCreatedAgainAndUnknownUserTurnsInvalid() throws Exception {
        prefs.putString("milestone_08_onboarding_completed", "2025-01-01 00:00:00");
        // No arguments, so the server answers unchanged.
        try (StandIn standIn = StandIn.start()) {
            token();
            Host.awaitWork();
        }
        try (StandIn restarted = StandIn.start()) { // the server no longer knows the device
            push("get_affiliation");
            // Besides the 403, recovery must dump the prefs under the tagged reason and update the
            // device info again.
            String log = awaitServer("GET /api/user/get_affiliation -> 403\n", "POST /api/device/update_device_info -> 200\n",
                    "dump_prefs from iid123 (before_recovering_from_unknown_device_during_get_affiliation_403)");
            // Searching from the 403 on proves create_device ran after the refusal, not only at
            // the token.
            assertTrue(log, log.substring(log.indexOf("get_affiliation -> 403")).contains("POST /api/device/create_device -> 201"));

            prefs.setEbuddeValidUser(true); // a user the server does not know
            push("get_affiliation");
            awaitServer("GET /api/user/get_affiliation -> 410\n", "(before_recovering_from_unknown_user_during_get_affiliation_410)");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Waits at most 100 rounds of 50 ms.
            for (int i = 0; i < 100 && shadowOf(notifications).getNotification(202) == null; i++) {
                Thread.sleep(50); // the recovery cancels the running job, whose thread goes on to post it
            }
            assertFalse(prefs.isEbuddeValidUser());
            Notification notification = shadowOf(notifications).getNotification(202);
            assertEquals("Please sign in again", notification.extras.getString(Notification.EXTRA_TITLE));

            Bundle login = new Bundle();
            login.putString("username", "leader@example.com");
            // The password goes in the encoded form that encodeForStorage gives, not as plain
            // text.
            login.putString("password", BuddyUtils.encodeForStorage("thinmints99"));
            ServerApi.enqueueRequest("ebudde_login", login);
            Host.awaitWork();
            // Empty values clear the saved affiliation, so the values asserted next must come from
            // the last get_affiliation.
            prefs.saveAffiliation("", "", "");
            push("get_affiliation");
            Host.awaitWork();
            assertEquals("Example Sound Council 202 567", prefs.getCouncilName() + " "
                    + prefs.getStringOrNull("key_pref_affiliation_council_id") + " " + prefs.getStringOrNull("key_pref_affiliation_troop"));
        }
    }
}

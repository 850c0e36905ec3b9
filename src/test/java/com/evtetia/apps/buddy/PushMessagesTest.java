/*
 * Drives the push-message service directly: it calls onNewToken and onMessageReceived on
 * BuddyMessagingService instances built by Robolectric, passing data maps made by message(). It
 * then checks what ends up in AppPreferences, in the notification manager, in shown dialogs and in
 * launched activities. Two tests build on signInFromServer, which registers a token and then
 * delivers the sign-in push. notificationTap turns a data message into the Intent its notification
 * would deliver, so activities can be started from it. Tests share the prefs field, which setUp
 * sets after Host.boot(). StandIn.logMark and logSince bracket one test to read the log lines
 * written in between.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evtetia.apps.buddy.data.BuddyMessagingService;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The app's preference store, which tests both seed (putString, processZipList) and read
     * outcomes from.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        prefs = AppPreferences.getInstance();
    }

    /**
     * Builds a new service and runs its onCreate on every call, so no two pushes in a test share
     * one service instance.
     */
    private static BuddyMessagingService fcm() {
        return Robolectric.buildService(BuddyMessagingService.class).create().get();
    }

    /**
     * Pairs the varargs as key, value, key, value into the data map; for example, message("a",
     * "1", "b", "2") gives {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException when
     * keysAndValues[i + 1] is read. A repeated key keeps its last value, because HashMap.put
     * replaces.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only the data map varies between the test messages; the builder argument is "x" for all
        // of them.
        return new RemoteMessage.Builder("x").setData(data).build();
    }

    /** A device registered by its token, then signed in by the server's push message. */
    private void signInFromServer() throws Exception {
        // The part of the token before the colon is what the preferences later report as the
        // instance id, so "iid1:first" gives "iid1".
        fcm().onNewToken("iid1:first");
        Host.awaitWork();
        // The sign-in push carries the user in encoded forms: sha1Hex of the address, the address
        // through encodeEmailWithSuffix, and the password through encodeForStorage.
        // serverStartedSignInStoresTheDecodedUser then expects the plain address in
        // key_pref_username.
        fcm().onMessageReceived(message("server_action", "ebudde_login_from_server",
                "unhash", BuddyUtils.sha1Hex("volunteer@example.com"),
                "username", BuddyUtils.encodeEmailWithSuffix("volunteer@example.com"),
                "password", BuddyUtils.encodeForStorage("cookies2024")));
        Host.awaitWork();
    }

    /**
     * Stores an expiry days*24+1 hours ahead through MainScreenTest.utc; for example, 30 days
     * gives 721 hours. With 5 days, the 121 hours stored still yield the "5 days" expiry notice
     * checked later, and the extra hour keeps the value above whole days while the test runs.
     */
    private void expireInDays(int days) {
        prefs.putString("key_pref_app_expiration", MainScreenTest.utc(days * 24 + 1));
    }

    @Test
    public void serverStartedSignInStoresTheDecodedUser() throws Exception {
        try (StandIn standIn = StandIn.start()) {
            signInFromServer();
        }
        assertEquals("volunteer@example.com", prefs.getString("key_pref_username", ""));
        assertTrue(prefs.isEbuddeValidUser());
        assertTrue(prefs.hasUuid());
        // Only the presence of the milestone_04_login_success value is checked, not its content.
        assertNotNull(prefs.getStringOrNull("milestone_04_login_success"));
    }

    @Test
    public void newSiteMessageDownloadsTheZipAndAlerts() throws Exception {
        try (StandIn standIn = StandIn.start()) {
            signInFromServer();
            // Adds 02134 to the stored ZIP list and turns the sticky switch on; with that switch
            // on, the alert below is expected to carry the fullScreenIntent launched from it.
            prefs.processZipList("02134", true);
            prefs.putBoolean("key_pref_notification_sticky", true);
            // Thirty days to expiry lets MainActivity below open its normal tabs, as ScreensTest
            // also checks.
            expireInDays(30);
            // A new_count of "2" is the figure the alert summary reports later as 2 new sites.
            fcm().onMessageReceived(message("server_action", "refresh_zips", "ziplist", "02134", "new_count", "2"));
            Host.awaitWork();

            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // The alert is posted under tag alert_notification and id 2134, the ZIP 02134 read as
            // a number, so a later alert for the same ZIP replaces it; SettingsTest looks it up
            // the same way.
            Notification alert = shadowOf(manager).getNotification("alert_notification", 2134);
            assertEquals("New sites in 02134", alert.extras.getString(Notification.EXTRA_TITLE));
            // Starts the screen the full-screen intent would open, using the Intent saved inside
            // its PendingIntent.
            FullScreenAlertActivity fullScreen = Host.launch(FullScreenAlertActivity.class,
                    shadowOf(alert.fullScreenIntent).getSavedIntent()).get();
            assertFalse(fullScreen.isFinishing());

            // Opening MainActivity from the alert's content intent must, once the main looper
            // runs, finish the full-screen alert and land on page 0.
            MainActivity main = Host.launch(MainActivity.class, shadowOf(alert.contentIntent).getSavedIntent()).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fullScreen.isFinishing());
            assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
            ListView recent = main.findViewById(R.id.lv_display_recent);
            // The Recent list fills later than the launch, so the loop polls it: up to 200 rounds
            // of 50 ms (about 10 seconds), idling the main looper each round and stopping as soon
            // as a row appears.
            for (int i = 0; i < 200 && recent.getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, recent.getCount());

            // The summary dialog counts one alert and two sites for ZIP 02134, both coming from
            // the single refresh_zips push above.
            shadowOf(main).clickMenuItem(R.id.action_alert_summary);
            shadowOf(Looper.getMainLooper()).idle();
            String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(summary, summary.startsWith("You have received 1 alert about 2 new sites this season."));
            assertTrue(summary, summary.contains("for ZIP code 02134, with 2 new sites."));
        }
    }

    /** The tap on the notification that a data message posts while no screen is in front. */
    private static Intent notificationTap(int id) {
        // Id 204 is sent as update_available, which has no dialog_message_id field; every other id
        // goes as show_general_dialog with the id as text. In both cases the notification is then
        // looked up under the numeric id, untagged, unlike the tagged new-site alert.
        fcm().onMessageReceived(id == 204
                ? message("fbcm_action", "update_available", "dialog_title", "Title 204", "dialog_message", "Message 204")
                : message("fbcm_action", "show_general_dialog", "dialog_message_id", String.valueOf(id),
                        "dialog_title", "Title " + id, "dialog_message", "Message " + id));
        // The saved Intent inside the notification's content PendingIntent is what a tap would
        // deliver to the activity.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
    }

    /**
     * Idles the main looper so that queued dialogs get shown. It then turns every dialog shown
     * since the last ShadowDialog.reset() into a "title|message" string and requires exactly one
     * match. A dialog shown twice counts 2 and fails, with the whole list as the failure message.
     * Each shown dialog is cast to AlertDialog.
     */
    private static void assertShownOnce(String title, String message) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            shown.add(alert.getTitle() + "|" + alert.getMessage());
        }
        assertEquals(shown.toString(), 1, Collections.frequency(shown, title + "|" + message));
    }

    @Test
    public void notificationTapsShowTheirDialogOnce() throws Exception {
        // Onboarding: MainActivity hands the tap to WelcomeActivity.
        for (int id : new int[] {203, 205}) {
            // While onboarding is not complete, MainActivity starts WelcomeActivity with the tap.
            // That started Intent is taken from the shadow application and launched, and the
            // dialog has to appear there.
            Host.launch(MainActivity.class, notificationTap(id));
            Host.launch(WelcomeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertShownOnce("Title " + id, "Message " + id);
        }
        // Clears the shown-dialog record so the counts below start at zero, then marks onboarding
        // as complete so MainActivity handles the tap itself.
        ShadowDialog.reset();
        prefs.putString("milestone_08_onboarding_completed", BuddyUtils.getLocalNowTimestamp());
        expireInDays(30);
        for (int id : new int[] {203, 204, 205}) {
            ActivityController<MainActivity> main = Host.launch(MainActivity.class, notificationTap(id));
            // A second resume must not show the same dialog again.
            main.pause().resume();
            assertShownOnce("Title " + id, "Message " + id);
            main.pause().stop().destroy();
        }
        // In front, a message shows its dialog at once.
        Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // With MainActivity launched, the push shows its dialog straight away; id 203 is reused
        // with a new title and text, so only this pair is counted.
        fcm().onMessageReceived(message("fbcm_action", "show_general_dialog", "dialog_message_id", "203",
                "dialog_title", "Now", "dialog_message", "At once"));
        assertShownOnce("Now", "At once");
        // 201: the expiry notice, shown once although the start-up check also offers it
        expireInDays(5);
        String title = RuntimeEnvironment.getApplication().getString(R.string.dialog_title_app_expires_soon);
        // The notice is the string resource formatted with 5 and "s", and assertShownOnce compares
        // it exactly.
        String notice = String.format(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_app_expires_soon), 5, "s");
        Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("dialog_message_id", 201).putExtra("dialog_title", title).putExtra("dialog_message", notice));
        assertShownOnce(title, notice);
    }

    @Test
    public void newTokenIsStoredAndAReplacementMovesTheDevice() throws Exception {
        // Marks the log position before the session, so logSince(start) returns only what this
        // test produced.
        long start = StandIn.logMark();
        try (StandIn standIn = StandIn.start()) {
            fcm().onNewToken("iid1:first");
            assertEquals("iid1:first", prefs.getToken());
            assertEquals("iid1", prefs.getInstanceId());
            assertNotNull(prefs.getStringOrNull("milestone_00_token_created"));
            Host.awaitWork();
            assertTrue(prefs.hasDeviceCreated());

            // The second token moves the first token and instance id into the old slots, where
            // they stay until the create_device call that follows.
            fcm().onNewToken("iid2:second");
            assertEquals("iid1:first", prefs.getTokenOld());
            assertEquals("iid1", prefs.getInstanceIdOld());
            assertEquals("iid2", prefs.getInstanceId());
            assertNotNull(prefs.getStringOrNull("milestone_00a_token_updated"));
            Host.awaitWork();
            // create_device carried the old ids, so the device was found (200), then they are cleared
            assertEquals("", prefs.getTokenOld());
            assertEquals("", prefs.getInstanceIdOld());
        }
        String tail = StandIn.logSince(start);
        // The (?s) flag lets .* cross line breaks; the pattern needs a create_device answered 201,
        // followed later by one answered 200.
        assertTrue(tail, tail.matches("(?s).*create_device -> 201.*create_device -> 200.*"));
    }
}

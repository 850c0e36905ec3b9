/*
 * Checks both refresh paths of MainActivity, the menu item and the swipe on the All tab, inside a
 * StandIn session started with Jobs.OPEN. stale() rewrites the stored 02135 rows through the
 * content resolver so a refresh has something to replace, and Jobs.shows then expects every shift
 * in ALL on the All tab again. The refusals for no network and for an empty ZIP list are read from
 * the latest Toast. The second test closes one StandIn session, opens another, and signs in again
 * from Settings before a refresh succeeds.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: refreshing from the menu and by swipe; what the screen says without network or ZIPs. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * Every shift across both ZIPs, in the order the All tab (page 1) should list them after a
     * full refresh.
     */
    private static final String[] ALL = {Jobs.EM1A, Jobs.EM1B, Jobs.SH2, Jobs.DG2, Jobs.EM3, Jobs.DG4, Jobs.SH5};

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /** 02135's shifts as an older download left them: its two shifts missing, one since gone. */
    private static void stale() {
        // Copies the first stored 02135 row and then deletes all of them; moveToFirst is not
        // checked, so at least one 02135 row must be stored.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues gone = new ContentValues();
        try (Cursor cursor = resolver.query(ShiftContract.ShiftColumns.CONTENT_URI, null, "zip = '02135'", null, null)) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, gone);
        }
        resolver.delete(ShiftContract.ShiftColumns.CONTENT_URI, "zip = '02135'", null);
        // Reinserts that copy under _id 1 with a different business, leaving one 02135 row that
        // the next refresh has to drop.
        gone.put("_id", 1);
        gone.put("business", "Closed Shop");
        resolver.insert(ShiftContract.ShiftColumns.CONTENT_URI, gone);
        // Jobs.stored() lists the stored rows' ZIPs: one 02135 row and five 02134 rows after the
        // rewrite.
        assertEquals("02135,02134,02134,02134,02134,02134", Jobs.stored());
    }

    /** The user pulls the All list down: the layout shows its spinner and calls its listener. */
    private static SwipeRefreshLayout swipe(MainActivity main) throws Exception {
        // The fragment tag "1-All" and the view id locate the All tab's SwipeRefreshLayout.
        SwipeRefreshLayout layout = main.getSupportFragmentManager().findFragmentByTag("1-All").getView().findViewById(R.id.sr_swiperefresh_all);
        layout.setRefreshing(true);
        // The listener is read from the private field mListener by reflection and its onRefresh is
        // called directly, after setRefreshing(true) has shown the spinner as a real pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Host.awaitWork();
        return layout;
    }

    private static void says(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReplacesShiftsAndSaysWhyNotWithoutNetworkOrZips() throws Exception {
        try (StandIn server = StandIn.start(Jobs.OPEN)) {
            MainActivity main = Jobs.main("02134,02135").get();
            stale();
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            Host.awaitWork();
            says(R.string.message_data_refreshed);
            Jobs.shows(main, 1, ALL);
            stale();
            // A completed swipe refresh has to turn off the spinner that swipe() turned on.
            assertFalse(swipe(main).isRefreshing());
            Jobs.shows(main, 1, ALL);

            ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // With no active network, both paths must refuse with the network message;
            // ShadowToast.reset() between them makes the second check see only the swipe's toast.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            says(R.string.message_network_unavailable);
            ShadowToast.reset();
            assertFalse(swipe(main).isRefreshing());
            says(R.string.message_network_unavailable);

            // Restores the NetworkInfo saved earlier, so the next refusal comes from the empty ZIP
            // list alone.
            shadowOf(connectivity).setActiveNetworkInfo(online);
            // An empty ZIP list leaves nothing to refresh, so both paths answer with the ZIP-list
            // message.
            AppPreferences.getInstance().processZipList("", false);
            Host.awaitWork();
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            says(R.string.message_ziplist_needed);
            ShadowToast.reset();
            assertFalse(swipe(main).isRefreshing());
            says(R.string.message_ziplist_needed);
        }
    }

    @Test
    public void serverThatForgotDeviceAndUserGetsThemBackAfterRefreshAndSignIn() throws Exception {
        MainActivity main;
        try (StandIn server = StandIn.start(Jobs.OPEN)) {
            main = Jobs.main("02134,02135").get();
        }
        // Closing the first session and starting a new one is how the device and user go unknown;
        // the first refresh then ends in the invalid-credentials dialog until Settings signs in
        // again.
        try (StandIn restarted = StandIn.start(Jobs.OPEN)) {
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            Host.awaitWork();
            assertEquals(main.getString(R.string.dialog_title_invalid_credentials), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
            Jobs.signIn((AlertDialog) Jobs.openSetting("key_pref_ebudde_login").getDialog(), "volunteer@example.com", "cookies2024");
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            Host.awaitWork();
            says(R.string.message_data_refreshed);
            Jobs.shows(main, 1, ALL);
        }
    }
}

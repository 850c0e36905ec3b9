package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Job 3: changing the ZIP list in ZipsActivity and in the Settings dialog: invalid ZIPs refused,
 * new ZIPs' shifts downloaded, removed ZIPs' shifts purged by the cleanup worker, tabs following.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipListTest {

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void zipChangesRefuseInvalidZipsDownloadAddedPurgeRemovedAndRetab() throws Exception {
        try (StandIn server = StandIn.start(Jobs.OPEN)) {
            MainActivity main = Jobs.main("02134,02135").get();
            String checkZip = RuntimeEnvironment.getApplication().getString(R.string.message_check_zip);

            ZipsActivity zips = Host.launch(ZipsActivity.class, null).get();
            Jobs.type(zips.findViewById(R.id.tiet_zip_1), "9810");
            zips.findViewById(R.id.button_zip_save).performClick();
            assertEquals(checkZip, ShadowToast.getTextOfLatestToast());
            assertFalse(zips.isFinishing());
            Jobs.type(zips.findViewById(R.id.tiet_zip_1), "98101");
            zips.findViewById(R.id.button_zip_save).performClick();
            assertTrue(zips.isFinishing());
            Host.awaitWork();
            assertEquals("02134,02134,02134,02134,02134,98101", Jobs.stored());
            assertEquals(Arrays.asList("Recent", "All", "02134", "98101"), Jobs.tabs(main));
            Jobs.shows(main, 3, Jobs.HB1);

            DialogPreference zipPref = Jobs.openSetting("key_pref_zip_list");
            AlertDialog dialog = (AlertDialog) zipPref.getDialog();
            Jobs.type(dialog.findViewById(R.id.et_zip_0), "2135");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(checkZip, ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            Jobs.type(dialog.findViewById(R.id.et_zip_0), "02135");
            Jobs.type(dialog.findViewById(R.id.et_zip_1), "");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            Host.awaitWork();
            assertEquals("02135", zipPref.getSummary());
            assertEquals("02135,02135", Jobs.stored());
            assertEquals(Arrays.asList("Recent", "All"), Jobs.tabs(main));
            Jobs.shows(main, 1, Jobs.DG2, Jobs.DG4);

            // Reopened, edited and backed out of: the cancel stores nothing.
            zipPref.performClick((PreferenceScreen) null);
            dialog = (AlertDialog) zipPref.getDialog();
            Jobs.type(dialog.findViewById(R.id.et_zip_1), "98101");
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("02135", zipPref.getSummary());
            assertEquals("02135", AppPreferences.getInstance().getString("key_pref_zip_list", ""));
        }
    }

    @Test
    public void shorterSyncedListEmptiesTheFieldsOfRemovedZips() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.processZipList("02134,02135,98101", true);
        ZipsActivity zips = Host.launch(ZipsActivity.class, null).get();
        assertEquals("98101", ((EditText) zips.findViewById(R.id.tiet_zip_2)).getText().toString());

        // A sign-in brings the account's shorter list, stored and announced as APIWorker does.
        prefs.processZipList("02134", true);
        Bundle details = new Bundle();
        details.putString("ziplist", "02134");
        LocalBroadcastManager.getInstance(zips).sendBroadcast(new Intent("in_app_communication")
                .putExtra("in_app_communication", "server_job_completed")
                .putExtra("server_action", "ebudde_login")
                .putExtra("job_details", details));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02134", ((EditText) zips.findViewById(R.id.tiet_zip_0)).getText().toString());
        assertEquals("", ((EditText) zips.findViewById(R.id.tiet_zip_1)).getText().toString());
        assertEquals("", ((EditText) zips.findViewById(R.id.tiet_zip_2)).getText().toString());
    }
}

package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evtetia.apps.buddy.data.BuddyMessagingService;
import com.evtetia.apps.buddy.data.ServerApi;
import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: the push token, a signed-in device on the main screen, waiting for
 * the main looper, and the shift lists as the user reads them.
 */
final class Jobs {

    /** Stand-in data in which this version (48) expires in 30 days, not today. */
    static final String[] OPEN = {"\"48\": 0", "\"48\": 30"};

    /** The stand-in's shifts (stubs/server/data.json) as a list row shows them. */
    static final String EM1A = "Example Market | 100 Sample Street | " + day(1) + " | 10a-12p";
    static final String EM1B = "Example Market | 100 Sample Street | " + day(1) + " | 12p-2:30p";
    static final String EM3 = "Example Market | 100 Sample Street | " + day(3) + " | 4p-6p";
    static final String SH2 = "Sample Hardware | 22 Placeholder Avenue | " + day(2) + " | 9a-11a";
    static final String SH5 = "Sample Hardware | 22 Placeholder Avenue | " + day(5) + " | 1p-3p";
    static final String DG2 = "Demo Grocers | 7 Test Road | " + day(2) + " | 11a-1p";
    static final String DG4 = "Demo Grocers | 7 Test Road | " + day(4) + " | 5p-7p";
    static final String HB1 = "Harbor Sample Books | 500 Example Way | " + day(1) + " | 3p-5p";

    private Jobs() {}

    private static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("EEE, M/d").format(calendar.getTime());
    }

    /** The device gets its push token as FCM gives it, and registers with the server. */
    static void token() throws Exception {
        Robolectric.buildService(BuddyMessagingService.class).create().get().onNewToken("iid123:token");
        Host.awaitWork();
    }

    /**
     * A device onboarded with these ZIPs, on the main screen: signed in as LoginActivity does,
     * ZIPs saved as ZipsActivity does, onboarding completed as WelcomeActivity records it.
     */
    static ActivityController<MainActivity> main(String zips) throws Exception {
        token();
        Bundle login = new Bundle();
        login.putString("username", "volunteer@example.com");
        login.putString("password", BuddyUtils.encodeForStorage("cookies2024"));
        ServerApi.enqueueRequest("ebudde_login", login);
        Host.awaitWork();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.processZipList(zips, false);
        prefs.putString("milestone_08_onboarding_completed", BuddyUtils.getLocalNowTimestamp());
        prefs.putInt("key_pref_num_launches", 1);
        ActivityController<MainActivity> main = Host.launch(MainActivity.class, null);
        Host.awaitWork();
        return main;
    }

    /** The user taps into the field and types. */
    static void type(View field, String text) {
        field.requestFocus();
        ((EditText) field).setText(text);
    }

    /** Signs in through the Settings account dialog and lets the login job run. */
    static void signIn(AlertDialog dialog, String email, String password) throws Exception {
        type(dialog.findViewById(R.id.et_ebudde_email), email);
        type(dialog.findViewById(R.id.et_ebudde_pass), password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.awaitWork();
    }

    /** Idles the main looper until the condition holds or 5 s have passed. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.welcome_tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Selects the tab and checks that its list shows these rows, in this order. */
    static void shows(MainActivity main, int tab, String... rows) throws Exception {
        TabLayout tabs = main.findViewById(R.id.welcome_tab_layout);
        tabs.getTabAt(tab).select();
        String tag = tab + "-" + tabs.getTabAt(tab).getText();
        List<String> expected = Arrays.asList(rows);
        until(() -> expected.equals(rows(main, tag)));
        assertEquals(tag, expected, rows(main, tag));
    }

    /** Each row of the tab's list: business | address | date | time range. */
    static List<String> rows(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        List<String> rows = new ArrayList<>();
        if (fragment == null || fragment.getView() == null) {
            return rows;
        }
        ListView list = fragment.getView().findViewById(tag.startsWith("0-") ? R.id.lv_display_recent
                : tag.startsWith("1-") ? R.id.lv_display_all : R.id.lv_display_zip);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_business) + " | " + text(row, R.id.tv_address) + " | "
                    + text(row, R.id.tv_shift_date) + " | " + text(row, R.id.tv_shift_time));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The ZIP of every shift in ShiftProvider, in id order. */
    static String stored() {
        StringBuilder zips = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ShiftContract.ShiftColumns.CONTENT_URI, new String[] {"zip"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                zips.append(zips.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return zips.toString();
    }

    /** Opens Settings and taps the preference with this key, which opens its dialog. */
    static DialogPreference openSetting(String key) throws Exception {
        SettingsActivity settings = Host.launch(SettingsActivity.class, null).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        DialogPreference preference = (DialogPreference) fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }
}

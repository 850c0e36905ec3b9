/*
 * Builds the main settings screen from an XML resource and keeps the text under each entry in step
 * with its stored value. One shared change listener sets every summary. It runs when the user
 * edits an entry, when bindPreferenceSummary calls it with the value read from AppPreferences, and
 * when sharedPrefListener sees the council, troop or ZIP list key change. The static fields set in
 * onCreate are read by both static listeners, so onCreate must run before either fires.
 * sharedPrefListener is only registered between onStart and onStop, and some changes are also
 * logged to Analytics.
 */
package com.evtetia.apps.buddy.prefs;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.R;
import com.evtetia.apps.buddy.analytics.Analytics;

public class MainPreferencesFragment extends PreferenceFragment {

    /**
     * Static so the static listeners and bindPreferenceSummary can read it. It is assigned in
     * onCreate before the first bind call there.
     */
    private static AppPreferences settings;

    /**
     * These three are kept so sharedPrefListener can update their summaries when their keys are
     * written elsewhere. preferenceChangeListener also compares keys against councilPref and
     * troopPref.
     */
    private static Preference councilPref;
    private static Preference troopPref;
    private static Preference zipListPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppPreferences.getInstance();

        addPreferencesFromResource(R.xml.preferences_main);
        councilPref = findPreference(getString(R.string.key_pref_affiliation_council_name));
        troopPref = findPreference(getString(R.string.key_pref_affiliation_troop));
        zipListPref = findPreference(getString(R.string.key_pref_zip_list));

        // When BuddyUtils.isOreoOrLater() is true, the channel entry opens the system notification
        // channel settings. Otherwise only the ringtone entry gets its summary bound.
        if (BuddyUtils.isOreoOrLater()) {
            findPreference(getString(R.string.key_pref_notification_channel)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.logTimestampedEvent("settings_system_notif_click");
                    BuddyUtils.openNotificationChannelSettings();
                    // True marks the click as handled.
                    return true;
                }

            });
        } else {
            bindPreferenceSummary(findPreference(getString(R.string.key_pref_notification_ringtone)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on each resume shows values written while the shared-preference listener was
        // unregistered, since it is only active between onStart and onStop.
        bindPreferenceSummary(findPreference(getString(R.string.key_pref_affiliation_council_name)));

        bindPreferenceSummary(findPreference(getString(R.string.key_pref_affiliation_troop)));

        bindPreferenceSummary(findPreference(getString(R.string.key_pref_recent_cutoff)));

        bindPreferenceSummary(findPreference(getString(R.string.key_pref_ebudde_login)));

        bindPreferenceSummary(findPreference(getString(R.string.key_pref_zip_list)));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is paired with removal in onStop. The listener is static, so it must
        // not stay registered once the screen stops.
        PreferenceManager.getDefaultSharedPreferences(BuddyApplication.getAppContext()).registerOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(BuddyApplication.getAppContext()).unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // Callers in this file always pass a String, with "" for an unset key.
            String stringValue = value.toString();
            CharSequence summary = stringValue;
            String key = preference.getKey();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not one of the entry values, for example "". The
                // summary is then set to null, which clears it.
                int prefIndex = listPreference.findIndexOfValue(stringValue);

                if (key.equals("key_pref_recent_cutoff")) {
                    Analytics.setUserProperty("recent_cutoff", stringValue);
                    Analytics.logValueEvent("settings_recent_cutoff_changed", stringValue);
                }

                if (prefIndex >= 0) {
                    summary = listPreference.getEntries()[prefIndex];
                } else {
                    summary = null;
                }

            } else if (preference instanceof RingtonePreference) {

                Analytics.logValueEvent("settings_ringtone_changed", stringValue);

                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(summary)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_notification_ringtone_silent);
                    Analytics.setBooleanProperty("pref_notif_use_silent", true);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Fall back to the default summary if the lookup failed.
                        preference.setSummary(R.string.pref_notification_ringtone_summary);

                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);

                        Analytics.setBooleanProperty("pref_notif_use_ringtone", true);
                    }
                }

                // Each ringtone branch has already set its own summary, so this returns before the
                // generic setSummary below.
                return true;

            } else if (preference instanceof EditTextPreference) {

                // Text entries keep whatever summary they already have. Only the new value is
                // accepted.
                return true;

            } else if (preference instanceof EBuddeDialogPreference) {

                // The login entry shows the stored username, not the value passed in. When a
                // username exists, it falls through to the final setSummary.
                summary = settings.getStringOrNull("key_pref_username");
                if (TextUtils.isEmpty(summary)) {
                    preference.setSummary(R.string.pref_ebudde_login_summary);
                    return true;
                }

            } else if (preference instanceof ZipsDialogPreference) {

                // A non-empty value falls through and is shown as is. For example, the spaced list
                // that ZipsDialogPreference passes to callChangeListener after a save.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_zip_list_summary);
                    return true;
                }

            } else if (preference instanceof SwitchPreference) {

                // Switches keep their own summary.
                return true;

            } else if (preference.getKey().equals(councilPref.getKey())) {

                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_council_name_summary);
                    return true;
                }

            } else if (preference.getKey().equals(troopPref.getKey())) {

                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_troop_summary);
                    return true;
                }

            }

            // All remaining cases show the value itself as the summary.
            preference.setSummary(summary);
            // True lets a user edit be saved. Direct calls from this file ignore the return value.
            return true;
        }

    };

    /**
     * Updates summaries for values written outside this screen, such as a sync that changes the
     * ZIP list, and logs toggles of the sticky and vibrate flags.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Each check is independent. For a key not listed, this listener does nothing. A removed
            // value reads as "", as in bindPreferenceSummary, and gets the default summary.
            if (key.equals(councilPref.getKey())) {
                String newValue = settings.getString(key, "");
                preferenceChangeListener.onPreferenceChange(councilPref, newValue);

            }

            if (key.equals(troopPref.getKey())) {
                String newValue = settings.getString(key, "");
                preferenceChangeListener.onPreferenceChange(troopPref, newValue);

            }

            if (key.equals(zipListPref.getKey())) {
                String newValue = settings.getString(key, "");
                preferenceChangeListener.onPreferenceChange(zipListPref, newValue);

            }

            if (key.equals("key_pref_notification_sticky")) {
                // The flag's new state goes to Analytics both as a user property and as an event.
                boolean used = settings.isFlagSet(key);
                Analytics.setBooleanProperty("pref_notif_use_sticky", used);
                Analytics.logResultEvent("settings_sticky_changed", used);
            }

            if (key.equals("key_pref_notification_vibrate")) {
                boolean used = settings.isFlagSet(key);
                Analytics.setBooleanProperty("pref_notif_use_vibrate", used);
                Analytics.logResultEvent("settings_vibrate_changed", used);
            }

        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        String key = preference.getKey();

        // The stored value is read as a string, with "" when unset. The branches above treat "" as
        // empty and show their default summary.
        String value = settings.getString(key, "");

        // Calling the listener directly only sets the summary and stores nothing.
        preferenceChangeListener.onPreferenceChange(preference, value);
    }

}

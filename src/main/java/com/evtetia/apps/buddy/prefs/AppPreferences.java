/*
 * Keeps the app's settings and counters in the default SharedPreferences and reacts to changes in
 * them. A lazily built singleton reads values directly from the preferences store. All writes go
 * through one shared editor, either one key at a time or as a batch between beginEdit and
 * commitAndClose. Several setters also do follow-up work: topic subscriptions, analytics
 * properties, server jobs and local broadcasts. Most read-modify-write sequences hold a shared
 * lock on a string literal so that concurrent callers do not lose updates. The zip list is cached
 * in memory after the first read and is refreshed only by processZipList.
 */
package com.evtetia.apps.buddy.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.R;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.data.ShiftSyncManager;
import com.evtetia.apps.buddy.data.ServerApi;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    public static final String LOG_TAG = "n";

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static AppPreferences instance;
    /**
     * Loaded once by getPrefs; every read and every edit goes through this one store.
     */
    private static SharedPreferences prefs;
    /**
     * Outside a batch this is null between calls, because each single write flushes it and then
     * clears it. Inside a batch it holds the editor created by beginEdit.
     */
    private static SharedPreferences.Editor editor;
    /**
     * True from beginEdit until commitAndClose. While it is set, the put and commit methods only
     * stage values and do not flush.
     */
    private static boolean editing;
    /**
     * Parsed form of key_pref_zip_list_no_spaces. It is built on first use, and processZipList
     * later updates it in place rather than replacing the list object.
     */
    private static ArrayList<String> zipList;

    private AppPreferences() {}

    // Single writes are flushed right away unless a batch edit (beginEdit/commitAndClose) is open.
    // Workers and the main thread share the one editor, so the methods that use it are synchronized.
    private void applyPendingEdits() {
        if (!editing && null != editor) {
            editor.apply();
            editor = null;
        }
    }

    /**
     * Same as applyPendingEdits, but it uses the blocking commit, so the value is on disk when the
     * calling write method returns.
     */
    private void commitPendingEdits() {
        if (!editing && null != editor) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * During a batch, beginEdit has already supplied the editor, so no new one is created here.
     */
    private void ensureEditor() {
        if (!editing && null == editor) {
            editor = getPrefs().edit();
        }
    }

    /**
     * setDefaultValues is given readAgain=false, so defaults from preferences_main fill in only
     * keys that have never been set. Existing user values are not overwritten.
     */
    private SharedPreferences getPrefs() {
        if (null == prefs) {
            synchronized (AppPreferences.class) {
                if (null == prefs) {
                    PreferenceManager.setDefaultValues(BuddyApplication.getAppContext(), R.xml.preferences_main, false);
                    prefs = PreferenceManager.getDefaultSharedPreferences(BuddyApplication.getAppContext());
                }
            }
        }

        return prefs;
    }

    public static AppPreferences getInstance() {
        if (null == instance) {
            synchronized (AppPreferences.class) {
                if (null == instance) {
                    instance = new AppPreferences();
                }
            }
        }

        return instance;
    }

    /**
     * If the token-created milestone is unset, both dates are the current timestamp, so the result
     * is measured from now.
     */
    public int getMinutesSinceTokenCreated() {
        String refDate = getString("milestone_00_token_created", BuddyUtils.getUtcNowTimestamp());

        return BuddyUtils.minutesBetweenDates(refDate, BuddyUtils.getUtcNowTimestamp());
    }

    public String getUuid() {
        return getString("key_pref_uuid", "");
    }

    public String getAppVacationEnd() {
        return getString("key_pref_app_vacation_end", "2020-11-01 00:00:00");
    }

    /**
     * Empty or unset storage gives an empty list rather than null. A stored value such as
     * "12345,67890" becomes a two-element list.
     */
    public ArrayList<String> getZipList() {
        if (zipList == null) {
            synchronized ("") {
                if (zipList == null) {
                    String zipListNoSpaces = getStringOrNull("key_pref_zip_list_no_spaces");
                    zipList = TextUtils.isEmpty(zipListNoSpaces) ?
                            new ArrayList<>() : splitZipList(zipListNoSpaces);
                }
            }
        }

        return zipList;
    }

    /**
     * Counts a stored referral URL only when it is non-empty, so an empty string counts the same
     * as a missing key.
     */
    public boolean hasReferralUrl() {
        return !TextUtils.isEmpty(getStringOrNull("referral_url"));
    }

    public boolean hasUuid() {
        return !TextUtils.isEmpty(getStringOrNull("key_pref_uuid"));
    }

    /**
     * The read and the write share one lock, so two alerts arriving together add 2 rather than
     * overwriting each other. Analytics is told outside the lock.
     */
    public void incrementAlertsReceived() {
        int n;
        synchronized ("") {
            n = getIntOrZero("key_pref_alerts_received") + 1;
            commitInt("key_pref_alerts_received", n);
        }

        Analytics.setIntProperty("count_alert", n);
    }

    /**
     * The launch count is committed before the server request is queued, so the request can see
     * the new total.
     */
    public void recordLaunch() {
        int n;
        int delay;

        synchronized ("") {
            n = getInt("key_pref_num_launches", 0);
            commitInt("key_pref_num_launches", ++n);
            // getNumLaunches re-reads the value just committed, so it equals n. The first launch
            // (n = 1) delays the update_launches request by 20; every later launch uses 0.
            delay = (getNumLaunches() == 1) ? 20 : 0;
        }

        Analytics.setIntProperty("count_launch", n);
        Analytics.logTimestampedEvent("launch");

        Bundle params = new Bundle();
        params.putInt("start_delay", delay);
        ServerApi.enqueueRequest("update_launches", params);
    }

    /**
     * Shares the lock with the other counters, so concurrent calls each add exactly one.
     */
    public void incrementSaleEndingDialogCount() {
        synchronized ("") {
            int dialogCount = getIntOrZero("key_pref_sale_ending_dialog_count");
            commitInt("key_pref_sale_ending_dialog_count", ++dialogCount);
        }
    }

    public void incrementSaleOverDialogCount() {
        synchronized ("") {
            int dialogCount = getIntOrZero("key_pref_sale_over_dialog_count");
            commitInt("key_pref_sale_over_dialog_count", ++dialogCount);
        }
    }

    /**
     * Different defaults on the two reads mean an account with neither key set is never treated as
     * the demo account.
     */
    public boolean isDemoAccount() {
        String username = getString("key_pref_username", "EMPTY");
        String demoAcctUsername = getString("key_pref_app_demo_account", "DEMO");

        return username.equals(demoAcctUsername);
    }

    public boolean hasDeviceCreated() {
        return !TextUtils.isEmpty(getStringOrNull("milestone_01_device_created"));
    }

    /**
     * Defaults to true, so a fresh install counts as new until markNotNew writes false.
     */
    public boolean isNew() {
        return getBoolean("key_pref_is_new", true);
    }

    public boolean shouldRefreshNextLaunch() {
        return getBoolean("flag_refresh_next_launch", false);
    }

    public boolean isEbuddeValidUser() {
        return getBoolean("key_pref_ebudde_valid_user", false);
    }

    public void markNotNew() {
        putBoolean("key_pref_is_new", false);
    }

    /**
     * The millisecond time and its text form are written as two separate commits.
     */
    public void recordLastLaunch() {
        commitLong("key_pref_last_launch_timestamp", System.currentTimeMillis());
        commitString("key_pref_last_launch_timestamp_text", BuddyUtils.getUtcNowTimestamp());
        Analytics.setUserProperty("last_launch_time_text", BuddyUtils.getUtcNowTimestamp());
    }

    /**
     * Returns true at most twice over the app's lifetime, and only while more than one zip is
     * stored. Each true result raises the stored count. For example, with three zips the counts go
     * 0, 1, 2 and then stop.
     */
    public boolean shouldShowDragAnimation() {
        int animationCount = getInt("key_pref_drag_animation_count", 0);

        if (getZipCount() > 1 && animationCount < 2) {
            animationCount++;
            commitInt("key_pref_drag_animation_count", animationCount);

            return true;
        }

        return false;
    }

    /**
     * Screen size in dp is pixels divided by density, rounded. For example, 1920 px at density
     * 2.625 gives 731.4, stored as 731. If no WindowManager is available, every screen figure is
     * stored as -1.
     */
    public void saveDeviceInfo() {
        DisplayMetrics dispMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) BuddyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        int screenPixelHeight, screenPixelWidth;
        float screenDensity;
        int screenDpHeight, screenDpWidth;
        if (null != windowManager) {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dispMetrics);

            screenPixelHeight = dispMetrics.heightPixels;
            screenPixelWidth = dispMetrics.widthPixels;
            screenDensity = dispMetrics.density;

            screenDpHeight = Math.round(dispMetrics.heightPixels / dispMetrics.density);
            screenDpWidth = Math.round(dispMetrics.widthPixels / dispMetrics.density);
        } else {
            screenPixelHeight = -1;
            screenPixelWidth = -1;
            screenDensity = -1;

            screenDpHeight = -1;
            screenDpWidth = -1;
        }

        Resources resources = BuddyApplication.getAppContext().getResources();
        Configuration configuration = resources.getConfiguration();
        int smallestScreenWidthDp = configuration.smallestScreenWidthDp;

        // All device keys go out in one commit, and that commit finishes before the
        // update_device_info job is started below. The shared lock keeps another thread's batch
        // from replacing the editor in between.
        synchronized ("") {
            beginEdit();
            putString("key_pref_device_mfg", Build.MANUFACTURER);
            putString("key_pref_device_brand", Build.BRAND);
            putString("key_pref_device_model", Build.MODEL);
            putString("key_pref_device_version_os", Build.VERSION.RELEASE);
            putInt("key_pref_device_version_os_sdk", Build.VERSION.SDK_INT);

            // The app version saved here is the same number that saveAppInfo reads back as
            // key_pref_device_version_app and compares with the server's minimum version.
            putInt("key_pref_device_version_app", 48);
            putInt("key_pref_device_version_db", ShiftContract.VERSION);

            putInt("key_pref_device_screen_px_height", screenPixelHeight);
            putInt("key_pref_device_screen_px_width", screenPixelWidth);
            putFloat("key_pref_device_screen_density", screenDensity);

            putInt("key_pref_device_screen_dp_height", screenDpHeight);
            putInt("key_pref_device_screen_dp_width", screenDpWidth);
            putInt("key_pref_device_screen_smallest_width_dp", smallestScreenWidthDp);
            commitAndClose();
        }

        ServerApi.startJob("update_device_info");
    }

    /**
     * Password cleanup runs on every call. The milestone renames run only while milestone_version
     * differs from 40, and storing 40 at the end keeps them from running again.
     */
    public void migrateLegacyKeys() {
        if (!TextUtils.isEmpty(getStringOrNull("key_pref_pwhash"))
            || !TextUtils.isEmpty(getStringOrNull("key_pref_password"))) {
            // Remove any stored password and password hash.
            commitString("key_pref_pwhash", null);
            commitString("key_pref_password", null);
        }

        // Migrate old milestone keys to new ones.
        int milestoneVersion = 40;
        if (milestoneVersion != getIntOrZero("milestone_version")) {
            // Each rename copies the old value to its new key and then removes the old key by
            // writing null. An existing value under the new key is overwritten.
            if (!TextUtils.isEmpty(getStringOrNull("milestone_02a_version_info_retrieved"))) {
                commitString("milestone_03_version_info_retrieved", getStringOrNull("milestone_02a_version_info_retrieved"));
                commitString("milestone_02a_version_info_retrieved", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_03_ebudde_login_success"))) {
                commitString("milestone_04_login_success", getStringOrNull("milestone_03_ebudde_login_success"));
                commitString("milestone_03_ebudde_login_success", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_04_user_created"))) {
                commitString("milestone_05_user_created", getStringOrNull("milestone_04_user_created"));
                commitString("milestone_04_user_created", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_04a_user_recreated"))) {
                commitString("milestone_05b_user_recreated", getStringOrNull("milestone_04a_user_recreated"));
                commitString("milestone_04a_user_recreated", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_07_credentials_updated"))) {
                commitString("milestone_05a_credentials_updated", getStringOrNull("milestone_07_credentials_updated"));
                commitString("milestone_07_credentials_updated", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_05_ziplist_created"))) {
                commitString("milestone_07_ziplist_updated", getStringOrNull("milestone_05_ziplist_created"));
                commitString("milestone_05_ziplist_created", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_05a_ziplist_updated_by_server"))) {
                commitString("milestone_07a_ziplist_updated_by_server", getStringOrNull("milestone_05a_ziplist_updated_by_server"));
                commitString("milestone_05a_ziplist_updated_by_server", null);
            }

            if (!TextUtils.isEmpty(getStringOrNull("milestone_06_data_received"))) {
                commitString("milestone_09_data_received", getStringOrNull("milestone_06_data_received"));
                commitString("milestone_06_data_received", null);
            }

            // Done updating all milestones; update the stored version with a new one.
            commitInt("milestone_version", milestoneVersion);
        }
    }

    /**
     * Plain pass-through reads; they do not touch the editor or any lock.
     */
    public int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * An index at or past the end returns an empty string instead of throwing.
     */
    public String getZipAt(int zipIndex) {
        ArrayList<String> zipList = getZipList();
        return (null != zipList && zipIndex < zipList.size()) ? zipList.get(zipIndex) : "";
    }

    public String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * Empty entries are skipped, and a separator goes only between kept items. For example, ["a",
     * "", "b"] gives "a,b", or "a, b" when preserveSpaces is true.
     */
    public String joinZips(ArrayList<String> zipArray, boolean preserveSpaces) {
        StringBuilder zipListValue = new StringBuilder();

        for (int i = 0; i < zipArray.size(); i++) {
            if (!zipArray.get(i).equals("")) {
                if (zipListValue.length() > 0) {
                    zipListValue.append(",");
                    if (preserveSpaces) {
                        zipListValue.append(" ");
                    }
                }

                zipListValue.append(zipArray.get(i));
            }
        }

        return zipListValue.toString();
    }

    /**
     * The two dialog counts are stored as ints elsewhere. Putting a null string removes the key,
     * so getIntOrZero reads them as 0 afterwards. Outside a batch, each call here writes
     * immediately.
     */
    public void resetAlerts() {
        putBoolean("flag_season_change_pending", true);
        putInt("key_pref_alerts_received", 0);
        putInt("key_pref_alerts_site_count", 0);
        putString("key_pref_sale_ending_dialog_count", null);
        putString("key_pref_sale_over_dialog_count", null);
    }

    /**
     * The double is stored as its decimal string, for example 1.5 becomes "1.5", so readers must
     * parse it back. Unlike putFloat, this uses the blocking commit.
     */
    public synchronized void putDouble(String key, double value) {
        ensureEditor();
        editor.putString(key, String.valueOf(value));

        commitPendingEdits();
    }

    /**
     * Uses the asynchronous apply; putLong, putInt and putString do the same. Code that must see
     * the value on disk before continuing should use the commit variants.
     */
    public synchronized void putFloat(String key, float value) {
        ensureEditor();
        editor.putFloat(key, value);

        applyPendingEdits();
    }

    public synchronized void putLong(String key, long value) {
        ensureEditor();
        editor.putLong(key, value);

        applyPendingEdits();
    }

    /**
     * In a non-release build running in debug mode, the council name and troop are replaced with
     * fixed test values before anything is stored.
     */
    public void saveAffiliation(String councilName, String councilId, String troop) {
        if (!BuddyApplication.isRelease() && BuddyApplication.isDebugMode()) {
            councilName = "Girl Scouts of Toulon";
            troop = "24601";
        }

        String oldCouncilId;
        String oldTroop;

        // The old council and troop are read under the same lock as the batch that replaces them,
        // so the topic changes below compare against the values that were actually overwritten.
        synchronized ("") {
            oldCouncilId = getString("key_pref_affiliation_council_id", "");
            oldTroop = getString("key_pref_affiliation_troop", "");

            beginEdit();
            putString("key_pref_affiliation_council_name", councilName);
            putString("key_pref_affiliation_council_id", councilId);
            putString("key_pref_affiliation_troop", troop);
            commitAndClose();

            Analytics.setUserProperty("affil_council", councilName);
            Analytics.setUserProperty("affil_council_id", councilId);
            Analytics.setUserProperty("affil_troop", troop);
        }

        // The old council topic is dropped only when both IDs are non-empty and differ. An empty
        // new ID leaves the old subscription in place. The new topic is subscribed on every call.
        if (!TextUtils.isEmpty(councilId) && !TextUtils.isEmpty(oldCouncilId) && !councilId.equals(oldCouncilId)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("council_" + oldCouncilId);
        }

        if (!TextUtils.isEmpty(councilId)) {
            FirebaseMessaging.getInstance().subscribeToTopic("council_" + councilId);
        }

        if (!TextUtils.isEmpty(troop) && !TextUtils.isEmpty(oldTroop) && !troop.equals(oldTroop)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("troop_" + oldTroop);
        }

        if (!TextUtils.isEmpty(troop)) {
            FirebaseMessaging.getInstance().subscribeToTopic("troop_" + troop);
        }
    }

    /**
     * Expects the numeric server fields to be decimal strings. Integer.parseInt and Long.parseLong
     * throw NumberFormatException otherwise, and because parsing happens before beginEdit, a
     * failure leaves no batch open and nothing written.
     */
    public void saveAppInfo(String curVersion, String minVersion, String appVersionExpirations,
                            String appCheckVersionDays, String ztrCheckVersionLaunches,
                            String appExpirationNoticeDays, String appServerTimestamp,
                            String appDemoAccount, String appVacationEndDate, String lastSale,
                            String allSeasonsStr, String ebuddeInfo) {
        // Read before the batch overwrites it, so the season-change check below can compare the
        // old and new seasons.
        String existingSeasonCurrent = getSeasonCurrent();

        String lastVersionExpirationDate = "2021-06-01 00:00:00";

        // Only the expiration entry keyed by this app's own version is used. A missing or empty
        // entry, or bad JSON, keeps the built-in date.
        if (!TextUtils.isEmpty(appVersionExpirations)) {
            try {
                JSONObject jsonObject = new JSONObject(appVersionExpirations);

                if (jsonObject.has("48")) {
                    String expDate = jsonObject.getString("48");
                    if (!TextUtils.isEmpty(expDate)) {
                        lastVersionExpirationDate = expDate;
                    }
                }
            } catch (JSONException e) {
                BuddyUtils.logError(LOG_TAG, "JSONException: parse expiration dates: " + appVersionExpirations);
                BuddyUtils.logException(LOG_TAG, e);

                e.printStackTrace();
            }
        }

        String ebuddeLaunchUrl = "https://ebudde.littlebrownie.com";

        if (!TextUtils.isEmpty(ebuddeInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(ebuddeInfo);

                if (jsonObject.has("key_pref_ebudde_launch_url")) {
                    ebuddeLaunchUrl = jsonObject.getString("key_pref_ebudde_launch_url");
                }
            } catch (JSONException e) {
                BuddyUtils.logError(LOG_TAG, "JSONException: parse eBudde info: " + ebuddeInfo);
                BuddyUtils.logException(LOG_TAG, e);
            }
        }

        String seasonLast = null;
        String seasonCurrent = null;
        String seasonNext = null;

        // The season string must split on "|" into exactly three parts; any other count leaves all
        // three null. Each hyphen becomes an en dash, so "2019-20" turns into the 7-character
        // "2019–20".
        if (!TextUtils.isEmpty(allSeasonsStr)) {
            String[] allSeasons = allSeasonsStr.split("\\|");

            seasonLast = (allSeasons.length == 3) ? allSeasons[0].replace("-", "\u2013") : null;
            seasonCurrent = (allSeasons.length == 3) ? allSeasons[1].replace("-", "\u2013") : null;
            seasonNext = (allSeasons.length == 3) ? allSeasons[2].replace("-", "\u2013") : null;
        }

        // A missing season, or one not exactly 7 characters long, falls back to the string
        // resource.
        if (null == seasonLast || 7 != seasonLast.length()) {
            seasonLast = BuddyApplication.getAppContext().getString(R.string.season_last);
        }

        if (null == seasonCurrent || 7 != seasonCurrent.length()) {
            seasonCurrent = BuddyApplication.getAppContext().getString(R.string.season_current);
        }

        if (null == seasonNext || 7 != seasonNext.length()) {
            seasonNext = BuddyApplication.getAppContext().getString(R.string.season_next);
        }

        int curDeviceAppVersion;
        int minAppVersion;
        int expirationNoticeDays;

        synchronized ("") {
            curDeviceAppVersion = getIntOrZero("key_pref_device_version_app");

            // The server timestamp is in seconds and is stored in milliseconds, so 1600000000
            // becomes 1600000000000.
            int curAppVersion = Integer.parseInt(curVersion);
            minAppVersion = Integer.parseInt(minVersion);

            expirationNoticeDays = Integer.parseInt(appExpirationNoticeDays);

            long timeWithTzMillis = Long.parseLong(appServerTimestamp) * 1000L;

            // The server values have a floor of 5. For example, "2" is stored as 5 and "10" as 10.
            int checkVersionDays = Math.max(Integer.parseInt(appCheckVersionDays), 5);
            int checkVersionLaunches = Math.max(Integer.parseInt(ztrCheckVersionLaunches), 5);

            beginEdit();

            putInt("key_pref_app_cur_version", curAppVersion);
            putInt("key_pref_app_min_version", minAppVersion);
            putString("key_pref_app_expiration", lastVersionExpirationDate);
            putString("key_pref_app_version_expirations", appVersionExpirations);
            putInt("key_pref_app_check_version_days", checkVersionDays);
            putInt("key_pref_app_check_version_launches", checkVersionLaunches);
            putInt("key_pref_app_start_expiration_notice_days", expirationNoticeDays);
            putLong("key_pref_app_server_timestamp", timeWithTzMillis);
            putString("key_pref_app_demo_account", appDemoAccount);
            putString("key_pref_app_vacation_end", appVacationEndDate);
            putString("key_pref_app_council_sale_end", lastSale);
            putString("key_pref_ebudde_launch_url", ebuddeLaunchUrl);

            putString("key_pref_app_season_last", seasonLast);
            putString("key_pref_app_season_current", seasonCurrent);
            putString("key_pref_app_season_next", seasonNext);

            commitAndClose();

            // A new season counts only when the old stored season was not the resource default and
            // differs from the new one. This skips first runs that only ever held the default.
            // resetAlerts runs after commitAndClose, so its writes go out one at a time.
            if (!existingSeasonCurrent.equals(BuddyApplication.getAppContext().getString(R.string.season_current))
                && !existingSeasonCurrent.equals(seasonCurrent)) {
                setEbuddeValidUser(false);
                resetAlerts();

                BuddyUtils.showSeasonOrLoginDialog(true);
            }
        }

        // The expiry notice applies only when this build's version is at or below the server
        // minimum. It shows when the day count is between 1 and expirationNoticeDays inclusive,
        // with "s" added for more than one day.
        if (curDeviceAppVersion <= minAppVersion) {
            long elapsedDaysFromDate = BuddyUtils.elapsedDaysToDate(System.currentTimeMillis(), lastVersionExpirationDate);

            if ((elapsedDaysFromDate >= 1) && elapsedDaysFromDate <= expirationNoticeDays) {
                String expiresSoonTitle = BuddyApplication.getAppContext().getResources().getString(R.string.dialog_title_app_expires_soon);
                String expiresSoonMsg = String.format(BuddyApplication.getAppContext().getResources().getString(R.string.dialog_message_app_expires_soon),
                        elapsedDaysFromDate, (elapsedDaysFromDate > 1) ? "s" : "");

                BuddyUtils.showGeneralDialogNotification(expiresSoonTitle,  expiresSoonMsg, 201);
            }
        }
    }

    public void setRefreshNextLaunch(boolean flag) {
        putBoolean("flag_refresh_next_launch", flag);
    }

    /**
     * A missing key reads as false.
     */
    public boolean isFlagSet(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public int getIntOrZero(String key) {
        return getPrefs().getInt(key, 0);
    }

    /**
     * Must follow beginEdit. It ends the batch and writes every staged key in one blocking commit,
     * and editor is cleared so the next single write starts fresh.
     */
    public synchronized void commitAndClose() {
        editing = false;

        editor.commit();
        editor = null;
    }

    /**
     * Adds n rather than one. The read and the write share the counter lock, and analytics gets
     * the new total.
     */
    public void incrementSiteAlertCount(int n) {
        int siteAlertCount;

        synchronized ("") {
            siteAlertCount = getIntOrZero("key_pref_alerts_site_count") + n;
            commitInt("key_pref_alerts_site_count", siteAlertCount);
        }

        Analytics.setIntProperty("count_alert_site", siteAlertCount);
    }

    public synchronized void commitFloat(String key, float value) {
        ensureEditor();
        editor.putFloat(key, value);

        commitPendingEdits();
    }

    public synchronized void putInt(String key, int value) {
        ensureEditor();
        editor.putInt(key, value);

        applyPendingEdits();
    }

    public synchronized void commitLong(String key, long value) {
        ensureEditor();
        editor.putLong(key, value);

        commitPendingEdits();
    }

    public synchronized void putString(String key, String value) {
        ensureEditor();
        editor.putString(key, value);

        applyPendingEdits();
    }

    /**
     * Booleans are written with the blocking commit, unlike putInt and putString, which use apply.
     */
    public synchronized void putBoolean(String key, boolean value) {
        ensureEditor();
        editor.putBoolean(key, value);

        commitPendingEdits();
    }

    public void setEbuddeValidUser(boolean flag) {
        putBoolean("key_pref_ebudde_valid_user", flag);
        Analytics.setBooleanProperty("valid_ebudde_user", flag);
    }

    /**
     * Returns 0 when the key is unset.
     */
    public long getLong(String key) {
        return getPrefs().getLong(key, 0);
    }

    /**
     * Flow: split the new list and cut it to the authorized count, store the previous and new
     * strings, diff the old and new lists to update topic subscriptions and schedule cleanup,
     * refresh the cache, then for user edits start the server update. Returns the kept zips joined
     * with ", ".
     */
    public String processZipList(String zipListStr, boolean serverInitiated) {
        if (!serverInitiated) {
            BuddyUtils.runPlanBJobs();
        }

        ArrayList<String> newZipList = splitZipList(zipListStr);

        synchronized ("") {
            // This is the cached list object itself, not a copy, so every use of the old list has
            // to happen before the cache is cleared further down.
            ArrayList<String> oldZipList = getZipList();

            int maxZips = getMaxZips();
            // Keeps the first maxZips entries. For example, with the default of 8 and 10 zips
            // entered, the last 2 are dropped.
            if (newZipList.size() > maxZips) {
                ArrayList<String> truncatedList = new ArrayList<>();
                for (int i = 0; i < maxZips; i++) {
                    truncatedList.add(newZipList.get(i));
                }

                newZipList.clear();
                newZipList.addAll(truncatedList);
            }

            // Saving the previous string before the new one gives hasZipListChanged two stored
            // values to compare.
            String oldZipListStr = joinZips(oldZipList, false);
            commitString("key_pref_zip_list_no_spaces_previous", oldZipListStr);
            String newZipListStr = joinZips(newZipList, false);
            commitString("key_pref_zip_list_no_spaces", newZipListStr);
            String newZipListStrSpaced = joinZips(newZipList, true);
            commitString("key_pref_zip_list", newZipListStrSpaced);

            // Record milestones if zip list was set or changed by the server.
            if (serverInitiated) {
                Analytics.logTimestampedEvent("milestone_07a_ziplist_updated_by_server");
                Analytics.logTimestampedEvent("milestone_07_ziplist_updated");
                commitString("milestone_07a_ziplist_updated_by_server", BuddyUtils.getLocalNowTimestamp());
                commitString("milestone_07_ziplist_updated", BuddyUtils.getLocalNowTimestamp());
            }

            ArrayList<String> itemsAdded = new ArrayList<>(newZipList);
            itemsAdded.removeAll(oldZipList);
            // Splitting an empty string gives a single "" entry, so it is removed from the diff
            // and is not treated as a topic.
            itemsAdded.remove("");

            ArrayList<String> itemsRemoved = new ArrayList<>(oldZipList);
            itemsRemoved.removeAll(newZipList);
            itemsRemoved.remove("");

            // Reordering alone also counts as a change. "a,b" to "b,a" adds and removes nothing,
            // but the stored strings differ.
            boolean zipListChanged = itemsAdded.size() > 0 || itemsRemoved.size() > 0 || hasZipListChanged();

            for (int i = 0; i < itemsAdded.size(); i++) {
                FirebaseMessaging.getInstance().subscribeToTopic(itemsAdded.get(i));
            }

            for (int i = 0; i < itemsRemoved.size(); i++) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(itemsRemoved.get(i));
            }

            if (itemsRemoved.size() > 0) {
                // Clean up data of the removed zips.
                String removedZips = joinZips(itemsRemoved, false);
                ShiftSyncManager.scheduleCleanupDefault(removedZips);
            }

            // The list is updated in place so that callers holding the list from getZipList see
            // the new zips.
            zipList.clear();
            zipList.addAll(newZipList);

            // Only user edits are reported to the server, and only when a UUID exists and no login
            // is pending. The ziplist milestone is cleared so it can be written again when the
            // update completes.
            if (!serverInitiated && zipListChanged &&
                !TextUtils.isEmpty(getUuid()) && !isFlagSet("flag_ebudde_login_pending")) {
                putBoolean("flag_update_ziplist_pending", true);

                commitString("milestone_07_ziplist_updated", null);
                ServerApi.startJob("update_ziplist");

                if (itemsAdded.size() > 0) {
                    if (BuddyUtils.shouldRetryPing()) {
                        BuddyUtils.showPowerSaveWarning();
                    } else {
                        BuddyUtils.reportDataDownloadStatus(0);
                    }
                }
            }

            // Listeners get both the old and the new comma-joined strings.
            if (hasZipListChanged()) {
                Intent intent = new Intent("in_app_communication");
                intent.putExtra("in_app_communication", "zip_list_updated");
                intent.putExtra("old_zip_list", oldZipListStr);
                intent.putExtra("new_zip_list", newZipListStr);
                LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
            }
        }

        return joinZips(newZipList, true);
    }

    /**
     * The new count is always stored. The device-info job starts only when the value actually
     * changes.
     */
    public void setAuthorizedZipCount(int newZipCount) {
        int oldZipCount;

        synchronized ("") {
            oldZipCount = getIntOrZero("key_pref_num_authorized_zips");
            commitInt("key_pref_num_authorized_zips", newZipCount);
        }

        if (newZipCount != oldZipCount) {
            ServerApi.startJob("update_device_info");
        }
    }

    public synchronized void commitInt(String key, int value) {
        ensureEditor();
        editor.putInt(key, value);

        commitPendingEdits();
    }

    public synchronized void commitString(String key, String value) {
        ensureEditor();
        editor.putString(key, value);

        commitPendingEdits();
    }

    /**
     * Compares the two strings processZipList stored most recently, so the order of the zips
     * matters as well as which zips are present.
     */
    public boolean hasZipListChanged() {
        String oldZipListStr = getString("key_pref_zip_list_no_spaces_previous", "");
        String curZipListStr = getString("key_pref_zip_list_no_spaces", "");

        return !oldZipListStr.equals(curZipListStr);
    }

    /**
     * Lists each stored key as "key = value", sorted as text, after leading lines for the instance
     * ID and the token.
     */
    public String dumpPrefs() {
        ArrayList<String> prefDump = new ArrayList<>();
        Map<String, ?> pref = getPrefs().getAll();

        for (Map.Entry<String, ?> s : pref.entrySet()) {
            prefDump.add(s.getKey() + " = " + s.getValue());
        }

        String[] toSort = prefDump.toArray(new String[0]);
        Arrays.sort(toSort);

        StringBuilder prefDumpStr = new StringBuilder();

        prefDumpStr.append("instance = ");
        prefDumpStr.append(getInstanceId());
        prefDumpStr.append("\n");
        prefDumpStr.append("token = ");
        prefDumpStr.append(getToken());
        prefDumpStr.append("\n");

        for (String p : toSort) {
            prefDumpStr.append(p);
            prefDumpStr.append("\n");
        }

        return prefDumpStr.toString();
    }

    public String getStringOrNull(String key) {
        return getPrefs().getString(key, null);
    }

    /**
     * The read and write here are not under the shared lock. A broadcast goes out only when the
     * stored order actually changes.
     */
    public void setSortOrder(int newSortOrder) {
        int oldSortOrder = getIntOrZero("key_pref_sort_order");
        commitInt("key_pref_sort_order", newSortOrder);

        if (newSortOrder != oldSortOrder) {
            Intent intent = new Intent("in_app_communication");
            intent.putExtra("in_app_communication", "sort_order_changed");
            LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Uses ", " as the separator when the text contains it and "," otherwise, so "12345, 67890"
     * and "12345,67890" both give the same two zips.
     */
    public ArrayList<String> splitZipList(String zipListStr) {
        String sep = (!zipListStr.contains(", ")) ?
                "," : ", ";

        return new ArrayList<>(Arrays.asList(zipListStr.split(sep)));
    }

    /**
     * Replaces the shared editor and holds back flushes until commitAndClose. Callers wrap the
     * pair in the shared lock so that another thread's batch cannot swap the editor midway.
     */
    public synchronized void beginEdit() {
        editing = true;
        editor = getPrefs().edit();
    }

    public void setCouncilSaleEnd(String newClosestSaleEndDate) {
        commitString("key_pref_app_council_sale_end", newClosestSaleEndDate);
    }

    /**
     * Returns a new array built from the cached list, so changing the array does not change the
     * cache.
     */
    public String[] getZipArray() {
        ArrayList<String> zipList = getZipList();
        return (null != zipList) ? zipList.toArray(new String[0]) : new String[0];
    }

    /**
     * Defaults to 8 when the server has not set an authorized count.
     */
    public int getMaxZips() {
        return getInt("key_pref_num_authorized_zips", 8);
    }

    public void setInstanceId(String instanceId) {
        commitString("key_pref_instance_id", instanceId);
    }

    public String getCouncilName() {
        return getString("key_pref_affiliation_council_name",
                BuddyApplication.getAppContext().getString(R.string.your_council));
    }

    public void setInstanceIdOld(String instanceId) {
        commitString("key_pref_instance_id_old", instanceId);
    }

    public String getCouncilSaleEnd() {
        return getString("key_pref_app_council_sale_end", "2020-05-31 23:59:59");
    }

    public void setTokenOld(String token) {
        commitString("key_pref_token_old", token);
    }

    public String getSeasonCurrent() {
        return getString("key_pref_app_season_current",
                BuddyApplication.getAppContext().getString(R.string.season_current));
    }

    public void setToken(String token) {
        commitString("key_pref_token", token);
    }

    public int getZipCount() {
        ArrayList<String> zipList = getZipList();
        return (null != zipList) ? zipList.size() : 0;
    }

    /**
     * The old UUID is read and replaced under the lock. The topics then move only when the value
     * changes: the old one is dropped if it was non-empty, and the new one is joined if it is
     * non-empty.
     */
    public void setUuid(String newUuid) {
        String oldUuid;

        synchronized ("") {
            oldUuid = getString("key_pref_uuid", "");
            commitString("key_pref_uuid", newUuid);
        }

        if (!TextUtils.isEmpty(oldUuid) && !oldUuid.equals(newUuid)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(oldUuid);
        }

        if (!TextUtils.isEmpty(newUuid) && !oldUuid.equals(newUuid)) {
            FirebaseMessaging.getInstance().subscribeToTopic(newUuid);
        }

        Analytics.setUserId(newUuid);
    }

    public String getEbuddeLaunchUrl() {
        return getString("key_pref_ebudde_launch_url", "https://ebudde.littlebrownie.com");
    }

    /**
     * A change from one non-empty username to another counts as a new user. It records the
     * milestone, clears the credentials milestone, keeps the old name, schedules a data cleanup
     * and requests version info.
     */
    public void setUsername(String newUsername) {
        boolean userRecreated;
        String oldUsername;

        synchronized ("") {
            oldUsername = getString("key_pref_username", "");
            commitString("key_pref_username", newUsername);
        }

        userRecreated = !TextUtils.isEmpty(oldUsername) && !newUsername.equals(oldUsername);

        if (userRecreated) {
            Analytics.logTimestampedEvent("milestone_05b_user_recreated");
            commitString("milestone_05b_user_recreated", BuddyUtils.getLocalNowTimestamp());
            commitString("milestone_05a_credentials_updated", null);

            commitString("key_pref_username_old", oldUsername);
            ShiftSyncManager.scheduleCleanupDefault();

            ServerApi.startJob("get_version_info");
        }

        // The demo check runs after the new username is stored, so it compares against the new
        // name.
        if (isDemoAccount()) {
            Bundle params = new Bundle();
            params.putString("demo_instance", getInstanceId());
            params.putString("demo_uuid", getStringOrNull("key_pref_uuid"));
            params.putInt("demo_version_app", 48);
            Analytics.logTimestampedBundleEvent("milestone_04a_demo_account_used", params);
            FirebaseMessaging.getInstance().subscribeToTopic("demo");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("demo");
        }
    }

    public String getInstanceId() {
        return getString("key_pref_instance_id", "");
    }

    public String getSeasonLast() {
        return getString("key_pref_app_season_last",
                BuddyApplication.getAppContext().getString(R.string.season_last));
    }

    public int getNumLaunches() {
        return getInt("key_pref_num_launches", 0);
    }

    public String getSeasonNext() {
        return getString("key_pref_app_season_next",
                BuddyApplication.getAppContext().getString(R.string.season_next));
    }

    /**
     * Expects the stored value to be a decimal integer string. Integer.parseInt throws
     * NumberFormatException otherwise, including when the key is unset.
     */
    public int getRecentCutoff() {
        return Integer.parseInt(getStringOrNull("key_pref_recent_cutoff"));
    }

    public String getInstanceIdOld() {
        return getString("key_pref_instance_id_old", "");
    }

    public String getTokenOld() {
        return getString("key_pref_token_old", "");
    }

    /**
     * Maps the stored sort order to an ORDER BY column list. Order 1 sorts by business, order 2
     * puts the newest created entries first, and 0 or any other value sorts by shift date and
     * start time.
     */
    public String getSortOrderClause() {
        String sortOrderClause;
        switch (getSortOrder()) {
            case 1:
                sortOrderClause = "business,address,shift_date,shift_start,door";
                break;

            case 2:
                sortOrderClause = "created DESC,shift_date,shift_start,business,address,door";
                break;

            case 0:
            default:
                sortOrderClause = "shift_date,shift_start,business,address,door";
                break;
        }

        return sortOrderClause;
    }

    public String getReferralCampaign() {
        return getStringOrNull("referral_campaign");
    }

    public String getReferralContent() {
        return getStringOrNull("referral_content");
    }

    public String getReferralMedium() {
        return getStringOrNull("referral_medium");
    }

    public String getReferralSource() {
        return getStringOrNull("referral_source");
    }

    public int getSortOrder() {
        return getInt("key_pref_sort_order", 0);
    }

    public String getToken() {
        return getString("key_pref_token", "");
    }
}

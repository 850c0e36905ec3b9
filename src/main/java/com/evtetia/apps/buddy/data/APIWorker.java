/*
 * Runs a single server job in the background, chosen by the "server_action" input string, and
 * calls the matching ServerApi method. Each branch records its outcome in AppPreferences and
 * Analytics, often saving a milestone timestamp when it succeeds. Most branches first wait when a
 * positive "delay" input is given. The login branches can queue more jobs through
 * ServerApi.startJob, such as update_ziplist and refresh_zips, so one job can lead to others.
 * After the switch, a local "server_job_completed" broadcast carries the action, success flag and
 * result bundle, and some failed actions return retry.
 */
package com.evtetia.apps.buddy.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.R;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.firebase.messaging.FirebaseMessaging;

public class APIWorker extends Worker {

    /**
     * Shared preference store that every branch reads and writes. Flags and milestones set here
     * are read by later runs of this worker.
     */
    private AppPreferences prefs = AppPreferences.getInstance();

    public APIWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Result doWork() {

        // Tags this thread's network traffic with the same value on every API level. Only the
        // method used differs by version.
        if (BuddyUtils.isOreoOrLater()) {
            TrafficStats.getAndSetThreadStatsTag(123);
        } else {
            TrafficStats.setThreadStatsTag(123);
        }

        boolean success = false;
        Data inputData = getInputData();

        // Stays an empty bundle for branches that never assign it, such as ping or refresh_user.
        // For those branches the completion broadcast carries an empty "job_details".
        Bundle jobResult = new Bundle();

        String server_action = inputData.getString("server_action");
        // A missing action fails at once, with no broadcast and no retry.
        if (server_action == null) {
            return Result.failure();
        }

        // An unrecognised action matches no case. It leaves success false, is not retried, still
        // broadcasts completion and returns success.
        switch (server_action) {
            case "get_version_info": {
                // The default of 0 skips the wait. Only a positive value calls randomDelay.
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                jobResult = ServerApi.getVersionInfo();
                // Any non-empty response bundle counts as success.
                success = (!jobResult.isEmpty());
                Analytics.logResultEvent("job_get_version_info", success);
                if (success) {
                    String currentMilestone = "milestone_03_version_info_retrieved";
                    Analytics.logTimestampedEvent(currentMilestone);
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    // Keys missing from the response are saved with these defaults, mostly "0" or
                    // "".
                    prefs.saveAppInfo(jobResult.getString("curversion", "0"), jobResult.getString("minversion", "0"), jobResult.getString("versionexpirations", "{\"0\":\"2021-06-01 00:00:00\"}"), jobResult.getString("checkversiondays", "0"), jobResult.getString("checkversionlaunches", "0"), jobResult.getString("startexpirationnotice", "0"), jobResult.getString("time", "0"), jobResult.getString("demoaccount", ""), jobResult.getString("vacationend", ""), jobResult.getString("councilsaleend", ""), jobResult.getString("seasons",""), jobResult.getString("ebuddeinfo",""));
                }
                break;
            }
            case "create_device": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                jobResult = ServerApi.createDevice();
                success = (!jobResult.isEmpty());
                Analytics.logResultEvent("job_create_device", success);
                if (success) {
                    String currentMilestone = "milestone_01_device_created";
                    Analytics.logTimestampedEvent(currentMilestone);
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    prefs.putString("key_pref_ip_country", jobResult.getString("ipcountry", ""));
                    // An old token still being stored means the device existed before. The
                    // recreation milestone is logged and the old id and token are cleared, so it
                    // fires only once per recreation.
                    if (!TextUtils.isEmpty(prefs.getTokenOld())) {
                        String recreated = "milestone_01a_device_recreated";
                        Analytics.logTimestampedEvent(recreated);
                        prefs.putString(recreated, BuddyUtils.getLocalNowTimestamp());
                        prefs.putString("key_pref_instance_id_old", null);
                        prefs.putString("key_pref_token_old", null);
                    }
                }
                break;
            }
            case "update_launches": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                jobResult = ServerApi.updateLaunches();
                success = (!jobResult.isEmpty());
                Analytics.logResultEvent("job_update_launches", success);
                if (success) {
                    // A missing "appvalidity" defaults to true, so only an explicit false from the
                    // server can invalidate the user.
                    boolean appValidity = jobResult.getBoolean("appvalidity", true);
                    String ebuddeSeason = jobResult.getString("ebuddeseason", null);
                    // Acts only when the stored flag is still valid. Later runs that again report
                    // invalid do nothing, because the flag is already false.
                    if (!appValidity && prefs.isEbuddeValidUser()) {
                        prefs.setEbuddeValidUser(false);
                        String currentSeason = prefs.getSeasonCurrent();
                        // Seasons are compared by their first four characters
                        if (!TextUtils.isEmpty(ebuddeSeason)
                                && !currentSeason.equals(BuddyApplication.getAppContext().getString(R.string.season_current))
                                && !currentSeason.substring(0, 4).equals(ebuddeSeason.substring(0, 4))) {
                            // This flag is cleared by a successful update_ziplist and read by the
                            // login branches when deciding whether to fetch the zip list again.
                            prefs.putBoolean("flag_season_change_pending", true);
                        }
                        BuddyUtils.showSeasonOrLoginDialog(true);
                    }
                }
                break;
            }
            case "update_device_info": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                // Returns a boolean directly, so jobResult stays empty for this action.
                success = ServerApi.updateDeviceInfo();
                Analytics.logResultEvent("job_update_device_info", success);
                if (success) {
                    String currentMilestone = "milestone_02_device_info_updated";
                    Analytics.logTimestampedEvent(currentMilestone);
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                }
                break;
            }
            case "update_ziplist": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                jobResult = ServerApi.updateZiplist();
                String json = jobResult.getString("json");
                String zips = jobResult.getString("ziplist");
                // Success depends only on a non-null json. An empty zip list can still succeed.
                success = (json != null);
                Analytics.logResultEvent("job_update_ziplist", success);
                // Download status: 1 = data received, 2 = request failed, 3 = no data
                int reported_download_status;
                if (success) {
                    String currentMilestone = "milestone_07_ziplist_updated";
                    Analytics.logTimestampedEvent(currentMilestone);
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    currentMilestone = "milestone_09_data_received";
                    Analytics.logTimestampedEvent(currentMilestone);
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    // Successful data resolves any season change that was pending, so the flag is
                    // removed.
                    if (prefs.isFlagSet("flag_season_change_pending")) {
                        prefs.putString("flag_season_change_pending", null);
                    }
                    // Example: if zips is non-empty and json is "", shifts are still replaced but
                    // status 3 is reported. If json is non-empty, status 1 is reported.
                    if (!TextUtils.isEmpty(zips)) {
                        ShiftSyncManager.replaceShiftsFromJson(zips, json);
                        if (BuddyApplication.isSyncActive()) {
                            reported_download_status = TextUtils.isEmpty(json) ? 3 : 1;
                            BuddyUtils.reportDataDownloadStatus(reported_download_status);
                        }
                    } else {
                        reported_download_status = 3;
                        if (BuddyApplication.isSyncActive()) {
                            BuddyUtils.reportDataDownloadStatus(reported_download_status);
                        }
                    }
                } else {
                    if (BuddyApplication.isSyncActive()) {
                        reported_download_status = 2;
                        BuddyUtils.reportDataDownloadStatus(reported_download_status);
                    }
                }
                // Cleared on both success and failure. A retry, if any, is decided after the
                // switch.
                prefs.putString("flag_update_ziplist_pending", null);
                break;
            }
            case "refresh_zips": {
                success = false;
                String zips = inputData.getString("ziplist");
                // Falls back to the stored zip list when the job was queued without one.
                if (zips == null) { zips = prefs.getString("key_pref_zip_list_no_spaces", ""); }
                // With no zip list at all, no request or analytics event happens and success stays
                // false. A valid user therefore gets a retry.
                if (!TextUtils.isEmpty(zips)) {
                    int new_count = inputData.getInt("new_count", 0);

                    int delay = inputData.getInt("delay", 0);
                    if (delay > 0) { BuddyUtils.randomDelay(delay); }

                    String json = ServerApi.refreshZips(zips);
                    success = (json != null);
                    Analytics.logResultEvent("job_refresh_zips", success);

                    if (success) {
                        String currentMilestone = "milestone_09_data_received";
                        Analytics.logTimestampedEvent(currentMilestone);
                        prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                        // New site alerts are shown only for a positive "new_count" input, which
                        // defaults to 0.
                        ShiftSyncManager.replaceShiftsFromJson(zips, json);
                        if (new_count > 0) {
                            BuddyUtils.showNewSiteAlert(zips, new_count);
                        }
                    }
                }
                break;
            }
            case "refresh_user": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                final String json = ServerApi.refreshUser();
                success = (json != null);
                Analytics.logResultEvent("job_refresh_user", success);
                if (success) {
                    String currentMilestone = "milestone_09_data_received";
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    Analytics.logTimestampedEvent(currentMilestone);
                    // The stored zip list may be null here.
                    ShiftSyncManager.replaceShiftsFromJson(prefs.getStringOrNull("key_pref_zip_list_no_spaces"), json);
                    if (BuddyApplication.isFullScreenShown()) {
                        // Success is already true in this branch, so the status depends only on
                        // the json: an empty json gives 3, otherwise 1.
                        int sync_status = (success && !TextUtils.isEmpty(json)) ? 1 : 3;
                        BuddyUtils.broadcastRefreshUserStatus(sync_status);
                    }
                } else {
                    if (BuddyApplication.isFullScreenShown()) {
                        BuddyUtils.broadcastRefreshUserStatus(2);
                   }
                }
                break;
            }
            case "get_affiliation": {
                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                jobResult = ServerApi.getAffiliation();
                final String council = jobResult.getString("council", "");
                final String councilId = jobResult.getString("councilid", "");
                final String troop = jobResult.getString("troop", "");
                // The council, council id and troop must all be non-empty to count as success and
                // be saved.
                success = (!TextUtils.isEmpty(council) && !TextUtils.isEmpty(councilId) && !TextUtils.isEmpty(troop));
                Analytics.logResultEvent("job_get_affiliation", success);
                if (success) {
                    prefs.saveAffiliation(council, councilId, troop);
                }
                break;
            }
            case "dump_prefs": {
                final String instanceId = prefs.getInstanceId();
                String prefsJson = inputData.getString("prefs");
                // Prefers prefs passed in the job input, then a fresh dump. The literal "NO_PREFS"
                // is sent only when both are null.
                if (prefsJson == null) { prefsJson = prefs.dumpPrefs(); }
                if (prefsJson == null) { prefsJson = "NO_PREFS"; }
                final String suffix = inputData.getString("suffix");

                int delay = inputData.getInt("delay", 0);
                if (delay > 0) { BuddyUtils.randomDelay(delay); }

                success = ServerApi.sendPrefs(instanceId, prefsJson, suffix);
                Analytics.logResultEvent("job_dump_prefs", success);
                break;
            }
            // Never waits and is never retried. The started marker is cleared and the completion
            // time is saved in UTC.
            case "ping": {
                success = ServerApi.ping();
                Analytics.logResultEvent("job_ping", success);
                prefs.putString("ping_job_completed", BuddyUtils.getUtcNowTimestamp());
                prefs.putString("ping_job_started", null);
                break;
            }
            case "ebudde_login": {
                String username = inputData.getString("username");
                if (username == null) {
                    username = "";
                }
                // The hash and the encoded form are computed only for a non-empty username.
                // Otherwise both are sent as "".
                String unhash = (!TextUtils.isEmpty(username) ? BuddyUtils.sha1Hex(username) : "");
                String key = (!TextUtils.isEmpty(username) ? BuddyUtils.encodeEmailWithSuffix(username) : "");
                String password = inputData.getString("password");

                jobResult = ServerApi.ebuddeLogin(unhash, key, password);

                // A response without "job_result" is treated as "ebudde_login_error".
                String job_result = jobResult.getString("job_result", "ebudde_login_error");
                String next_action = jobResult.getString("server_action");
                String uuid = jobResult.getString("uuid");
                // Login counts as success only with the success code, a next action and a uuid.
                success = "ebudde_login_success".equals(job_result) && !TextUtils.isEmpty(next_action) && !TextUtils.isEmpty(uuid);
                Analytics.logResultEvent("job_ebudde_login", success);
                if (success) {
                    String currentMilestone = "milestone_04_login_success";
                    Analytics.logTimestampedEvent(currentMilestone);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("pending_ebudde");
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    prefs.setUsername(username);
                    prefs.setEbuddeValidUser(true);
                    prefs.setUuid(uuid);
                    prefs.saveAffiliation(jobResult.getString("council"), jobResult.getString("councilid"), jobResult.getString("troop"));
                    prefs.setCouncilSaleEnd(jobResult.getString("councilsaleend", "2020-05-31 23:59:59"));
                    // For a new user with a stored zip list, the ziplist milestone is cleared so
                    // it no longer shows as done. update_ziplist is then queued and status 0 is
                    // reported.
                    if ("create_user".equals(next_action)) {
                        currentMilestone = "milestone_05_user_created";
                        Analytics.logTimestampedEvent(currentMilestone);
                        prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                        if (!TextUtils.isEmpty(prefs.getString("key_pref_zip_list_no_spaces", ""))) {
                            prefs.putBoolean("flag_update_ziplist_pending", true);
                            prefs.putString("milestone_07_ziplist_updated", null);
                            ServerApi.startJob("update_ziplist");
                            BuddyUtils.reportDataDownloadStatus(0);
                        }
                    } else if ("update_credentials".equals(next_action)) {
                        currentMilestone = "milestone_05a_credentials_updated";
                        Analytics.logTimestampedEvent(currentMilestone);
                        prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                        String zips = jobResult.getString("ziplist", "");
                        if (!TextUtils.isEmpty(zips)) {
                            String oldZipList = prefs.getString("key_pref_zip_list_no_spaces", "");
                            prefs.processZipList(zips, true);
                            String seasonInZipList = jobResult.getString("ziplistseason");
                            // Fetches again when the zip list changed, a season change is pending,
                            // or the list's season differs from the current one. Example: an old
                            // list "12345" and a new list "12345,67890" trigger update_ziplist.
                            if (!zips.equals(oldZipList) || prefs.isFlagSet("flag_season_change_pending") || !prefs.getSeasonCurrent().equals(seasonInZipList)) {
                                prefs.putBoolean("flag_update_ziplist_pending", true);
                                prefs.putString("milestone_07_ziplist_updated", null);
                                ServerApi.startJob("update_ziplist");
                            }
                            // Queued whenever the server returned a non-empty zip list, whether or
                            // not update_ziplist was also queued.
                            ServerApi.startJob("refresh_zips");
                        } else {
                            // Queues update_ziplist only when no successful zip list update is
                            // recorded yet and a zip list is stored.
                            if (TextUtils.isEmpty(prefs.getStringOrNull("milestone_07_ziplist_updated")) && !TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                                prefs.putBoolean("flag_update_ziplist_pending", true);
                                ServerApi.startJob("update_ziplist");
                                BuddyUtils.reportDataDownloadStatus(0);
                            }
                        }
                    }
                } else {
                    // Only invalid-credential and locked-account results mark the user invalid.
                    // Other errors leave the flag as it was.
                    if ("ebudde_login_invalid".equals(job_result) || "ebudde_login_account_locked".equals(job_result)) {
                        prefs.setEbuddeValidUser(false);
                    }
                }

                // The pending login flag is cleared whatever the outcome.
                prefs.putString("flag_ebudde_login_pending", null);

                // This login-specific broadcast is sent in addition to the generic completion
                // broadcast after the switch.
                Intent intent = new Intent("in_app_communication");
                intent.putExtra("in_app_communication", "ebudde_login");
                intent.putExtra("job_result", job_result);
                LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
                break;
            }
            // Same flow as ebudde_login, with a few differences. The hash and encoded email come
            // straight from the input, and the username is saved after decoding the email. It
            // saves no council sale end, reports no download status and sends no login broadcast.
            case "ebudde_login_from_server": {
                String unhash = inputData.getString("unhash");
                String email = inputData.getString("username");
                String password = inputData.getString("password");

                jobResult = ServerApi.ebuddeLogin(unhash, email, password);

                String job_result = jobResult.getString("job_result", "ebudde_login_error");
                String next_action = jobResult.getString("server_action");
                String uuid = jobResult.getString("uuid");
                success = "ebudde_login_success".equals(job_result) && !TextUtils.isEmpty(next_action) && !TextUtils.isEmpty(uuid);
                Analytics.logResultEvent("job_ebudde_login_by_server", success);
                if (success) {
                    String currentMilestone = "milestone_04_login_success";
                    Analytics.logTimestampedEvent(currentMilestone);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("pending_ebudde");
                    prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                    prefs.setUsername(BuddyUtils.decodeEmailAddress(email));
                    prefs.setEbuddeValidUser(true);
                    prefs.setUuid(uuid);
                    prefs.saveAffiliation(jobResult.getString("council"), jobResult.getString("councilid"), jobResult.getString("troop"));
                    if ("create_user".equals(next_action)) {
                        currentMilestone = "milestone_05_user_created";
                        Analytics.logTimestampedEvent(currentMilestone);
                        prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                        if (!TextUtils.isEmpty(prefs.getString("key_pref_zip_list_no_spaces", ""))) {
                            prefs.putBoolean("flag_update_ziplist_pending", true);
                            prefs.putString("milestone_07_ziplist_updated", null);
                            ServerApi.startJob("update_ziplist");
                        }
                    } else if ("update_credentials".equals(next_action)) {
                        currentMilestone = "milestone_05a_credentials_updated";
                        Analytics.logTimestampedEvent(currentMilestone);
                        prefs.putString(currentMilestone, BuddyUtils.getLocalNowTimestamp());
                        String zips = jobResult.getString("ziplist", "");
                        if (!TextUtils.isEmpty(zips)) {
                            String oldZipList = prefs.getString("key_pref_zip_list_no_spaces", "");
                            prefs.processZipList(zips, true);
                            String seasonInZipList = jobResult.getString("ziplistseason");
                            if (!zips.equals(oldZipList) || prefs.isFlagSet("flag_season_change_pending") || !prefs.getSeasonCurrent().equals(seasonInZipList)) {
                                prefs.putBoolean("flag_update_ziplist_pending", true);
                                prefs.putString("milestone_07_ziplist_updated", null);
                                ServerApi.startJob("update_ziplist");
                            }
                            ServerApi.startJob("refresh_zips");
                        } else {
                            // Unlike ebudde_login, it queues update_ziplist whenever a zip list is
                            // stored, even if a zip list update was already recorded.
                            if (!TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                                prefs.putBoolean("flag_update_ziplist_pending", true);
                                prefs.putString("milestone_07_ziplist_updated", null);
                                ServerApi.startJob("update_ziplist");
                            }
                        }
                    }
                } else {
                    if ("ebudde_login_invalid".equals(job_result) || "ebudde_login_account_locked".equals(job_result)) {
                        prefs.setEbuddeValidUser(false);
                    }
                }

                prefs.putString("flag_ebudde_login_pending", null);

                break;
            }
        }

        // Only these failed actions are retried. Ping, both logins, refresh_user and
        // update_launches are never retried, and refresh_zips is retried only for a valid user.
        boolean shouldRetryJob = (!success && (server_action.equals("create_device")
                        || server_action.equals("get_version_info")
                        || server_action.equals("update_device_info")
                        || server_action.equals("update_ziplist")
                        || server_action.equals("get_affiliation")
                        || (server_action.equals("refresh_zips") && prefs.isEbuddeValidUser())
                        || server_action.equals("dump_prefs")));

        // Sent before the retry decision is returned, so listeners see every attempt, including
        // failed ones that will be retried.
        Intent intent = new Intent("in_app_communication");
        intent.putExtra("in_app_communication", "server_job_completed");
        intent.putExtra("server_action", server_action);
        intent.putExtra("job_is_success", success);
        intent.putExtra("job_details", jobResult);
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);

        if (shouldRetryJob) {
            return Result.retry();
        }

        return Result.success();
    }

}

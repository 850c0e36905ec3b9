/*
 * Shows the new shifts created within a recent cutoff window for the user's saved ZIP codes, and a
 * message chosen by account, sale dates and alert state when there are none. onCreate gets
 * preferences and a loader manager scoped to the fragment. onCreateView builds the list,
 * pull-to-refresh and a local broadcast receiver. onResume builds the default empty text and
 * starts the loader, and onPause destroys it. onCreateLoader queries the shift provider, and
 * onLoadFinished fills the adapter and picks the empty text; the receiver changes flags or text
 * and restarts the loader so that step runs again.
 */
package com.evtetia.apps.buddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by the "app_version_expired" broadcast; a swipe then only shows the sign-in message.
     * Saved and restored through the instance state bundle.
     */
    private boolean appExpired = false;
    /**
     * Once set, a screen opened from an alert stops using its newest-first presort and uses the
     * preference sort order instead.
     */
    private boolean sortOrderChanged = false;
    /**
     * Self reference so the inner receiver can pass this fragment as the loader callbacks to
     * restartLoader.
     */
    private RecentFragment fragment;
    private RecentReceiver receiver;
    /**
     * Text for an empty result, written by onResume, the receiver and onLoadFinished; it reaches
     * the screen either in onLoadFinished or directly in the broadcast cases that set emptyView.
     */
    private String emptyMessage;
    /**
     * The host activity's launch intent, captured in onActivityCreated; the alert getters read its
     * extras and fall back to "" or -1 while it is null.
     */
    private Intent alertIntent;
    private LoaderManager loaderManager;
    private AppPreferences prefs;
    private ZipCursorAdapter adapter;

    private class RecentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Cases that break fall through to the restartLoader call at the end, and cases that
            // return leave the current list alone. A switch on a String needs the extra to be
            // present, since a null value throws NullPointerException.
            switch (intent.getStringExtra("in_app_communication")) {

                case "app_version_expired": {
                    // Only records the flag and returns without reloading; the swipe handler reads
                    // it.
                    appExpired = true;
                    return;
                }

                // getActivity() is null once the fragment is detached, so the tab refresh is
                // skipped then; the cast expects the host to be MainActivity.
                case "zip_list_updated": {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).refreshTabs();
                    break;
                }

                // Rebuilds the default empty text with the current cutoff, then reloads so
                // onLoadFinished can show it.
                case "sync_ziplist": {
                    emptyMessage = String.format(
                        BuddyApplication.getAppContext().getString(R.string.message_empty_recents),
                        getCutoffText()
                    );
                    break;
                }

                // Reloads so onCreateLoader drops the alert presort and uses the preference order.
                case "sort_order_changed": {
                    sortOrderChanged = true;
                    break;
                }

                case "server_job_completed": {
                    String serverAction = intent.getStringExtra("server_action");
                    intent.getBooleanExtra("job_is_success", false);

                    // Only login job results matter here; any other server action returns without
                    // a reload.
                    if (!"ebudde_login".equals(serverAction)) {
                        return;
                    }

                    Bundle jobDetails = intent.getBundleExtra("job_details");

                    // The job_details bundle must be present. A login that delivered no ZIP list
                    // returns; one that did refreshes the tabs and reloads.
                    String ziplist = jobDetails.getString("ziplist");
                    if (TextUtils.isEmpty(ziplist)) {
                        return;
                    }

                    if (getActivity() != null)
                        ((MainActivity) getActivity()).refreshTabs();

                    break;
                }

                case "data_downloading": {

                    int dataStatus = intent.getIntExtra("data_status", -1);

                    // Checked before the status code: when shouldRetryPing() is true the spinner
                    // stops and the centered server error is shown, whatever data_status holds,
                    // with no reload.
                    if (BuddyUtils.shouldRetryPing()) {

                        swipeRefresh.setRefreshing(false);
                        emptyMessage = BuddyApplication
                                .getAppContext()
                                .getString(R.string.message_empty_screen_server_error);
                        emptyView.setGravity(Gravity.CENTER);
                        emptyView.setText(emptyMessage);

                        return;
                    }

                    // Code 0 shows the spinner and waits; 1 and 3 stop it, reset the default empty
                    // text and reload; 2 and 5 stop it and show the server error without
                    // reloading; any other value, including -1 for a missing extra, is ignored.
                    switch (dataStatus) {

                        case 0: {
                            swipeRefresh.setRefreshing(true);
                            return;
                        }

                        case 1:
                        case 3: {
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = String.format(BuddyApplication.getAppContext()
                                    .getString(R.string.message_empty_recents), getCutoffText());
                            break;
                        }

                        case 2:
                        case 5: {
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = BuddyApplication
                                    .getAppContext()
                                    .getString(R.string.message_empty_screen_server_error);
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setText(emptyMessage);
                            return;
                        }

                        default:
                            return;
                    }

                    break;
                }

                case "data_refreshing": {

                    int dataStatus = intent.getIntExtra("data_status", -1);

                    // Same codes as for downloading, but no case here breaks, so this broadcast
                    // never restarts the loader; only 1 and 3 change the text, to the
                    // still-downloading form.
                    switch (dataStatus) {

                        case 0: {
                            swipeRefresh.setRefreshing(true);
                            return;
                        }

                        case 1:
                        case 3: {

                            swipeRefresh.setRefreshing(false);
                            emptyMessage = buildStillDownloadingMessage();
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setText(emptyMessage);
                            return;
                        }

                        case 2:
                        case 5: {
                            swipeRefresh.setRefreshing(false);
                            return;
                        }

                        default:
                            return;
                    }
                }

                default:
                    return;
            }

            // Reload the list with the updated state
            loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(0), null, fragment);
        }
    }

    /**
     * True only when the activity was opened with fbcm_action "alert"; it selects the newest-first
     * order and the "got away" empty messages.
     */
    private boolean isAlertAction() {

        return alertIntent != null && "alert".equals(alertIntent.getStringExtra("fbcm_action"));
    }

    private String getAlertTimeString() {

        return alertIntent != null ? alertIntent.getStringExtra("alert_time_string") : "";
    }

    private int getAlertCount() {

        return alertIntent != null ? alertIntent.getIntExtra("alert_count", -1) : -1;
    }

    /**
     * onLoadFinished subtracts this from SystemClock.elapsedRealtime(), so the elapsed minutes
     * only make sense if the sender used the same clock; -1 when there is no intent or extra.
     */
    private long getAlertTimestamp() {

        return alertIntent != null ? alertIntent.getLongExtra("alert_timestamp", -1) : -1;
    }

    /**
     * Turns the cutoff preference, stored as a string of minutes, into text for the empty
     * messages. For 120, hours is 2 and the text is "2 hours"; for 60, hours is 1 and the text is
     * "hour". parseInt throws NumberFormatException if the preference is missing or not numeric.
     */
    private String getCutoffText() {

        int cutoffMinutes = Integer.parseInt(prefs.getStringOrNull("key_pref_recent_cutoff"));
        int hours = cutoffMinutes / 60;

        return (hours > 1 ? hours + " " : "") +
                "hour" + ((cutoffMinutes > 60) ? "s" : "");
    }

    /**
     * Picks the default empty text by where now falls against the sale end: within the 14 days
     * after it, the post-sale text with the council name; from then until the vacation end, the
     * vacation text with the next season; otherwise the cutoff text. The checks compare timestamp
     * strings with compareTo, so all of them must share a format that sorts in time order.
     */
    private String buildEmptyMessage() {

        String seasonEnd = prefs.getCouncilSaleEnd();
        String postSaleEndDate = BuddyUtils.shiftDateByDays(seasonEnd, 14);

        if ((BuddyUtils.getLocalNowTimestamp().compareTo(seasonEnd) > 0) &&
                (BuddyUtils.getLocalNowTimestamp().compareTo(postSaleEndDate) < 0)) {

            return String.format(
                BuddyApplication
                    .getAppContext()
                    .getString(R.string.message_no_sites_available_post_sale),
                prefs.getCouncilName()
            );

        } else if ((BuddyUtils.getLocalNowTimestamp().compareTo(postSaleEndDate) >= 0) &&
                    (BuddyUtils.getLocalNowTimestamp().compareTo(prefs.getAppVacationEnd()) < 0)) {

                return String.format(
                    BuddyApplication
                        .getAppContext()
                        .getString(R.string.message_no_sites_available_vacation),
                    prefs.getSeasonNext(),
                    prefs.getCouncilName()
                );
        } else {

            return String.format(
                BuddyApplication
                    .getAppContext()
                    .getString(R.string.message_empty_recents),
                getCutoffText()
            );
        }
    }

    /**
     * Uses the same date windows as buildEmptyMessage but returns the "still" variants; the
     * vacation window gives the same text in both. Only the data_refreshing broadcast calls it.
     */
    private String buildStillDownloadingMessage() {

        String seasonEnd = prefs.getCouncilSaleEnd();
        String postSaleEndDate = BuddyUtils.shiftDateByDays(seasonEnd, 14);

        if ((BuddyUtils.getLocalNowTimestamp().compareTo(seasonEnd) > 0) &&
            (BuddyUtils.getLocalNowTimestamp().compareTo(postSaleEndDate) < 0)) {

            return BuddyApplication
                .getAppContext()
                .getString(R.string.message_no_sites_available_post_sale_still);

        } else if ((BuddyUtils.getLocalNowTimestamp().compareTo(postSaleEndDate) >= 0) &&
                    (BuddyUtils.getLocalNowTimestamp().compareTo(prefs.getAppVacationEnd()) < 0)) {

                return String.format(
                    BuddyApplication
                        .getAppContext()
                        .getString(R.string.message_no_sites_available_vacation),
                    prefs.getSeasonNext(),
                    prefs.getCouncilName()
                );
        } else {

            return String.format(
                BuddyApplication
                    .getAppContext()
                    .getString(R.string.message_empty_recents_still),
                getCutoffText()
            );
        }
    }

    private void registerReceiver() {

        receiver = new RecentReceiver();
        IntentFilter filter = new IntentFilter("in_app_communication");
        // Registered in onCreateView and unregistered in onDestroyView(). A second onCreateView without it in
        // between would replace the reference and leave the earlier receiver registered.
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(receiver, filter);
    }

    /**
     * Clears the reference after unregistering; pairs with the registration made in onCreateView.
     */
    private void unregisterReceiver() {

        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops broadcasts once the views the receiver writes to (swipeRefresh, emptyView) are
        // torn down.
        unregisterReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on each resume so the date windows and cutoff are read again.
        emptyMessage = buildEmptyMessage();
        // The spinner mirrors whether a full-screen progress or a sync is running at resume time.
        swipeRefresh.setRefreshing(BuddyApplication.isFullScreenShown() || BuddyApplication.isSyncActive());
        // initLoader creates the loader or reuses one with this id. onPause destroys it, so each
        // resume runs a fresh query. The id from getDefaultFragmentCode(0) must match the
        // restartLoader and destroyLoader calls.
        loaderManager.initLoader(BuddyUtils.getDefaultFragmentCode(0), null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_show_recent, container, false);

        emptyView = rootView.findViewById(R.id.tv_empty_recent_fragment);

        // Find ListView to populate
        listView = rootView.findViewById(R.id.lv_display_recent);

        adapter = new ZipCursorAdapter(getContext(), null);
        listView.setAdapter(adapter);

        swipeRefresh = rootView.findViewById(R.id.sr_swiperefresh_recent);
        swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorAccent),
            ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimary)
        );

        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        // Swiping reports why a refresh cannot run: no valid account, the power-save retry state,
        // no ZIP list, a download already in progress, connection issues, or no network. The
        // branches that return early without clearing it leave the spinner running.
        swipeRefresh.setOnRefreshListener(() -> {

            String message;

            Analytics.logValueEvent("menu_refresh_swiped", "recent_fragment");

            if (appExpired || !prefs.isEbuddeValidUser()) {
                swipeRefresh.setRefreshing(false);
                message = BuddyApplication.getAppContext().getString(R.string.message_sign_into_ebudde);

            } else if (BuddyUtils.shouldRetryPing()) {
                swipeRefresh.setRefreshing(false);
                BuddyUtils.showPowerSaveWarning();
                return;

            } else if (BuddyUtils.isNetworkConnected()) {

                // When this returns true the spinner is left on; the later data_downloading or
                // data_refreshing broadcasts turn it off.
                if (BuddyUtils.refreshUserIfNeeded()) {
                    return;
                }

                if (TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {

                    swipeRefresh.setRefreshing(false);
                    message = BuddyApplication.getAppContext().getString(R.string.message_ziplist_needed);
                    BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                    return;

                } else if(BuddyApplication.isFullScreenShown()){

                    // A full-screen download is already showing, so the spinner is kept and only a
                    // progress toast appears.
                    message = BuddyApplication.getAppContext().getString(R.string.message_progress_1);
                    BuddyUtils.showShortToast(message, Toast.LENGTH_SHORT);
                    return;
                }

                message = BuddyApplication.getAppContext().getString(R.string.message_connection_issues_try_again_later);

            } else {
                message = BuddyApplication.getAppContext().getString(R.string.message_network_unavailable);
            }

            swipeRefresh.setRefreshing(false);
            BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
        });

        registerReceiver();

        // Return root view
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String orderBy;

        // Construct the query parameters
        // we wish to fetch only those shifts which are new!

        String zips[] = prefs.getZipArray();

        // The placeholder count from sqlPlaceholders(zips.length) must equal zips.length, because
        // the arguments are bound in order: cutoff, now, then each ZIP. With 3 ZIPs that is five
        // values.
        String selection = "new = 1 AND created > ? AND shift_end > ? AND zip IN " + BuddyUtils.sqlPlaceholders(zips.length);
        // The cutoff is the timestamp N minutes ago, in the same form as the stored "created"
        // values, so only shifts created within the last N minutes pass.
        String compareCreated = BuddyUtils.formatMinutesAgoTimestamp(prefs.getRecentCutoff());
        // shift_end is compared as text against this string, so only shifts that have not ended
        // yet pass if both use the same format.
        String compareShiftTime = BuddyUtils.currentDateTimeString();

        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(compareCreated);
        whereArgs.add(compareShiftTime);
        whereArgs.addAll(Arrays.asList(zips));


        String[] selectionArgs = whereArgs.toArray(new String[0]);



        // If alert intent, make sure to presort...
        if (isAlertAction() && !sortOrderChanged) {

            orderBy = "created DESC,shift_date,shift_start,business,address,door";
        } else {

            // Use the sort order from the preferences
            orderBy = prefs.getSortOrderClause();
        }

        return new CursorLoader(

            BuddyApplication.getAppContext(),
            ShiftContract.ShiftColumns.CONTENT_URI,
            null,
            selection,
            selectionArgs,
            orderBy
        );

    }

    // Called when ContentProvider has finished loading data
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor shifts) {

        // Update the adapter with queried data
        adapter.swapCursor(shifts);

        // With rows the empty view is only hidden; its text is kept for the next empty load.
        if (shifts.getCount() > 0) {

            emptyView.setVisibility(View.INVISIBLE);
        } else {
            // Without a valid account the welcome text is shown left-aligned; the welcome event is
            // logged only while no uuid is stored.
            if (!prefs.isEbuddeValidUser()) {
                if (!prefs.hasUuid()) {
                    Analytics.logTimestampedEvent("fragment_recent_welcome_shown");
                }
                emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_recent_tab_welcome);
                emptyView.setGravity(Gravity.START);
            } else {
                if (TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {

                    Analytics.logTimestampedEvent("fragment_need_ziplist_shown");
                    emptyMessage = BuddyApplication.getAppContext().getResources().getString(R.string.message_empty_screen_no_ziplist);

                } else if (!isAlertAction()) {

                    if (BuddyApplication.isSyncActive()) {
                        emptyMessage = BuddyApplication.getAppContext().getResources().getString(R.string.message_stand_by_downloading_data);
                        emptyView.setGravity(Gravity.CENTER);
                    } else {
                        Analytics.logTimestampedEvent("fragment_recent_empty_shown");
                    }
                } else {
                    // Minutes since the alert decide the wording. With a cutoff of "120" and an
                    // alert 150 minutes ago, elapsed 150 > 120 gives the past-cutoff text with "2"
                    // and "s"; a cutoff of "60" gives "an" and "".
                    long elapsed = TimeUnit.MILLISECONDS.toMinutes(SystemClock.elapsedRealtime() - getAlertTimestamp());
                    int cutoffMinutes = Integer.parseInt(prefs.getStringOrNull("key_pref_recent_cutoff"));

                    if (elapsed > cutoffMinutes) {

                        Analytics.logTimestampedEvent("fragment_recent_empty_elapsed_shown");

                        String cutoffTime = String.valueOf(cutoffMinutes / 60);
                        cutoffTime = ((1 == cutoffMinutes / 60) ? "an" : cutoffTime);
                        String pluralize = (1 == cutoffMinutes / 60) ? "" : "s";

                        // A count above 1 picks the plural text; a count of 1 or a missing count
                        // (-1) picks the singular one.
                        if (getAlertCount() > 1) {

                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_got_away_past_cutoff_plural),
                                    getAlertCount(), getAlertTimeString(), cutoffTime, pluralize);

                        } else {

                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_got_away_past_cutoff_singular),
                                    getAlertTimeString(), cutoffTime, pluralize);

                        }

                    } else {

                        Analytics.logTimestampedEvent("fragment_recent_empty_got_away_shown");

                        if (getAlertCount() > 1) {

                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_got_away_plural),
                                    getAlertCount(), getAlertTimeString());

                        } else {

                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_got_away_singular),
                                    getAlertTimeString());

                        }

                    }

                }

                // Every valid-account branch ends centered, including the no-alert branch that
                // kept the earlier text.
                emptyView.setGravity(Gravity.CENTER);
            }

            emptyView.setText(emptyMessage);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Destroy loader
        loaderManager.destroyLoader(BuddyUtils.getDefaultFragmentCode(0));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's cursor when the loader is reset so it holds no stale data.
        adapter.swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {

            // Read once per activity creation; the alert getters see only this intent's extras.
            alertIntent = getActivity().getIntent();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = AppPreferences.getInstance();
        fragment = this;
        // Scoped to the fragment, so loaders follow its lifecycle rather than the activity's.
        loaderManager = LoaderManager.getInstance(this);

        // Restores the flags written in onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            appExpired = savedInstanceState.getBoolean("is_app_expired", false);
            sortOrderChanged = savedInstanceState.getBoolean("sort_order_changed", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read back in onCreate.
        savedInstanceState.putBoolean("is_app_expired", appExpired);
        savedInstanceState.putBoolean("sort_order_changed", sortOrderChanged);
    }
}
